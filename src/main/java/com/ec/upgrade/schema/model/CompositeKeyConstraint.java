/*
 * Abstract base for constraints defined over a list of column names. Subclass constructors pass
 * the name and table up, and columns are added one by one through addColumn, which drops
 * duplicates that differ only in case. Lookups ignore case and getColumns hands out a fresh copy.
 * equals and hashCode add the column set, compared in sorted order, so the order in which columns
 * were added does not matter.
 */
package com.ec.upgrade.schema.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This entity is also part of the composite key .<br>
 */
public abstract class CompositeKeyConstraint extends Constraint {

	private static final long serialVersionUID = 2028107674623497926L;

	private List<String> columns = new ArrayList<String>();

	/**
	 * Initiates object with mandatory constraint fields
	 * 
	 * @param name
	 *            Constraint name
	 * @param table
	 *            Constraint table
	 */
	protected CompositeKeyConstraint(String name, Table table) {
		setName(name);
		setTable(table);
		// Starts as UNKNOWN, and subclasses set their own type after calling this constructor.
		setType(ConstraintType.UNKNOWN);
	}

	/**
	 * Returns the stored spelling of the first column that matches name ignoring case, or null
	 * when none does.
	 */
	public String findColumnBy(String name) {
		String probed = null;
		for (String column : columns) {
			if (StringUtils.equalsIgnoreCase(column, name)) {
				probed = column;
				break;
			}
		}
		return probed;
	}

	public boolean hasColumn(String name) {
		boolean hasColumn = false;
		for (String column : columns) {
			if (StringUtils.equalsIgnoreCase(column, name)) {
				hasColumn = true;
				break;
			}
		}
		return hasColumn;
	}

	/**
	 * Copies into a new list, so callers who change the result leave this constraint's columns
	 * untouched.
	 */
	public List<String> getColumns() {
		List<String> result = new ArrayList<String>();
		for (String column : columns) {
			result.add(column);
		}
		return result;
	}

	public void addColumn(String column) {
		if (!hasColumn(column)) {
			columns.add(column);
		}
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		if (columns != null) {
			List<String> values = new ArrayList<String>();
			values.addAll(columns);
			// Sorting makes the hash independent of order, matching areColumnsEqual, e.g. [B, A]
			// and [A, B] hash alike. The sort is case-sensitive, unlike hasColumn.
			Collections.sort(values);
			result = 31 * result + values.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!super.equals(obj)) {
			return false;
		} else if (!(obj instanceof CompositeKeyConstraint)) {
			return false;
		}
		CompositeKeyConstraint other = (CompositeKeyConstraint) obj;
		return areColumnsEqual(other);
	}

	private boolean areColumnsEqual(CompositeKeyConstraint other) {
		if (other == null) {
			return false;
		} else if (columns == null) {
			if (other.columns != null) {
				return false;
			}
			return true;
		} else if (other.columns == null) {
			return false;
		} else {
			List<String> currentValues = new ArrayList<String>();
			currentValues.addAll(columns);
			Collections.sort(currentValues);
			List<String> otherValues = new ArrayList<String>();
			otherValues.addAll(other.columns);
			Collections.sort(otherValues);
			if (currentValues.equals(otherValues)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws when the table is null or the list is null or empty, but does not look at the column
	 * names themselves.
	 */
	public static void validateTableNColumns(Table table, List<String> columns) {
		if (table == null) {
			throw new IllegalArgumentException("Provide table");
		}
		if (columns == null || columns.isEmpty()) {
			throw new IllegalArgumentException(
					"Provide columns in table which are part of key");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format(
				"Composite Key Constraint [Columns=%s, Name=%s, Type=%s, Table=%s]", columns, getName(), getType(), getTable());
	}

}
