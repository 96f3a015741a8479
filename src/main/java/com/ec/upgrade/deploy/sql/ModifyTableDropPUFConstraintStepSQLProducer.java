/*
 * Turns the table delta into ordered steps that drop primary-key, unique-key and foreign-key
 * constraints on the target schema. A table marked DELETED drops every such constraint the target
 * table still has. A MODIFIED or UNDEFINED table drops constraints the delta marks DELETED, and
 * MODIFIED ones that no longer match the target. Most drop statements are wrapped by
 * ProcedureUtils.prepareDropConstraintProcedure with the script name, and a deleted constraint
 * that is absent on the target becomes a skipped step instead. Foreign-key drops are gathered
 * separately and placed before all primary and unique key drops in the returned list.
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.ForeignKeyConstraintDTO;
import com.ec.upgrade.schema.dto.PrimaryKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.schema.model.ConstraintType;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;
import com.ec.upgrade.schema.model.UniqueKeyConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ModifyTableDropPUFConstraintStepSQLProducer extends DataModelStepProducer {

	public ModifyTableDropPUFConstraintStepSQLProducer(
			DataModelStepProducerContext context) {
		super(context);
	}

	@Override
	public List<DataModelDeltaExecutionStepContext> getSteps() {
		// This list is returned empty when there is no delta; otherwise it is filled only at the
		// end, from the two lists below.
		final List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

		final Map<String, TableDTO> delta = getDelta();
		if (delta == null || delta.isEmpty()) {
			return sequence;
		}

		// Foreign-key drops are kept apart so that they all run before any primary or unique key
		// is dropped, because a key still referenced by a foreign key generally cannot be dropped.
		final List<DataModelDeltaExecutionStepContext> fkSequence = new ArrayList<DataModelDeltaExecutionStepContext>();
		final List<DataModelDeltaExecutionStepContext> pkUkSequence = new ArrayList<DataModelDeltaExecutionStepContext>();
		final Schema targetSchema = getTargetSchema();

		for (final Map.Entry<String, TableDTO> deltaTableEntry : delta
				.entrySet()) {

			final TableDTO deltaTable = deltaTableEntry.getValue();
			final DataModelStatus deltaTableStatus = deltaTable.getStatus();

			// Statuses other than MODIFIED and UNDEFINED are handled inside this block and never
			// reach the per-constraint checks below. Of these, only DELETED yields steps, so an
			// ADDED table is passed over.
			if (deltaTableStatus != DataModelStatus.MODIFIED && deltaTableStatus != DataModelStatus.UNDEFINED) {

				if (deltaTableStatus == DataModelStatus.DELETED) {

					// Drops here follow what the target actually has, not the delta's constraint
					// entries. A deleted table that is missing from the target produces no step,
					// not even a skipped one.
					final Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());

					if (targetTable != null) {

						if (targetTable.hasPrimaryKeyConstraint()) {

							// The target's own constraint name is used because this branch reads
							// no constraint entries from the delta.
							DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(
									targetTable.getName(),
									targetTable.getPrimaryKeyConstraint().getName(),
									ConstraintType.PRIMARYKEY);

							// The script name without its ".sql" extension
							final String statement = ProcedureUtils.prepareDropConstraintProcedure(context.getStatement(), "modify_table_drop_PUF_constraint.sql".substring(0, "modify_table_drop_PUF_constraint.sql".length() - 4));

							context.setStatement(statement);
							pkUkSequence.add(context);
						}

						if (targetTable.hasUniqueKeyConstraint()) {

							// One step is produced per unique key on the target, and each joins
							// the same list as the primary key drop.
							for (final UniqueKeyConstraint ukCnst : targetTable.getUniqueKeyConstraints()) {
								DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(
										targetTable.getName(),
										ukCnst.getName(),
										ConstraintType.UNIQUEKEY);
								final String statement = ProcedureUtils.prepareDropConstraintProcedure(context.getStatement(), "modify_table_drop_PUF_constraint.sql".substring(0, "modify_table_drop_PUF_constraint.sql".length() - 4));
								context.setStatement(statement);
								pkUkSequence.add(context);
							}

						}

						if (targetTable.hasForeignKeyConstraint()) {

							// These steps go to the foreign-key list, so even for a deleted table
							// they end up ahead of that table's primary and unique key drops.
							for (final ForeignKeyConstraint fkCnst : targetTable.getForeignKeyConstraints()) {
								DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(
										targetTable.getName(),
										fkCnst.getName(),
										ConstraintType.FOREIGNKEY);
								final String statement = ProcedureUtils.prepareDropConstraintProcedure(context.getStatement(), "modify_table_drop_PUF_constraint.sql".substring(0, "modify_table_drop_PUF_constraint.sql".length() - 4));
								context.setStatement(statement);
								fkSequence.add(context);
							}
						}
					}

				}
				// Reached for every status outside MODIFIED and UNDEFINED, whether or not steps
				// were added.
				continue;
			}
			// A table missing on the target produces no step, because the lookups below need it.
			final Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
			if (targetTable == null) {
				continue;
			}

			// Process FK constraints
			if (deltaTable.hasCnstForeignKeys()) {

				for (final Map.Entry<String, ForeignKeyConstraintDTO> fkDeltaEntry : deltaTable.getCnstForeignKeys().entrySet()) {

					final ForeignKeyConstraintDTO deltaForeignKey = fkDeltaEntry.getValue();
					// The delta map key is the lookup name, and null means the target lacks this
					// foreign key.
					final ForeignKeyConstraint targetForeignKey = targetTable.findForeignKeyConstraintsBy(fkDeltaEntry.getKey());

					// A deleted foreign key is dropped under the delta's name only when the target
					// has it. Otherwise a skipped step takes its place in the same list.
					if (deltaForeignKey.getStatus() == DataModelStatus.DELETED) {

						if (targetForeignKey != null) {
							DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(
									deltaTableEntry.getKey(),
									deltaForeignKey.getName(),
									ConstraintType.FOREIGNKEY);
							final String statement = ProcedureUtils.prepareDropConstraintProcedure(context.getStatement(), "modify_table_drop_PUF_constraint.sql".substring(0, "modify_table_drop_PUF_constraint.sql".length() - 4));
							context.setStatement(statement);
							fkSequence.add(context);
						} else {
							fkSequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped dropping foreign key constraint %s on %s as foreign key constraint is missing on target",
									deltaForeignKey.getName(),
									deltaTableEntry.getKey())));
						}
					} else {

						// ADDED foreign keys fall through with no step. A MODIFIED one is dropped
						// only when it exists on the target and areEqual finds the two definitions
						// different. A MODIFIED key missing on the target gives neither a step nor
						// a skipped step.
						if (deltaForeignKey.getStatus() == DataModelStatus.MODIFIED) {

							if (targetForeignKey != null) {

								if (!DataModelUtilityMethods.areEqual(deltaForeignKey, targetForeignKey)) {
									DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(
											deltaTableEntry.getKey(),
											deltaForeignKey.getName(),
											ConstraintType.FOREIGNKEY);
									final String statement = ProcedureUtils.prepareDropConstraintProcedure(context.getStatement(), "modify_table_drop_PUF_constraint.sql".substring(0, "modify_table_drop_PUF_constraint.sql".length() - 4));
									context.setStatement(statement);
									fkSequence.add(context);
								}
							}
						}
					}
				}
			}

			// Process UK constraints
			if (deltaTable.hasCnstUniqueKeys()) {

				for (final Map.Entry<String, UniqueKeyConstraintDTO> ukDeltaEntry : deltaTable.getCnstUniqueKeys().entrySet()) {

					final UniqueKeyConstraintDTO deltaUniqueKey = ukDeltaEntry.getValue();
					// This follows the same pattern as foreign keys, but every unique key step,
					// skipped ones included, joins the primary-key list.
					final UniqueKeyConstraint targetUniqueKey = targetTable.findUniqueKeyConstraintsBy(ukDeltaEntry.getKey());

					if (deltaUniqueKey.getStatus() == DataModelStatus.DELETED) {

						if (targetUniqueKey != null) {
							DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(
									deltaTableEntry.getKey(),
									deltaUniqueKey.getName(),
									ConstraintType.UNIQUEKEY);

							final String statement = ProcedureUtils.prepareDropConstraintProcedure(context.getStatement(), "modify_table_drop_PUF_constraint.sql".substring(0, "modify_table_drop_PUF_constraint.sql".length() - 4));

							context.setStatement(statement);
							pkUkSequence.add(context);
						} else {
							pkUkSequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped dropping unique key constraint %s on %s as unique key constraint is missing on target",
									deltaUniqueKey.getName(),
									deltaTableEntry.getKey())));
						}
					} else {

						if (deltaUniqueKey.getStatus() == DataModelStatus.MODIFIED) {

							if (targetUniqueKey != null) {

								if (!DataModelUtilityMethods.areEqual(deltaUniqueKey,
										targetUniqueKey)) {
									DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(
											deltaTableEntry.getKey(),
											deltaUniqueKey.getName(),
											ConstraintType.UNIQUEKEY);

									final String statement = ProcedureUtils.prepareDropConstraintProcedure(context.getStatement(), "modify_table_drop_PUF_constraint.sql".substring(0, "modify_table_drop_PUF_constraint.sql".length() - 4));

									context.setStatement(statement);
									pkUkSequence.add(context);
								}
							} 
						}
					}
				}
			}

			// Process PK constraint
			if (deltaTable.hasCnstPrimaryKey()) {

				// pkTarget is null when the target table has no primary key, and both branches
				// below check for that before using it.
				final PrimaryKeyConstraintDTO pkDelta = deltaTable.getCnstPrimaryKey();
				final PrimaryKeyConstraint pkTarget = targetTable.getPrimaryKeyConstraint();

				if (pkDelta.getStatus() == DataModelStatus.DELETED) {

					// Do the drop only if the PK constraint exists on the target under the same name
					if (pkTarget != null && StringUtils.equalsIgnoreCase(pkTarget.getName(), pkDelta.getName())) {
						DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(
								deltaTableEntry.getKey(),
								pkDelta.getName(),
								ConstraintType.PRIMARYKEY);

						final String statement = ProcedureUtils.prepareDropConstraintProcedure(context.getStatement(), "modify_table_drop_PUF_constraint.sql".substring(0, "modify_table_drop_PUF_constraint.sql".length() - 4));

						context.setStatement(statement);

						pkUkSequence.add(context);
					} else {
						// Reached when the target has no primary key or has one under another
						// name, for example delta PK_A against target PK_B.
						pkUkSequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped dropping primary key constraint %s on %s as primary key constraint is missing on target",
								pkDelta.getName(),
								deltaTableEntry.getKey())));
					}
				} else {

					if (pkDelta.getStatus() == DataModelStatus.MODIFIED) {

						// A MODIFIED primary key that is absent on the target, or equal to it,
						// yields nothing.
						if (pkTarget != null && !DataModelUtilityMethods.areEqual(pkDelta, pkTarget)) {

							// Only a difference in columns leads to a drop. If areEqual reports a
							// difference but the columns match, no step is added.
							boolean ddlComparison = DataModelUtilityMethods.areColumnsEqual(pkDelta, pkTarget);

							if (!ddlComparison) {

								// Matching names drop through the procedure, otherwise the target's constraint is dropped directly
								if (StringUtils.equalsIgnoreCase(pkDelta.getName(), pkTarget.getName())) {
									DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(
											deltaTableEntry.getKey(),
											pkDelta.getName(),
											ConstraintType.PRIMARYKEY);

									final String statement = ProcedureUtils.prepareDropConstraintProcedure(context.getStatement(), "modify_table_drop_PUF_constraint.sql".substring(0, "modify_table_drop_PUF_constraint.sql".length() - 4));

									context.setStatement(statement);

									pkUkSequence.add(context);
								} else {
									// For example, a delta key PK_A against a target key PK_B
									// drops PK_B.
									pkUkSequence
									.add(DataModelUtilityMethods.getStepToDropConstraint(
											deltaTableEntry.getKey(),
											pkTarget.getName(),
											ConstraintType.PRIMARYKEY));

								}
							}
						} 
					}
				}
			}
		}
		// Foreign-key steps come first, then primary and unique key steps, each list in delta
		// iteration order. For example, a deleted table with primary key P, unique key U and
		// foreign key F yields drops of F, P, U in that order.
		sequence.addAll(fkSequence);
		sequence.addAll(pkUkSequence);

		return sequence;
	}

}
