/*
 * Builds the ordered list of execution steps for tables whose delta status is DELETED. It first
 * collects those table names, then, in retain mode, emits migration blocks from a script shared by
 * all dropped tables, then per-table steps: migration blocks in retain mode, or a DROP TABLE ...
 * CASCADE CONSTRAINTS statement otherwise. Tables not present in the target schema get a SKIP step
 * instead, and the "&ts_index" placeholder in script blocks is replaced by the index space when
 * one is set.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public class DropTableDeltaStepProducer extends DataModelStepProducer {
	
	/**
	 * When true, tables are kept and only data-migration blocks are emitted; no drop statement is
	 * generated in that mode.
	 */
	private boolean retainTables = false;

	public DropTableDeltaStepProducer(DataModelStepProducerContext context, boolean retainTables) {
		super(context);
		this.retainTables = retainTables;
	}

	@Override
	public List<DataModelDeltaExecutionStepContext> getSteps() {
		List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();
		Map<String, TableDTO> delta = getDelta();
		if(delta != null && delta.isEmpty() == false) {
			// Names are gathered up front, in the delta map's iteration order, so the all-tables
			// migration runs before any per-table step.
			List<String> droppedTables = new ArrayList<String>();
			for(Entry<String, TableDTO> entry : delta.entrySet()) {
				if(entry.getValue().getStatus() == DataModelStatus.DELETED) {
					droppedTables.add(entry.getKey());
				}
			}
			// The shared script runs whenever the delta is non-empty, even if no table is marked
			// DELETED.
			if(this.retainTables) {
				int scriptCounter = 1;
				String indexPlaceHolder = "&ts_index";
				String indexSpace = getIndexSpace();
				for(String block : getContext().getScriptBlocks(getPreAllDropTableDataMigrationSqlPath())) {
					if(StringUtils.isBlank(block) == false) {
						DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
						step.setDescription(String.format("Step %s - Migrating data for all the tables to be dropped", scriptCounter));
						step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
						if(StringUtils.isNotBlank(indexSpace) && block.contains(indexPlaceHolder)) {
							block = block.replace(indexPlaceHolder, indexSpace);
						}
						step.setStatement(block);
						sequence.add(step);
						scriptCounter++;
					}
				}
			}
			if(droppedTables.isEmpty() == false) {
				Schema targetSchema = getTargetSchema();
				String indexPlaceHolder = "&ts_index";
				String indexSpace = getIndexSpace();
				for(String droppedTable : droppedTables) {
					if(targetSchema != null && targetSchema.hasTable(droppedTable)) {
						if(this.retainTables) {
							int scriptCounter = 1;
							// Counter restarts per table; blank blocks are skipped without
							// consuming a number.
							for(String block : getContext().getScriptBlocks(getPreDropTableDataMigrationSqlPath(droppedTable))) {
								if(StringUtils.isBlank(block) == false) {
									DataModelDeltaExecutionStepContext dataStep = new DataModelDeltaExecutionStepContext();
									dataStep.setDescription(String.format("Step %s - Migrating data for to be dropped table %s", scriptCounter, droppedTable));
									dataStep.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
									if(StringUtils.isNotBlank(indexSpace) && block.contains(indexPlaceHolder)) {
										block = block.replace(indexPlaceHolder, indexSpace);
									}
									dataStep.setStatement(block);
									sequence.add(dataStep);
									scriptCounter++;
								}
							}
						} else {
							DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
							// CASCADE CONSTRAINTS also drops constraints in other tables that
							// reference this one, so those references do not block the drop.
							step.setStatement(String.format("DROP TABLE %s CASCADE CONSTRAINTS", droppedTable));
							step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
							step.setDescription(String.format("Dropping table %s", droppedTable));
							sequence.add(step);
						}
					} else {
						// Also reached for every table when no target schema is available.
						DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
						step.setStatement(String.format("DROP TABLE %s CASCADE CONSTRAINTS", droppedTable));
						// The DROP statement is still recorded but marked SKIP, so the step is
						// listed yet not run.
						step.setExecutionIndicator(DeltaExecutionIndicator.SKIP);
						step.setDescription(String.format("Skipped dropping table %s as specified table does not exist on target", droppedTable));
						if(this.retainTables) {
							// Replaces the default description in retain mode, where the skipped
							// work is migration rather than a drop.
							step.setDescription(String.format("Skipped migrating data for table %s as specified table does not exist on target", droppedTable));
						}
						sequence.add(step);
					}
				}
			}
		}
		return sequence;
	}

}
