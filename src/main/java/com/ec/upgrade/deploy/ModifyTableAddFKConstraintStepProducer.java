/*
 * Builds the list of steps that add foreign key constraints for tables in the delta, without
 * changing the delta itself. It makes two passes over the delta map: first every ADDED table gets
 * an add step for each of its foreign keys, then each foreign key of a MODIFIED or UNDEFINED table
 * is compared by name with the target table's key. An ADDED key already on target yields a skipped
 * step instead of an add step.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.diff.TableToDTOConverter;
import com.ec.upgrade.schema.dto.ForeignKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class will generate the steps to create foreign key constraint on tables. 
 * It checks whether a foreign key is already present on target system and 
 * skips the step if it is. 
 *
 */
public class ModifyTableAddFKConstraintStepProducer extends DataModelStepProducer {

	/**
	 * Instantiates ModifyTableAddFKConstraintStepProducer
	 * @param context
	 */
	public ModifyTableAddFKConstraintStepProducer(DataModelStepProducerContext context) {
		super(context);
	}

	/**
	 * @see DataModelStepProducer#getSteps()
	 */
	@Override
	public List<DataModelDeltaExecutionStepContext> getSteps() {
		List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

		Map<String, TableDTO> delta = this.getDelta();
		if (delta == null || delta.isEmpty()) {
			return sequence;
		}

		Schema targetSchema = this.getTargetSchema();

		//add all required references of new tables first
		for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
			// Foreign keys of ADDED tables are read from a source definition, not from the delta
			// entry, because ModifyDeltaIntentExecutor clears all child objects of a table it
			// marks ADDED.
			if (deltaTableEntry.getValue().getStatus() == DataModelStatus.ADDED) {
				TableDTO deltaTable = null;
				// With output format "SQL", matched case-insensitively, the table comes from the
				// source schema converted to a DTO; any other format uses the delta content
				// provider's source table.
				if("SQL".equalsIgnoreCase(this.getOutputFormat())) {
					deltaTable = TableToDTOConverter.convertToDTO(this.getSourceSchema().findTableBy(deltaTableEntry.getKey()));
				} else {
					deltaTable = this.getDeltaContentProvider().getDeltaSourceTable(deltaTableEntry.getKey());
				}
				if (deltaTable.hasCnstForeignKeys()) {
					for (Entry<String, ForeignKeyConstraintDTO> deltaFKEntry : deltaTable.getCnstForeignKeys().entrySet()) {
						ForeignKeyConstraintDTO fk = deltaFKEntry.getValue();
						sequence.add(DataModelUtilityMethods.getStepToAddForeignKeyConstraint(deltaTableEntry.getKey(),
								fk.getPrimaryTable(), fk.getName(), fk.getColumns(), fk.getDeleteAction()));
					}
				}
			}
		}

		//add newly added and changed references defined on MODIFIED tables
		for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
			if (deltaTableEntry.getValue().getStatus() == DataModelStatus.MODIFIED 
					|| deltaTableEntry.getValue().getStatus() == DataModelStatus.UNDEFINED) {
				
				TableDTO deltaTable = deltaTableEntry.getValue();
				// The target table is found by the delta key, and its foreign keys are then
				// matched by constraint name.
				Table target = targetSchema.findTableBy(deltaTableEntry.getKey());
				if (deltaTable.hasCnstForeignKeys()) {
					for (Entry<String, ForeignKeyConstraintDTO> deltaFKEntry : deltaTable.getCnstForeignKeys().entrySet()) {
						ForeignKeyConstraintDTO fk = deltaFKEntry.getValue();

						ForeignKeyConstraint targetfk = target.findForeignKeyConstraintsBy(fk.getName());
						// An ADDED key whose name exists on target gets a skipped step with an
						// explanatory message; otherwise an add step is emitted.
						if (fk.getStatus() == DataModelStatus.ADDED) {
							if (targetfk != null) {
								//already present, skipped 
								sequence.add(DataModelUtilityMethods.getSkippedStep(String.format(
										"Skipped adding foreign key constraint %s on table %s which references %s, as foreign key is present on target system", fk.getName(),
										deltaTableEntry.getKey(), fk.getPrimaryTable())));
								continue;
							} else {
								sequence.add(DataModelUtilityMethods.getStepToAddForeignKeyConstraint(deltaTableEntry.getKey(),
										fk.getPrimaryTable(), fk.getName(), fk.getColumns(), fk.getDeleteAction()));
							}
						} else if(fk.getStatus() == DataModelStatus.MODIFIED) {
							//check if fk is actually changed
							if(targetfk != null && !DataModelUtilityMethods.areEqual(fk, targetfk)) {
								sequence.add(DataModelUtilityMethods.getStepToAddForeignKeyConstraint(deltaTableEntry.getKey(),
										fk.getPrimaryTable(), fk.getName(), fk.getColumns(), fk.getDeleteAction()));
							}
						}
					}
				}
			}
		}
		// Steps for ADDED tables always come before those for modified tables; within each pass
		// the order follows the delta map's iteration order.
		return sequence;
	}
}
