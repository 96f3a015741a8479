/*
 * Turns the table delta into steps that drop and create indexes on the target schema. For MODIFIED
 * or UNDEFINED tables with index entries, a DELETED index is dropped if the target has it and
 * otherwise recorded as skipped. An ADDED or MODIFIED index is dropped when present and then
 * created from the delta. DELETED tables drop every index the target table holds. Drop statements
 * are wrapped by prepareDropIndexProcedure and create statements by
 * prepareAddIndexOrTableProcedure, and the returned list holds all drops before all creates.
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.IndexDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.Index;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModifyTableIndexesStepSQLProducer extends DataModelStepProducer {
	
	public ModifyTableIndexesStepSQLProducer(
                                              DataModelStepProducerContext context) {
		super(context);
	}

	@Override
	public List<DataModelDeltaExecutionStepContext> getSteps() {
		// Collects every drop and, at the end, also receives the create steps, so it doubles as
		// the returned list.
		final List<DataModelDeltaExecutionStepContext> dropSequence = new ArrayList<DataModelDeltaExecutionStepContext>();
		final List<DataModelDeltaExecutionStepContext> addSequence = new ArrayList<DataModelDeltaExecutionStepContext>();
		
		final Map<String, TableDTO> delta = getDelta();
		if (delta == null || delta.isEmpty()) {
			// With no delta, the still-empty drop list is returned.
			return dropSequence;
		}

		
		final Schema targetSchema = getTargetSchema();

		for (final Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {

			final TableDTO deltaTable = deltaTableEntry.getValue();
			final DataModelStatus deltaTableStatus = deltaTable.getStatus();

			// A target table missing on the target is treated as having none of the indexes.
			if ((deltaTableStatus == DataModelStatus.MODIFIED || deltaTableStatus == DataModelStatus.UNDEFINED)  && deltaTable.hasIndexes()) {
				
				final Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
				
				for (final Map.Entry<String, IndexDTO> indexEntry : deltaTable.getIndexes().entrySet()) {
					
					// The target index is looked up by the delta map key, and both a missing table
					// and a missing index give null.
					final Index tIndex = targetTable != null ? targetTable.findIndexBy(indexEntry.getKey()) : null;
					final IndexDTO sIndex = indexEntry.getValue();
					
					if (sIndex.getStatus() == DataModelStatus.DELETED) {
											
						if (tIndex != null) {
							DataModelDeltaExecutionStepContext context = DataModelUtilityMethods
							.getStepToDropIndex(sIndex.getIndexName());
							// The script name without its ".sql" extension
							final String statement = ProcedureUtils.prepareDropIndexProcedure(context.getStatement(), "modify_table_indexes.sql".substring(0, "modify_table_indexes.sql".length() - 4));
							context.setStatement(statement);
							dropSequence.add(context);
						}
						else {
							dropSequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped dropping index %s as index is missing on target", sIndex.getIndexName())));
						}
					}
					else if (sIndex.getStatus() == DataModelStatus.ADDED || sIndex.getStatus() == DataModelStatus.MODIFIED) {
						
						if (tIndex != null) {
							DataModelDeltaExecutionStepContext context = DataModelUtilityMethods
							.getStepToDropIndex(sIndex.getIndexName());
							final String statement = ProcedureUtils.prepareDropIndexProcedure(context.getStatement(), "modify_table_indexes.sql".substring(0, "modify_table_indexes.sql".length() - 4));
							context.setStatement(statement);
							dropSequence.add(context);
						}
						// The create is built from the delta table, the value of getIndexSpace()
						// and the delta index, and it is added whether or not the target already
						// had the index.
						final DataModelDeltaExecutionStepContext context = DataModelUtilityMethods
						.getStepToAddIndex(deltaTable, getIndexSpace(), sIndex);
						final String statement = ProcedureUtils.prepareAddIndexOrTableProcedure(context.getStatement(), "modify_table_indexes.sql".substring(0, "modify_table_indexes.sql".length() - 4));
						context.setStatement(statement);
						addSequence.add(context);
					}
					
				}
				
			} else if (deltaTableStatus == DataModelStatus.DELETED) {
				
				// Each index found on the target is dropped under its own name. A deleted table
				// that is missing on the target, or has no indexes, adds nothing, not even a
				// skipped step.
				Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
				
				if (targetTable != null && targetTable.hasIndexes()) {
					
					for (Index index : targetTable.getIndexes()) {
						
						DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropIndex(index.getIndexName());
						final String statement = ProcedureUtils.prepareDropIndexProcedure(context.getStatement(), "modify_table_indexes.sql".substring(0, "modify_table_indexes.sql".length() - 4));
						context.setStatement(statement);
						dropSequence.add(context);
					}
				}
				
			}

		}
		// Appending the creates after all drops means every drop across all tables runs before any
		// create. Tables with other statuses, such as ADDED, contribute no steps here.
		dropSequence.addAll(addSequence);

		return dropSequence;
	}

}
