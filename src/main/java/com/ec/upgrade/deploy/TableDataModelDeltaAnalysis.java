/*
 * Grades a schema delta, a map from table name to table description with a per-entry status,
 * against a target schema, marking each table and each of its columns, primary, unique, foreign
 * and check keys and indexes as a MAJOR, MINOR or NONE violation. analyze first grades every table
 * by pairing its delta status with whether the target holds a table of that name. It then revisits
 * tables whose result still reads NONE, that the delta marks MODIFIED or UNDEFINED and that the
 * target holds, and grades their entries one kind at a time. A table the delta modifies but the
 * target lacks gets each of its entries copied as MAJOR without further checks, while key and
 * index analyzers share hasMajorViolation, which asks whether the columns they cover exist in the
 * target or are added by the same delta. The class keeps no fields, so calls share no state beyond
 * the objects passed in.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.CheckConstraintViolationResult;
import com.ec.upgrade.deploy.model.ColumnViolationResult;
import com.ec.upgrade.deploy.model.ForeignKeyConstraintViolationResult;
import com.ec.upgrade.deploy.model.IndexViolationResult;
import com.ec.upgrade.deploy.model.PrimaryKeyConstraintViolationResult;
import com.ec.upgrade.deploy.model.TableViolationResult;
import com.ec.upgrade.deploy.model.UniqueKeyConstraintViolationResult;
import com.ec.upgrade.deploy.model.ViolationType;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state; one instance can serve repeated analyze calls, since every result object is
 * built fresh inside the call.
 */
public class TableDataModelDeltaAnalysis {

	/**
	 * Returns a map sorted by delta table name, holding one result for each delta table whose
	 * value is non-null. Entry grades are filled in place on the table results from the first
	 * pass, so the second loop changes objects already stored in the map rather than replacing
	 * them.
	 */
	public Map<String, TableViolationResult> analyze(Map<String, TableDTO> delta, Schema target,
			String deltaPath) {
		Map<String, TableViolationResult> result = new TreeMap<String, TableViolationResult>();
		// A null or empty delta, or a null or empty delta path, yields an empty map and skips the
		// step producer entirely.
		if (delta == null || delta.isEmpty() || StringUtils.isEmpty(deltaPath)) {
			return result;
		}
		// A null target is replaced by a freshly built schema so the findTableBy calls below need
		// no null check; only the local parameter is reassigned.
		if (target == null) {
			target = Schema.buildSchema("DUMMY", "DUMMY");
		}
		// The step producer receives the same delta and target objects that the loops below read,
		// and it runs before them; its returned steps are not kept here.
		DataModelStepProducerContext context = new DataModelStepProducerContext(delta, target, deltaPath);
		ModifyDeltaIntentExecutor executor = new ModifyDeltaIntentExecutor(context);
		executor.getSteps();
		// First pass: analyzeTable returns null only for a null delta value, and such tables are
		// left out of the result map altogether.
		for (Entry<String, TableDTO> deltaEntry : delta.entrySet()) {
			TableViolationResult tableViolationResult = analyzeTable(deltaEntry, target.findTableBy(deltaEntry.getKey()));
			if (tableViolationResult != null) {
				result.put(deltaEntry.getKey(), tableViolationResult);
			}
		}
		// Second pass runs over the result map, so tables dropped in the first pass are never
		// revisited. For example an ORDERS table present in the target with delta status MODIFIED
		// is not graded by analyzeTable, so it is examined here if its result reads NONE, while an
		// ORDERS marked ADDED but present in the target is already MAJOR and is skipped.
		for (Entry<String, TableViolationResult> deltaEntry : result.entrySet()) {
			if (deltaEntry.getValue().getViolationType() == ViolationType.NONE) {
				TableDTO deltaTable = delta.get(deltaEntry.getKey());
				// Tables marked ADDED or DELETED are not examined entry by entry, even when their
				// result reads NONE.
				if (deltaTable != null && (deltaTable.getStatus() == DataModelStatus.MODIFIED || deltaTable.getStatus() == DataModelStatus.UNDEFINED)) {
					Table targetTable = target.findTableBy(deltaEntry.getKey());
					// Entries are compared with the target's copy of the table, so a table the
					// target lacks gets no entry grades in this pass.
					if (targetTable != null) {
						analyzeTableEntries(deltaEntry.getValue(), deltaTable, targetTable);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Grades one table from its delta status and whether the target has it: absent and MODIFIED or
	 * UNDEFINED gives MAJOR with every entry copied as MAJOR, absent and DELETED gives MINOR,
	 * present and ADDED gives MAJOR. Every other pairing, such as present and MODIFIED or absent
	 * and ADDED, sets no violation type and leaves whatever the new result object starts with.
	 */
	private TableViolationResult analyzeTable(Entry<String, TableDTO> deltaEntry, Table targetTable) {
		TableDTO deltaTableDTO = deltaEntry.getValue();
		if (deltaTableDTO == null) {
			return null;
		}
		DataModelStatus deltaTableStatus = deltaTableDTO.getStatus();
		TableViolationResult violationResult = new TableViolationResult();
		// The name comes from the map key, not from the table description, so the key in the
		// result map and the result's name always agree.
		violationResult.setName(deltaEntry.getKey());
		if (targetTable == null) {
			if (deltaTableStatus == DataModelStatus.MODIFIED || deltaTableStatus == DataModelStatus.UNDEFINED) {
				violationResult.setViolationType(ViolationType.MAJOR);
				// Without a target table there is nothing to compare entries against, so each
				// entry named in the delta inherits the table's MAJOR grade.
				getTableEntriesAsViolated(deltaTableDTO, violationResult, ViolationType.MAJOR);
			} else if (deltaTableStatus == DataModelStatus.DELETED) {
				violationResult.setViolationType(ViolationType.MINOR);
			}
		} else {
			if (deltaTableStatus == DataModelStatus.ADDED) {
				violationResult.setViolationType(ViolationType.MAJOR);
			}
		}
		return violationResult;
	}

	/**
	 * Copies every entry of the delta table into the result with the one given grade, without
	 * consulting the target. Each entry map is iterated directly, so the column, key, check and
	 * index getters must return non-null maps on this path; empty maps simply give empty sets.
	 */
	private void getTableEntriesAsViolated(TableDTO deltaTableDTO, TableViolationResult violationResult,
			ViolationType type) {
		// A table with no primary key in the delta leaves the result's primary key unset rather
		// than setting an empty one.
		PrimaryKeyConstraintViolationResult pkResult = getPrimaryKeyCnstAsViolated(type, deltaTableDTO.getCnstPrimaryKey());
		if (pkResult != null) {
			violationResult.setCnstPrimaryKey(pkResult);
		}
		violationResult.setColumns(getColumnsAsViolated(type, deltaTableDTO.getColumns()));
		violationResult.setCnstUniqueKeys(getUniqueKeyCnstAsViolated(type, deltaTableDTO.getCnstUniqueKeys()));
		violationResult.setCnstForeignKeys(getForeignKeyCnstAsViolated(type, deltaTableDTO.getCnstForeignKeys()));
		violationResult.setCnstChecks(getCheckCnstAsViolated(type, deltaTableDTO.getCnstChecks()));
		violationResult.setIndexes(getIndexesAsViolated(type, deltaTableDTO.getIndexes()));
	}

	/**
	 * Builds a primary-key result carrying the delta key's name and the given grade, or null when
	 * the delta has no primary key.
	 */
	private PrimaryKeyConstraintViolationResult getPrimaryKeyCnstAsViolated(ViolationType type,
			PrimaryKeyConstraintDTO deltaPKConstraint) {
		if (deltaPKConstraint == null) {
			return null;
		}
		PrimaryKeyConstraintViolationResult pkViolationResult = new PrimaryKeyConstraintViolationResult();
		pkViolationResult.setName(deltaPKConstraint.getName());
		pkViolationResult.setViolationType(type);
		return pkViolationResult;
	}

	/**
	 * Names come from the map keys; results go into a sorted set, so their order, and which
	 * results count as duplicates, follows the result type's natural ordering.
	 */
	private Set<ColumnViolationResult> getColumnsAsViolated(ViolationType type, Map<String, ColumnDTO> deltaColumns) {
		Set<ColumnViolationResult> columnSet = new TreeSet<ColumnViolationResult>();
		for (Entry<String, ColumnDTO> deltaEntry : deltaColumns.entrySet()) {
			ColumnViolationResult columnViolationResult = new ColumnViolationResult(deltaEntry.getKey(), type);
			columnSet.add(columnViolationResult);
		}
		return columnSet;
	}

	private Set<UniqueKeyConstraintViolationResult> getUniqueKeyCnstAsViolated(ViolationType type,
			Map<String, UniqueKeyConstraintDTO> deltaCnstUniqueKeys) {
		Set<UniqueKeyConstraintViolationResult> cnstUniqueKeySet = new TreeSet<UniqueKeyConstraintViolationResult>();
		for (Entry<String, UniqueKeyConstraintDTO> deltaEntry : deltaCnstUniqueKeys.entrySet()) {
			UniqueKeyConstraintViolationResult uniqueViolationResult = new UniqueKeyConstraintViolationResult(
					deltaEntry.getKey(), type);
			cnstUniqueKeySet.add(uniqueViolationResult);
		}
		return cnstUniqueKeySet;
	}

	/**
	 * Unlike the other copy helpers, this one skips null map values and takes the name from the
	 * key description itself rather than the map key, also recording the referenced primary table.
	 */
	private Set<ForeignKeyConstraintViolationResult> getForeignKeyCnstAsViolated(ViolationType type,
			Map<String, ForeignKeyConstraintDTO> deltaCnstForeignKeys) {
		Set<ForeignKeyConstraintViolationResult> cnstForeignKeySet = new TreeSet<ForeignKeyConstraintViolationResult>();
		for (Entry<String, ForeignKeyConstraintDTO> deltaEntry : deltaCnstForeignKeys.entrySet()) {
			ForeignKeyConstraintDTO foreignKey = deltaEntry.getValue();
			if (foreignKey != null) {
				ForeignKeyConstraintViolationResult foreignViolationResult = new ForeignKeyConstraintViolationResult(
						foreignKey.getName(), foreignKey.getPrimaryTable(), type);
				cnstForeignKeySet.add(foreignViolationResult);
			}
		}
		return cnstForeignKeySet;
	}

	/**
	 * Check constraints are named by map key, each receiving the same grade.
	 */
	private Set<CheckConstraintViolationResult> getCheckCnstAsViolated(ViolationType type,
			Map<String, CheckConstraintDTO> deltaCnstChecks) {
		Set<CheckConstraintViolationResult> cnstCheckSet = new TreeSet<CheckConstraintViolationResult>();
		for (Entry<String, CheckConstraintDTO> deltaEntry : deltaCnstChecks.entrySet()) {
			CheckConstraintViolationResult checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(),
					type);
			cnstCheckSet.add(checkViolationResult);
		}
		return cnstCheckSet;
	}

	/**
	 * Indexes are named by map key; an index map with three entries yields three results graded
	 * alike unless the result type's ordering treats two of them as equal.
	 */
	private Set<IndexViolationResult> getIndexesAsViolated(ViolationType type, Map<String, IndexDTO> deltaIndexes) {
		Set<IndexViolationResult> indexSet = new TreeSet<IndexViolationResult>();
		for (Entry<String, IndexDTO> deltaEntry : deltaIndexes.entrySet()) {
			IndexViolationResult indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), type);
			indexSet.add(indexViolationResult);
		}
		return indexSet;
	}

	/**
	 * Runs each entry analyzer against the target table; each returns null when the delta has no
	 * entries of its kind, and then the matching field on the result is left as it was rather than
	 * cleared. The analyzers only read their inputs, so the order of calls here does not change
	 * any grade.
	 */
	private void analyzeTableEntries(TableViolationResult violationResult, TableDTO deltaTable, Table targetTable) {
		Set<ColumnViolationResult> columnViolationSet = analyzeColumns(deltaTable, targetTable);
		if (columnViolationSet != null) {
			violationResult.setColumns(columnViolationSet);
		}
		PrimaryKeyConstraintViolationResult pkViolationResult = analyzePKConstraint(deltaTable, targetTable);
		if (pkViolationResult != null) {
			violationResult.setCnstPrimaryKey(pkViolationResult);
		}
		Set<UniqueKeyConstraintViolationResult> uniqueViolationResult = analyzeUniqueConstraint(deltaTable, targetTable);
		if (uniqueViolationResult != null) {
			violationResult.setCnstUniqueKeys(uniqueViolationResult);
		}
		Set<ForeignKeyConstraintViolationResult> foreignViolationResult = analyzeForeignConstraint(deltaTable,
				targetTable);
		if (foreignViolationResult != null) {
			violationResult.setCnstForeignKeys(foreignViolationResult);
		}
		Set<CheckConstraintViolationResult> checkViolationResult = analyzeCheckConstraint(deltaTable, targetTable);
		if (checkViolationResult != null) {
			violationResult.setCnstChecks(checkViolationResult);
		}
		Set<IndexViolationResult> indexViolationResult = anaylzeIndexes(deltaTable, targetTable);
		if (indexViolationResult != null) {
			violationResult.setIndexes(indexViolationResult);
		}
	}

	/**
	 * Grades each delta column by its status and whether the target table has a column of that
	 * name. Worked case: with target columns ID and NAME, delta ID MODIFIED gives NONE, NAME ADDED
	 * gives MAJOR, EMAIL ADDED gives NONE, AGE MODIFIED gives MAJOR and AGE DELETED gives MINOR. A
	 * status outside MODIFIED, UNDEFINED, DELETED and ADDED yields no result for a column the
	 * target lacks.
	 */
	private Set<ColumnViolationResult> analyzeColumns(TableDTO deltaTableDTO, Table targetTable) {
		Map<String, ColumnDTO> deltaColumnsMap = deltaTableDTO.getColumns();
		Set<Column> targetColumnsSet = targetTable.getColumns();
		Set<ColumnViolationResult> columnViolationResultSet = new TreeSet<ColumnViolationResult>();
		// Returning null instead of an empty set tells analyzeTableEntries to keep the columns
		// already on the result.
		if (deltaColumnsMap == null || deltaColumnsMap.isEmpty()) {
			return null;
		}
		// With no target columns every name lookup would miss, so this branch grades by status
		// alone, matching the absent-column case of the other branch.
		if (targetColumnsSet == null || targetColumnsSet.isEmpty()) {
			for (Entry<String, ColumnDTO> deltaEntry : deltaColumnsMap.entrySet()) {
				// Each column value must be non-null here, since its status is read without a
				// check.
				DataModelStatus status = deltaEntry.getValue().getStatus();
				ColumnViolationResult columnViolationResult = null;
				if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
					columnViolationResult = new ColumnViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
				} else if (status == DataModelStatus.DELETED) {
					columnViolationResult = new ColumnViolationResult(deltaEntry.getKey(), ViolationType.MINOR);
				} else if (status == DataModelStatus.ADDED) {
					columnViolationResult = new ColumnViolationResult(deltaEntry.getKey(), ViolationType.NONE);
				}
				if (columnViolationResult != null) {
					columnViolationResultSet.add(columnViolationResult);
				}
			}
		} else {
			for (Entry<String, ColumnDTO> deltaEntry : deltaColumnsMap.entrySet()) {
				DataModelStatus status = deltaEntry.getValue().getStatus();
				ColumnViolationResult columnViolationResult = null;
				// A column already in the target may be changed, kept or dropped without
				// violation, but adding it a second time is MAJOR.
				if (targetTable.findColumnBy(deltaEntry.getKey()) != null) {
					if (status == DataModelStatus.ADDED) {
						columnViolationResult = new ColumnViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else {
						columnViolationResult = new ColumnViolationResult(deltaEntry.getKey(), ViolationType.NONE);
					}
				} else {
					if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
						columnViolationResult = new ColumnViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else if (status == DataModelStatus.DELETED) {
						columnViolationResult = new ColumnViolationResult(deltaEntry.getKey(), ViolationType.MINOR);
					} else if (status == DataModelStatus.ADDED) {
						columnViolationResult = new ColumnViolationResult(deltaEntry.getKey(), ViolationType.NONE);
					}
				}
				if (columnViolationResult != null) {
					columnViolationResultSet.add(columnViolationResult);
				}
			}
		}
		return columnViolationResultSet;
	}

	/**
	 * Grades the delta primary key against the target's with the same status rules as columns, but
	 * for an ADDED key where the target has none, or a MODIFIED or UNDEFINED key where it has one,
	 * the grade depends on whether every key column exists in the target or is added by the delta.
	 * A DELETED key is NONE against an existing target key and MINOR against a missing one.
	 */
	private PrimaryKeyConstraintViolationResult analyzePKConstraint(TableDTO deltaTableDTO, Table targetTable) {
		PrimaryKeyConstraintViolationResult pkViolationResult = new PrimaryKeyConstraintViolationResult();
		PrimaryKeyConstraintDTO deltaPK = deltaTableDTO.getCnstPrimaryKey();
		PrimaryKeyConstraint targetPK = targetTable.getPrimaryKeyConstraint();
		// No primary key in the delta returns null, so the result's primary key stays as it was.
		if (deltaPK == null) {
			return null;
		}
		DataModelStatus status = deltaPK.getStatus();
		// When the target has no primary key and the status is none of the four handled values,
		// the name is set but no grade is.
		if (targetPK == null) {
			pkViolationResult.setName(deltaPK.getName());
			if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
				pkViolationResult.setViolationType(ViolationType.MAJOR);
			} else if (status == DataModelStatus.DELETED) {
				pkViolationResult.setViolationType(ViolationType.MINOR);
			} else if (status == DataModelStatus.ADDED) {
				// For example a new key on ID and CODE where the target lacks CODE gives NONE if
				// the delta adds CODE, and MAJOR if CODE is missing from the delta or carries
				// another status.
				if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaPK.getColumns())) {
					pkViolationResult.setViolationType(ViolationType.MAJOR);
				} else {
					pkViolationResult.setViolationType(ViolationType.NONE);
				}
			}
		} else {
			pkViolationResult.setName(deltaPK.getName());
			// Adding a primary key to a table that already has one is MAJOR whatever its columns.
			if (status == DataModelStatus.ADDED) {
				pkViolationResult.setViolationType(ViolationType.MAJOR);
			} else if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
				if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaPK.getColumns())) {
					pkViolationResult.setViolationType(ViolationType.MAJOR);
				} else {
					pkViolationResult.setViolationType(ViolationType.NONE);
				}
			} else {
				pkViolationResult.setViolationType(ViolationType.NONE);
			}
		}
		return pkViolationResult;
	}

	/**
	 * Grades each delta unique key by its status and whether the target has a unique key of that
	 * name, with a null or empty target set treated as having none. Present keys: ADDED is MAJOR,
	 * MODIFIED or UNDEFINED depends on hasMajorViolation over the key's columns, any other status
	 * is NONE. Absent keys: MODIFIED or UNDEFINED is MAJOR, DELETED is MINOR, ADDED depends on its
	 * columns, and other statuses produce no result.
	 */
	private Set<UniqueKeyConstraintViolationResult> analyzeUniqueConstraint(TableDTO deltaTableDTO, Table targetTable) {
		Map<String, UniqueKeyConstraintDTO> deltaUniqueMap = deltaTableDTO.getCnstUniqueKeys();
		Set<UniqueKeyConstraint> targetUniqueSet = targetTable.getUniqueKeyConstraints();
		Set<UniqueKeyConstraintViolationResult> uniqueViolationResultSet = new TreeSet<UniqueKeyConstraintViolationResult>();
		// A null return keeps the unique keys already on the result.
		if (deltaUniqueMap == null || deltaUniqueMap.isEmpty()) {
			return null;
		}
		if (targetUniqueSet == null || targetUniqueSet.isEmpty()) {
			for (Entry<String, UniqueKeyConstraintDTO> deltaEntry : deltaUniqueMap.entrySet()) {
				DataModelStatus status = deltaEntry.getValue().getStatus();
				UniqueKeyConstraintViolationResult uniqueViolationResult = null;
				if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
					uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
				} else if (status == DataModelStatus.DELETED) {
					uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(), ViolationType.MINOR);
				} else if (status == DataModelStatus.ADDED) {
					// A new unique key over columns the target lacks is still graded NONE when the
					// delta adds those columns in the same change.
					if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaEntry.getValue().getColumns())) {
						uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else {
						uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(), ViolationType.NONE);
					}
				}
				if (uniqueViolationResult != null) {
					uniqueViolationResultSet.add(uniqueViolationResult);
				}
			}
		} else {
			for (Entry<String, UniqueKeyConstraintDTO> deltaEntry : deltaUniqueMap.entrySet()) {
				DataModelStatus status = deltaEntry.getValue().getStatus();
				UniqueKeyConstraintViolationResult uniqueViolationResult = null;
				// Lookup is by constraint name, so a key whose name differs from the target's
				// counts as absent even if it covers the same columns.
				if (targetTable.findUniqueKeyConstraintsBy(deltaEntry.getKey()) != null) {
					if (status == DataModelStatus.ADDED) {
						uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
						if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaEntry.getValue().getColumns())) {
							uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(),
									ViolationType.MAJOR);
						} else {
							uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(),
									ViolationType.NONE);
						}
					} else {
						uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(), ViolationType.NONE);
					}
				} else {
					if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
						uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else if (status == DataModelStatus.DELETED) {
						uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(), ViolationType.MINOR);
					} else if (status == DataModelStatus.ADDED) {
						if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaEntry.getValue().getColumns())) {
							uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(),
									ViolationType.MAJOR);
						} else {
							uniqueViolationResult = new UniqueKeyConstraintViolationResult(deltaEntry.getKey(),
									ViolationType.NONE);
						}
					}
				}
				if (uniqueViolationResult != null) {
					uniqueViolationResultSet.add(uniqueViolationResult);
				}
			}
		}
		return uniqueViolationResultSet;
	}

	/**
	 * Applies the unique-key grading scheme to foreign keys by name, and each result also carries
	 * the referenced primary table. A key's columns arrive as a map whose keys are copied into a
	 * list, because hasMajorViolation takes a list of column names.
	 */
	private Set<ForeignKeyConstraintViolationResult> analyzeForeignConstraint(TableDTO deltaTableDTO, Table targetTable) {
		Map<String, ForeignKeyConstraintDTO> deltaForeignMap = deltaTableDTO.getCnstForeignKeys();
		Set<ForeignKeyConstraint> targetForeignSet = targetTable.getForeignKeyConstraints();
		Set<ForeignKeyConstraintViolationResult> foreignViolationResultSet = new TreeSet<ForeignKeyConstraintViolationResult>();
		// A null return keeps the foreign keys already on the result.
		if (deltaForeignMap == null || deltaForeignMap.isEmpty()) {
			return null;
		}
		if (targetForeignSet == null || targetForeignSet.isEmpty()) {
			for (Entry<String, ForeignKeyConstraintDTO> deltaEntry : deltaForeignMap.entrySet()) {
				DataModelStatus status = deltaEntry.getValue().getStatus();
				ForeignKeyConstraintViolationResult foreignViolationResult = null;
				if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
					foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
							.getValue().getPrimaryTable(), ViolationType.MAJOR);
				} else if (status == DataModelStatus.DELETED) {
					foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
							.getValue().getPrimaryTable(), ViolationType.MINOR);
				} else if (status == DataModelStatus.ADDED) {
					// Only the local column names, the map keys, are checked against the target
					// table; the values of this map are not read.
					List<String> colsToCheck = new ArrayList<String>(deltaEntry.getValue().getColumns().keySet());
					if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, colsToCheck)) {
						foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
								.getValue().getPrimaryTable(), ViolationType.MAJOR);
					} else {
						foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
								.getValue().getPrimaryTable(), ViolationType.NONE);
					}
				}
				if (foreignViolationResult != null) {
					foreignViolationResultSet.add(foreignViolationResult);
				}
			}
		} else {
			for (Entry<String, ForeignKeyConstraintDTO> deltaEntry : deltaForeignMap.entrySet()) {
				ForeignKeyConstraintDTO deltaForeignKeyDTO = deltaEntry.getValue();
				DataModelStatus status = deltaForeignKeyDTO.getStatus();
				ForeignKeyConstraintViolationResult foreignViolationResult = null;
				// A foreign key found by name in the target may be changed or dropped, but adding
				// it again is MAJOR.
				if (targetTable.findForeignKeyConstraintsBy(deltaEntry.getKey()) != null) {
					if (status == DataModelStatus.ADDED) {
						foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
								.getValue().getPrimaryTable(), ViolationType.MAJOR);
					} else if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
						List<String> colsToCheck = new ArrayList<String>(deltaEntry.getValue().getColumns().keySet());
						if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, colsToCheck)) {
							foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
									.getValue().getPrimaryTable(), ViolationType.MAJOR);
						} else {
							foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
									.getValue().getPrimaryTable(), ViolationType.NONE);
						}
					} else {
						foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
								.getValue().getPrimaryTable(), ViolationType.NONE);
					}
				} else {
					// A foreign key the target lacks gives MAJOR when the delta changes it and
					// MINOR when the delta drops it.
					if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
						foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
								.getValue().getPrimaryTable(), ViolationType.MAJOR);

					} else if (status == DataModelStatus.DELETED) {
						foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
								.getValue().getPrimaryTable(), ViolationType.MINOR);
					} else if (status == DataModelStatus.ADDED) {
						List<String> colsToCheck = new ArrayList<String>(deltaEntry.getValue().getColumns().keySet());
						if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, colsToCheck)) {
							foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
									.getValue().getPrimaryTable(), ViolationType.MAJOR);
						} else {
							foreignViolationResult = new ForeignKeyConstraintViolationResult(deltaEntry.getKey(), deltaEntry
									.getValue().getPrimaryTable(), ViolationType.NONE);
						}
					}
				}
				if (foreignViolationResult != null) {
					foreignViolationResultSet.add(foreignViolationResult);
				}
			}
		}
		return foreignViolationResultSet;
	}

	/**
	 * Grades check constraints with the same rules as unique keys, matching on constraint name and
	 * checking the columns each constraint lists.
	 */
	private Set<CheckConstraintViolationResult> analyzeCheckConstraint(TableDTO deltaTableDTO, Table targetTable) {
		Map<String, CheckConstraintDTO> deltaCheckMap = deltaTableDTO.getCnstChecks();
		Set<CheckConstraint> targetCheckSet = targetTable.getCheckConstraints();
		Set<CheckConstraintViolationResult> checkViolationResultSet = new TreeSet<CheckConstraintViolationResult>();
		// A null return keeps the checks already on the result.
		if (deltaCheckMap == null || deltaCheckMap.isEmpty()) {
			return null;
		}
		if (targetCheckSet == null || targetCheckSet.isEmpty()) {
			for (Entry<String, CheckConstraintDTO> deltaEntry : deltaCheckMap.entrySet()) {
				DataModelStatus status = deltaEntry.getValue().getStatus();
				CheckConstraintViolationResult checkViolationResult = null;
				if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
					checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
				} else if (status == DataModelStatus.DELETED) {
					checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(), ViolationType.MINOR);
				} else if (status == DataModelStatus.ADDED) {
					if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaEntry.getValue().getColumns())) {
						checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else {
						checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(), ViolationType.NONE);
					}
				}
				if (checkViolationResult != null) {
					checkViolationResultSet.add(checkViolationResult);
				}
			}
		} else {
			for (Entry<String, CheckConstraintDTO> deltaEntry : deltaCheckMap.entrySet()) {
				DataModelStatus status = deltaEntry.getValue().getStatus();
				CheckConstraintViolationResult checkViolationResult = null;
				// For a check constraint found by name in the target, ADDED is MAJOR, a change
				// depends on its columns, and any other status is NONE.
				if (targetTable.findCheckConstraintsBy(deltaEntry.getKey()) != null) {
					if (status == DataModelStatus.ADDED) {
						checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
						if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaEntry.getValue().getColumns())) {
							checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(),
									ViolationType.MAJOR);
						} else {
							checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(),
									ViolationType.NONE);
						}
					} else {
						checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(), ViolationType.NONE);
					}
				} else {
					if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
						checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else if (status == DataModelStatus.DELETED) {
						checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(), ViolationType.MINOR);
					} else if (status == DataModelStatus.ADDED) {
						if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaEntry.getValue().getColumns())) {
							checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(),
									ViolationType.MAJOR);
						} else {
							checkViolationResult = new CheckConstraintViolationResult(deltaEntry.getKey(),
									ViolationType.NONE);
						}
					}
				}
				if (checkViolationResult != null) {
					checkViolationResultSet.add(checkViolationResult);
				}
			}
		}
		return checkViolationResultSet;
	}

	/**
	 * Grades indexes with the same rules as unique and check keys, matching the delta index name
	 * against the target's indexes.
	 */
	private Set<IndexViolationResult> anaylzeIndexes(TableDTO deltaTableDTO, Table targetTable) {
		Map<String, IndexDTO> deltaIndexMap = deltaTableDTO.getIndexes();
		Set<Index> targetIndexSet = targetTable.getIndexes();
		Set<IndexViolationResult> indexViolationResultSet = new TreeSet<IndexViolationResult>();
		// A null return keeps the indexes already on the result.
		if (deltaIndexMap == null || deltaIndexMap.isEmpty()) {
			return null;
		}
		if (targetIndexSet == null || targetIndexSet.isEmpty()) {
			for (Entry<String, IndexDTO> deltaEntry : deltaIndexMap.entrySet()) {
				DataModelStatus status = deltaEntry.getValue().getStatus();
				IndexViolationResult indexViolationResult = null;
				if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
					indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
				} else if (status == DataModelStatus.DELETED) {
					indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.MINOR);
				} else if (status == DataModelStatus.ADDED) {
					if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaEntry.getValue().getColumns())) {
						indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else {
						indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.NONE);
					}
				}
				if (indexViolationResult != null) {
					indexViolationResultSet.add(indexViolationResult);
				}
			}
		} else {
			for (Entry<String, IndexDTO> deltaEntry : deltaIndexMap.entrySet()) {
				DataModelStatus status = deltaEntry.getValue().getStatus();
				IndexViolationResult indexViolationResult = null;
				// An index the target has may be changed without violation only when every indexed
				// column exists in the target or is added by the delta.
				if (targetTable.findIndexBy(deltaEntry.getKey()) != null) {
					if (status == DataModelStatus.ADDED) {
						indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
						if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaEntry.getValue().getColumns())) {
							indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
						} else {
							indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.NONE);
						}
					} else {
						indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.NONE);
					}
				} else {
					// An index missing from the target yields MAJOR when changed, MINOR when
					// dropped, and for ADDED a grade decided by its columns.
					if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {
						indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
					} else if (status == DataModelStatus.DELETED) {
						indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.MINOR);
					} else if (status == DataModelStatus.ADDED) {
						if (hasMajorViolation(deltaTableDTO.getColumns(), targetTable, deltaEntry.getValue().getColumns())) {
							indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.MAJOR);
						} else {
							indexViolationResult = new IndexViolationResult(deltaEntry.getKey(), ViolationType.NONE);
						}
					}
				}
				if (indexViolationResult != null) {
					indexViolationResultSet.add(indexViolationResult);
				}
			}
		}
		return indexViolationResultSet;
	}

	// A column missing from the target is a major violation unless the delta adds it.
	private boolean hasMajorViolation(Map<String, ColumnDTO> deltaColumns, Table targetTable, List<String> colsToCheck) {
		// First collects the names the target lacks, then returns true at the first missing name
		// that the delta either does not mention or mentions with a status other than ADDED. For
		// columns A and B with the target holding only A: B ADDED in the delta gives false, B
		// DELETED gives true, and B absent from the delta gives true. An empty list gives false,
		// and the delta column map is read only when some name is missing.
		List<String> missingColumns = new ArrayList<String>();
		for (String column : colsToCheck) {
			Column targetColumn = targetTable.findColumnBy(column);
			if (targetColumn == null) {
				missingColumns.add(column);
			}
		}
		// The list order decides only which name triggers the early return, not the outcome.
		for (String column : missingColumns) {
			ColumnDTO deltaColumn = deltaColumns.get(column);
			if (deltaColumn != null) {
				if (deltaColumn.getStatus() != DataModelStatus.ADDED) {
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}

}
