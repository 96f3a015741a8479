package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.CheckConstraintDTO;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.ForeignKeyConstraintDTO;
import com.ec.upgrade.schema.dto.IndexDTO;
import com.ec.upgrade.schema.dto.PrimaryKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.schema.model.CheckConstraint;
import com.ec.upgrade.schema.model.Column;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Index;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;
import com.ec.upgrade.schema.model.UniqueKeyConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * This class updates the in-memory delta structure with object status and
 * properties based on target system. Delta contains attribute {@link DataModelStatus} which
 * indicates the operation to be performed. 
 * @see DataModelStatus 
 *
 */
public class ModifyDeltaIntentExecutor extends DataModelStepProducer {

	/**
	 * Instantiates ModifyDeltaIntentExecutor
	 * @param context
	 */
	public ModifyDeltaIntentExecutor(DataModelStepProducerContext context) {
		super(context);
	}

	/**
	 * @see DataModelStepProducer#getSteps()
	 */
	@Override
	public List<DataModelDeltaExecutionStepContext> getSteps() {
		// The returned list is always empty. This producer only rewrites the delta map in place,
		// changing statuses and dropping entries.
		List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

		Map<String, TableDTO> delta = this.getDelta();
		if (delta == null || delta.isEmpty()) {
			return sequence;
		}

		//if target schema is not provided then assume that all the objects are not present on target
		Schema targetSchema = this.getTargetSchema();
		if(targetSchema == null) {
			// A schema named DUMMY is built so that the lookups below need no null check on the
			// schema.
			targetSchema = Schema.buildSchema("DUMMY", "DUMMY");
		}
		
		// Order matters here. The first pass turns every MODIFIED or UNDEFINED table that is
		// absent from target into ADDED. As a result, the second pass only visits tables whose
		// target table exists, and it dereferences that table without a null check. The first pass
		// also re-marks ADDED tables that are already on target as MODIFIED, so they get the
		// per-object comparison.
		List<String> toRemove = new ArrayList<String>();

		//process table 1st level processing
		this.processTablesUsingTableState(delta, targetSchema, toRemove);

		//process modified tables
		this.processModifiedTables(delta, targetSchema, toRemove);
		
		//remove tracked for removal
		for (String remove : toRemove) {
			// Applied after both passes so the delta map is not changed while its entry set is
			// being iterated.
			delta.remove(remove);
		}

		return sequence;
	}

	/**
	 * First pass, on table status only. A MODIFIED or UNDEFINED table absent from target becomes
	 * ADDED. An ADDED table present on target becomes MODIFIED. A DELETED table absent from target
	 * is dropped. Every other case is left unchanged.
	 */
	private void processTablesUsingTableState(Map<String, TableDTO> delta,
			Schema targetSchema, List<String> toRemove) {
		
		for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
			Table target = targetSchema.findTableBy(deltaTableEntry.getKey());
			TableDTO deltaTable = deltaTableEntry.getValue();

			DataModelStatus status = deltaTable.getStatus();
			//truly undefined
			if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
				// not present = ADDED
				if (target == null) {
					this.markTableAsAdded(deltaTable);
				} 
			} 
			//truly added but present = MODIFIED 
			else if (status == DataModelStatus.ADDED) {
				if (target != null) {
					this.markTableAsModified(deltaTableEntry, deltaTable);
				}
			} 
			//deleted table not present on target systen, just ignore it
			else if (status == DataModelStatus.DELETED) {
				if (target == null) {
					toRemove.add(deltaTableEntry.getKey());
				}
			}
		}
	}

	/**
	 * Second pass, on MODIFIED and UNDEFINED tables only. Each child object is compared with
	 * target by name, and a table left without changes is dropped.
	 */
	private void processModifiedTables(Map<String, TableDTO> delta,
			Schema targetSchema, List<String> toRemove) {
		
		for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
			DataModelStatus status = deltaTableEntry.getValue().getStatus();
			if (status != DataModelStatus.MODIFIED && status != DataModelStatus.UNDEFINED) {
				continue;
			}
			
			TableDTO deltaTable = deltaTableEntry.getValue();
			TableDTO deltaSourceTable = this.getDeltaContentProvider().getDeltaSourceTable(deltaTableEntry.getKey());
			Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());

			// 2nd level- column
			if (deltaTable.hasColumns()) {
				this.processColumns(deltaTable, targetTable, deltaSourceTable);
			}
			
			// 2nd level- primary key
			if (deltaTable.hasCnstPrimaryKey()) {
				this.processPrimaryKeyConstraint(deltaTable, targetTable);
			}

			// 2nd level- FK
			if (deltaTable.hasCnstForeignKeys()) {
				this.processForeignKeyConstraint(deltaTable, targetTable);
			}

			// 2nd level- unique key
			if (deltaTable.hasCnstUniqueKeys()) {
				this.processUniqueKeyConstraint(deltaTable, targetTable);
			}

			// 2nd level- check constraint
			if (deltaTable.hasCnstChecks()) {
				this.processCheckConstraint(deltaTable, targetTable);
			}
			
			//index
			if (deltaTable.hasIndexes()) {
				this.processIndex(deltaTable, targetTable);
			}
			
			//at the end of processing if Table is not changed then remove it from delta
			if (!deltaTable.hasChanges() && !toRemove.contains(deltaTableEntry.getKey())) {
				// The contains check keeps a table from being listed for removal twice.
				toRemove.add(deltaTableEntry.getKey());
			}
		}
	}

	//index processing
	private void processIndex(TableDTO deltaTable, Table targetTable) {
		// The same status rules apply to indexes, check, foreign and unique keys. DELETED is kept
		// only if the object is on target. UNDEFINED is dropped. ADDED is dropped if an equal
		// object is on target and becomes MODIFIED if a different one is. MODIFIED is dropped if
		// an equal object is on target and becomes ADDED if it is absent.
		Map<String, IndexDTO> deltaIndexes = deltaTable.getIndexes();
		List<String> toRemove = new ArrayList<String>();
		for (Entry<String, IndexDTO> deltaIndexEntry : deltaIndexes.entrySet()) {
			
			IndexDTO deltaIndex = deltaIndexEntry.getValue();
			Index targetIndex = targetTable.findIndexBy(deltaIndexEntry.getKey());
			DataModelStatus status = deltaIndex.getStatus();
		
			//undefined status should not be possible, simply remove it from delta
			if (status == DataModelStatus.DELETED) {
				if (targetIndex == null) {
					toRemove.add(deltaIndexEntry.getKey());
				}
			} else if (status == DataModelStatus.UNDEFINED) {
				toRemove.add(deltaIndexEntry.getKey());
			} else if (status == DataModelStatus.ADDED) {
				if (targetIndex != null) {
					if (DataModelUtilityMethods.areEqual(deltaIndex, targetIndex)) {
						//same constraint already present on target than skip refactor
						toRemove.add(deltaIndexEntry.getKey());
					} else {
						//convert to modified status
						deltaIndex.setStatus(DataModelStatus.MODIFIED);
					}
				}
			} else if (status == DataModelStatus.MODIFIED) {
				if (targetIndex != null) {
					if (DataModelUtilityMethods.areEqual(deltaIndex, targetIndex)) {
						//same constraint already present on target than skip refactor
						toRemove.add(deltaIndexEntry.getKey());
					}
				} else {
					//not present on target then add it
					deltaIndex.setStatus(DataModelStatus.ADDED);
				}
			}
		}
		
		for (String remove : toRemove) {
			deltaIndexes.remove(remove);
		}
	}

	//check constraint processing
	private void processCheckConstraint(TableDTO deltaTable, Table targetTable) {
		Map<String, CheckConstraintDTO> deltaChecks = deltaTable.getCnstChecks();
		List<String> toRemove = new ArrayList<String>();
		for (Entry<String, CheckConstraintDTO> deltaCkEntry : deltaChecks.entrySet()) {
			
			CheckConstraintDTO deltaCk = deltaCkEntry.getValue();
			CheckConstraint targetCk = targetTable.findCheckConstraintsBy(deltaCkEntry.getKey());
			DataModelStatus status = deltaCk.getStatus();
		
			//undefined status should not be possible, simply remove it from delta
			if (status == DataModelStatus.DELETED) {
				if (targetCk == null) {
					toRemove.add(deltaCkEntry.getKey());
				}
			} else if (status == DataModelStatus.UNDEFINED) {
				toRemove.add(deltaCkEntry.getKey());
			} else if (status == DataModelStatus.ADDED) {
				if (targetCk != null) {
					if (DataModelUtilityMethods.areEqual(deltaCk, targetCk)) {
						//same constraint already present on target than skip refactor
						toRemove.add(deltaCkEntry.getKey());
					} else {
						//convert to modified status
						deltaCk.setStatus(DataModelStatus.MODIFIED);
					}
				}
			} else if (status == DataModelStatus.MODIFIED) {
				if (targetCk != null) {
					if (DataModelUtilityMethods.areEqual(deltaCk, targetCk)) {
						//same constraint already present on target than skip refactor
						toRemove.add(deltaCkEntry.getKey());
					}
				} else {
					//not present on target then add it
					deltaCk.setStatus(DataModelStatus.ADDED);
				}
			}
		}
		
		for (String remove : toRemove) {
			deltaChecks.remove(remove);
		}
	}

	//FK processing
	private void processForeignKeyConstraint(TableDTO deltaTable, Table targetTable) {
		Map<String, ForeignKeyConstraintDTO> deltaForeignKeys = deltaTable.getCnstForeignKeys();
		List<String> toRemove = new ArrayList<String>();
		for (Entry<String, ForeignKeyConstraintDTO> deltaFkEntry : deltaForeignKeys.entrySet()) {
			
			ForeignKeyConstraintDTO deltaFk = deltaFkEntry.getValue();
			ForeignKeyConstraint targetFk = targetTable.findForeignKeyConstraintsBy(deltaFkEntry.getKey());
			DataModelStatus status = deltaFk.getStatus();
		
			//undefined status should not be possible, simply remove it from delta
			if (status == DataModelStatus.DELETED) {
				if (targetFk == null) {
					toRemove.add(deltaFkEntry.getKey());
				}
			} else if (status == DataModelStatus.UNDEFINED) {
				toRemove.add(deltaFkEntry.getKey());
			} else if (status == DataModelStatus.ADDED) {
				if (targetFk != null) {
					if (DataModelUtilityMethods.areEqual(deltaFk, targetFk)) {
						//same constraint already present on target than skip refactor
						toRemove.add(deltaFkEntry.getKey());
					} else {
						//convert to modified status
						deltaFk.setStatus(DataModelStatus.MODIFIED);
					}
				}
			} else if (status == DataModelStatus.MODIFIED) {
				if (targetFk != null) {
					if (DataModelUtilityMethods.areEqual(deltaFk, targetFk)) {
						//same constraint already present on target than skip refactor
						toRemove.add(deltaFkEntry.getKey());
					}
				} else {
					//not present on target then add it
					deltaFk.setStatus(DataModelStatus.ADDED);
				}
			}
		}
		for (String remove : toRemove) {
			deltaForeignKeys.remove(remove);
		}
	}

	//unique key processing
	private void processUniqueKeyConstraint(TableDTO deltaTable, Table targetTable) {
		Map<String, UniqueKeyConstraintDTO> deltaUniqueKeys = deltaTable.getCnstUniqueKeys();
		List<String> toRemove = new ArrayList<String>();
		for (Entry<String, UniqueKeyConstraintDTO> deltaUkEntry : deltaUniqueKeys.entrySet()) {
			
			UniqueKeyConstraintDTO deltaUk = deltaUkEntry.getValue();
			UniqueKeyConstraint targetUk = targetTable.findUniqueKeyConstraintsBy(deltaUkEntry.getKey());
			DataModelStatus status = deltaUk.getStatus();
		
			//undefined status should not be possible, simply remove it from delta
			if (status == DataModelStatus.DELETED) {
				if (targetUk == null) {
					toRemove.add(deltaUkEntry.getKey());
				}
			} else if (status == DataModelStatus.UNDEFINED) {
				toRemove.add(deltaUkEntry.getKey());
			} else if (status == DataModelStatus.ADDED) {
				if (targetUk != null) {
					if (DataModelUtilityMethods.areEqual(deltaUk, targetUk)) {
						//same constraint already present on target than skip refactor
						toRemove.add(deltaUkEntry.getKey());
					} else {
						//convert to modified status
						deltaUk.setStatus(DataModelStatus.MODIFIED);
					}
				}
			} else if (status == DataModelStatus.MODIFIED) {
				if (targetUk != null) {
					if (DataModelUtilityMethods.areEqual(deltaUk, targetUk)) {
						//same constraint already present on target than skip refactor
						toRemove.add(deltaUkEntry.getKey());
					}
				} else {
					//not present on target then add it
					deltaUk.setStatus(DataModelStatus.ADDED);
				}
			}
		}
		for (String remove : toRemove) {
			deltaUniqueKeys.remove(remove);
		}
	}

	//primary key processing
	private void processPrimaryKeyConstraint(TableDTO deltaTable, Table targetTable) {
		
		// The primary key is a single object rather than a map entry, so dropping it means setting
		// it to null. Otherwise it follows the same status rules.
		PrimaryKeyConstraintDTO deltaPk = deltaTable.getCnstPrimaryKey();
		PrimaryKeyConstraint targetPk = targetTable.getPrimaryKeyConstraint();
		DataModelStatus status = deltaPk.getStatus();
		
		if (status == DataModelStatus.ADDED) {
			if (targetPk != null) {
				//if PK is present but with different configuration then convert status to MODIFIED
				if (DataModelUtilityMethods.areEqual(deltaPk, targetPk)) {
					deltaTable.setCnstPrimaryKey(null);
				} else {
					//not same
					deltaPk.setStatus(DataModelStatus.MODIFIED);
				}
			} 
		} else if (status == DataModelStatus.MODIFIED) {
			if (targetPk != null) {
				if (DataModelUtilityMethods.areEqual(deltaPk, targetPk)) {
					deltaTable.setCnstPrimaryKey(null);
				}
			} else {
				deltaPk.setStatus(DataModelStatus.ADDED);
			}
		} else if (status == DataModelStatus.DELETED) {
			if (targetPk == null) {
				deltaTable.setCnstPrimaryKey(null);
			}
		} else if (status == DataModelStatus.UNDEFINED) {
			deltaTable.setCnstPrimaryKey(null);
		}
	}
	
	//called for tables that are found modified existing on target systems

	//column processing
	private void processColumns(TableDTO deltaTable, Table target, TableDTO deltaSourceTable) {
		// Columns follow the child-object rules, except that a MODIFIED column absent from target
		// is replaced by the source column with status ADDED. These replacements are held in toAdd
		// until the loop ends.
		List<String> toRemove = new ArrayList<String>();
		Map<String, ColumnDTO> toAdd = new TreeMap<String, ColumnDTO>();
		Map<String, ColumnDTO> deltaColumns = deltaTable.getColumns();

		for (Entry<String, ColumnDTO> columnEntry : deltaColumns.entrySet()) {
			ColumnDTO deltaColumn = columnEntry.getValue();
			Column targetColumn = target.findColumnBy(columnEntry.getKey());
			DataModelStatus status = deltaColumn.getStatus();
			
			if (status == DataModelStatus.ADDED) {
				if (targetColumn != null) {
					if (this.areColumnPropertiesEqual(deltaColumn, targetColumn)) {
						//refactoring will be skipped for column, hence attribute is same against source
						toRemove.add(columnEntry.getKey());
					} else {
						//column name is same but other attributes are different
						deltaColumn.setStatus(DataModelStatus.MODIFIED);
					}
				}
			} else if (status == DataModelStatus.MODIFIED) {
				if (targetColumn != null)  {
					//refactoring will be skipped for column, hence attribute is same against source
					if (this.areColumnPropertiesEqual(deltaColumn, targetColumn)) {
						toRemove.add(columnEntry.getKey());
					} 
				} else {
					//column is removed and now being re-added
					ColumnDTO deltaSourceColumn = deltaSourceTable.findColumnBy(columnEntry.getKey()).getCopy();
					deltaSourceColumn.setStatus(DataModelStatus.ADDED);
					toAdd.put(columnEntry.getKey(), deltaSourceColumn);
				}
			} else if (status == DataModelStatus.DELETED) {
				if (targetColumn == null) {
					//column has been removed from target , just ignore it
					toRemove.add(columnEntry.getKey());
				}
			} else if (status == DataModelStatus.UNDEFINED) {
				//column status is not set, just ignore it
				toRemove.add(columnEntry.getKey());
			}
		}
		
		// put overwrites the delta entry under the same key. These keys are never in toRemove, so
		// the order of this loop and the removal loop does not affect them.
		for (Entry<String, ColumnDTO> toAddEntry : toAdd.entrySet()) {
			deltaColumns.put(toAddEntry.getKey(), toAddEntry.getValue());
		}

		//remove column tracked for removal
		for (String remove : toRemove) {
			deltaColumns.remove(remove);
		}
	}

	//utility, compare attributes of column
	private boolean areColumnPropertiesEqual(ColumnDTO deltaColumn, Column targetColumn) {

		// Only the default, the type name and nullability are compared. Defaults and type names
		// ignore case, so "varchar" equals "VARCHAR", and two null defaults count as equal. A
		// column differing in any other attribute is still treated as equal and dropped.
		if (StringUtils.equalsIgnoreCase(targetColumn.getColumnDefault(), deltaColumn.getColumnDefault())
				&& StringUtils.equalsIgnoreCase(targetColumn.getTypeName(), deltaColumn.getTypeName()) 
				&& targetColumn.getNullable() == deltaColumn.getNullable()) {
			//refactoring will be skipped for column, hence attribute is same against source
			return true;
		}
		return false;
	}

	//converts table status as MODIFIED and populates all objects with MODIFIED
	private void markTableAsModified(Entry<String, TableDTO> deltaTableEntry, TableDTO deltaTable) {
		// Called for tables marked ADDED but already present on target. The delta table takes
		// every child object of the source table, and each is set to MODIFIED. The second pass
		// then compares each one with target: matching objects are dropped and absent ones become
		// ADDED.
		deltaTable.setStatus(DataModelStatus.MODIFIED);
		TableDTO deltaSourceTable = this.getDeltaContentProvider().getDeltaSourceTable(deltaTableEntry.getKey());
		
		deltaTable.setColumns(deltaSourceTable.getColumns());
		deltaTable.setCnstChecks(deltaSourceTable.getCnstChecks());
		deltaTable.setCnstForeignKeys(deltaSourceTable.getCnstForeignKeys());
		deltaTable.setCnstUniqueKeys(deltaSourceTable.getCnstUniqueKeys());
		deltaTable.setCnstPrimaryKey(deltaSourceTable.getCnstPrimaryKey());
		deltaTable.setIndexes(deltaSourceTable.getIndexes());
		
		// The primary key may be absent from the source table, hence the check.
		if(deltaTable.hasCnstPrimaryKey()) {
			deltaTable.getCnstPrimaryKey().setStatus(DataModelStatus.MODIFIED);
		}
		
		this.setCheckConstraintStatus(deltaTable.getCnstChecks());
		this.setUniqueConstraintStatus(deltaTable.getCnstUniqueKeys());
		this.setForeignKeyConstraintStatus(deltaTable.getCnstForeignKeys());
		this.setColumnStatus(deltaTable.getColumns());
		this.setIndexStatus(deltaTable.getIndexes());
	}

	/**
	 * Each of these status setters does nothing for a null or empty map.
	 */
	private void setIndexStatus(Map<String, IndexDTO> indexes) {
		if(indexes == null || indexes.isEmpty()) {
			return;
		}
		
		for(Entry<String, IndexDTO> indexEntry : indexes.entrySet()) {
			indexEntry.getValue().setStatus(DataModelStatus.MODIFIED);
		}
		
	}

	private void setColumnStatus(Map<String, ColumnDTO> columns) {
		if(columns == null || columns.isEmpty()) {
			return;
		}
		
		for(Entry<String, ColumnDTO> columnEntry : columns.entrySet()) {
			columnEntry.getValue().setStatus(DataModelStatus.MODIFIED);
		}
	}

	private void setForeignKeyConstraintStatus(Map<String, ForeignKeyConstraintDTO> cnstForeignKeys) {
		if(cnstForeignKeys == null || cnstForeignKeys.isEmpty()) {
			return;
		}
		
		for(Entry<String, ForeignKeyConstraintDTO> fkEntry : cnstForeignKeys.entrySet()) {
			fkEntry.getValue().setStatus(DataModelStatus.MODIFIED);
		}
	}

	private void setUniqueConstraintStatus(Map<String, UniqueKeyConstraintDTO> cnstUniqueKeys) {
		if(cnstUniqueKeys == null || cnstUniqueKeys.isEmpty()) {
			return;
		}
		
		for(Entry<String, UniqueKeyConstraintDTO> ukEntry : cnstUniqueKeys.entrySet()) {
			ukEntry.getValue().setStatus(DataModelStatus.MODIFIED);
		}
	}

	private void setCheckConstraintStatus(Map<String, CheckConstraintDTO> cnstChecks) {
		if(cnstChecks == null || cnstChecks.isEmpty()) {
			return;
		}
		
		for(Entry<String, CheckConstraintDTO> checkEntry : cnstChecks.entrySet()) {
			checkEntry.getValue().setStatus(DataModelStatus.MODIFIED);
		}
	}

	//table changed from MODIFY to ADDED. in this case clear all objects from delta
	private void markTableAsAdded(TableDTO deltaTable) {
		// An ADDED table keeps no child objects in the delta. The FK step producer reads them from
		// the source for ADDED tables instead.
		deltaTable.setCnstChecks(null);
		deltaTable.setCnstForeignKeys(null);
		deltaTable.setCnstNotNulls(null);
		deltaTable.setCnstPrimaryKey(null);
		deltaTable.setCnstUniqueKeys(null);
		deltaTable.setColumns(null);
		deltaTable.setIndexes(null);
		deltaTable.setStatus(DataModelStatus.ADDED);
	}
}
