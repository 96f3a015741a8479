/*
 * Models a foreign key: the constrained table, the name of the referenced table, a map from each
 * column in the constrained table to its column in the referenced table, and the update and delete
 * actions. buildConstraint validates the table, the map and the referenced table name before the
 * private constructor runs, then copies the map in, and addColumn can extend it later. Equality
 * builds on the parent's check and adds the referenced table name ignoring case, the column map
 * and both actions. hashCode folds in the same parts, so equal objects hash alike.
 */
package com.ec.upgrade.schema.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This is foreign key constraint information of the reference (<code>table
 * field</code>) to another table
 */
public final class ForeignKeyConstraint extends Constraint {

	private static final long serialVersionUID = -5808465141354045402L;

	/**
	 * Both actions default to RESTRICT, but the constructor overwrites them with whatever
	 * buildConstraint receives, null included.
	 */
	private ForeignKeyAction updateAction = ForeignKeyAction.RESTRICT;
	private ForeignKeyAction deleteAction = ForeignKeyAction.RESTRICT;
	/**
	 * Keys are columns of this constraint's table and values are the matching columns in the
	 * referenced table. A HashMap keeps one entry per key, so a repeated key replaces the earlier
	 * pair.
	 */
	private Map<String, String> columns = new HashMap<String, String>();
	private String primaryTable = null;

	private ForeignKeyConstraint(String name, Table table,
			String primaryTable, ForeignKeyAction updateAction,
			ForeignKeyAction deleteAction) {
		setName(name);
		setTable(table);
		this.primaryTable = primaryTable;
		this.updateAction = updateAction;
		this.deleteAction = deleteAction;
		setType(ConstraintType.FOREIGNKEY);
	}

	/**
	 * 
	 * @param name
	 *            Constraint name
	 * @param table
	 *            Foreign key constraint Table
	 * @param primaryTable
	 *            Primary key table information
	 * @param columns
	 *            List of column detail
	 * @param updateAction
	 *            Update action
	 * @param deleteAction
	 *            Delete action
	 * @return <code>ForeignKeyConstraint</code> object if valid information is
	 *         available
	 * @throws IllegalArgumentException
	 */
	public static ForeignKeyConstraint buildConstraint(String name, Table table,
			String primaryTable, Map<String, String> columns,
			ForeignKeyAction updateAction, ForeignKeyAction deleteAction) {
		validateTableNColumns(table, columns);
		if (StringUtils.isBlank(primaryTable)) {
			throw new IllegalArgumentException("Provide primary table name");
		}
		ForeignKeyConstraint cnst = new ForeignKeyConstraint(name, table,
				primaryTable, updateAction, deleteAction);
		cnst.columns.putAll(columns);
		return cnst;
	}

	/**
	 * Rejects a null table, a null or empty map, or any entry whose key or value is null, empty or
	 * whitespace.
	 */
	private static void validateTableNColumns(Table table,
			Map<String, String> columns) {
		if (table == null) {
			throw new IllegalArgumentException("Provide table");
		}
		if (columns == null || columns.isEmpty()) {
			throw new IllegalArgumentException(
					"Provide columns in table which are part of key");
		}
		for (Map.Entry<String, String> entry : columns.entrySet()) {
			if (StringUtils.isBlank(entry.getKey())
					|| StringUtils.isBlank(entry.getValue())) {
				throw new IllegalArgumentException(
						"Provide valid column details");
			}
		}
	}

	public ForeignKeyAction getUpdateAction() {
		return updateAction;
	}

	public ForeignKeyAction getDeleteAction() {
		return deleteAction;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		if (columns != null) {
			List<String> values = new ArrayList<String>();
			values.addAll(columns.values());
			// Values and keys are each sorted and hashed separately, so the result does not depend
			// on HashMap iteration order, e.g. {A->X, B->Y} gives sorted values [X, Y] and sorted
			// keys [A, B].
			Collections.sort(values);
			result = prime * result + values.hashCode();
			values.clear();
			values.addAll(columns.keySet());
			Collections.sort(values);
			result = prime * result + values.hashCode();
		}
		// Upper-casing matches the case-insensitive comparison of the referenced table name in
		// areColumnsEqual.
		result = prime
				* result
				+ (primaryTable == null ? 0 : StringUtils.upperCase(
						primaryTable).hashCode());
		result = prime * result + deleteAction.hashCode();
		result = prime * result + updateAction.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!super.equals(obj)) {
			return false;
		} else if (!(obj instanceof ForeignKeyConstraint)) {
			return false;
		}
		ForeignKeyConstraint other = (ForeignKeyConstraint) obj;
		return areColumnsEqual(other) && updateAction == other.updateAction
				&& deleteAction == other.deleteAction;
	}

	/**
	 * Besides the columns, this also compares the referenced table name ignoring case. The two
	 * sorted-list hash checks reject most unequal maps early, and only when both match does the
	 * exact, case-sensitive map comparison decide.
	 */
	private boolean areColumnsEqual(ForeignKeyConstraint other) {
		if (other == null) {
			return false;
		} else if (!StringUtils.equalsIgnoreCase(other.getPrimaryTable(),
				getPrimaryTable())) {
			return false;
		} else if (columns == null) {
			if (other.columns != null) {
				return false;
			}
		} else if (other.columns == null) {
			return false;
		} else {
			List<String> currentValues = new ArrayList<String>();
			currentValues.addAll(columns.values());
			Collections.sort(currentValues);
			List<String> otherValues = new ArrayList<String>();
			otherValues.addAll(other.columns.values());
			Collections.sort(otherValues);
			if (currentValues.hashCode() != otherValues.hashCode()) {
				return false;
			}
			currentValues.clear();
			otherValues.clear();
			currentValues.addAll(columns.keySet());
			otherValues.addAll(other.columns.keySet());
			Collections.sort(currentValues);
			Collections.sort(otherValues);
			if (currentValues.hashCode() != otherValues.hashCode()) {
				return false;
			}
			if (!columns.equals(other.columns)) {
				return false;
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String
				.format("Foreign Key Constraint [Update Action=%s, Delete Action=%s, Columns=%s, Name=%s, Type=%s, Table=%s]",
						updateAction, deleteAction, columns, getName(),
						getType(), getTable());
	}

	/**
	 * Returns a new map, so callers cannot change this constraint's column pairs.
	 */
	public Map<String, String> getColumns() {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : columns.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	public void addColumn(String fkTableColumn, String pkTableColumn) {
		columns.put(fkTableColumn, pkTableColumn);
	}

	/**
	 * True when the referenced table name equals this constraint's own table name ignoring case.
	 * It assumes the table is set, which buildConstraint guarantees.
	 */
	public boolean isSelfReferencing() {
		return StringUtils.equalsIgnoreCase(primaryTable, this.getTable()
				.getName());
	}

	public String getPrimaryTable() {
		return primaryTable;
	}

}
