/*
 * Models a check constraint as a single-column composite key constraint plus a search condition
 * text. Instances come only from buildConstraint, which checks the table and column before the
 * private constructor runs and then adds the column. Equality and hashing extend the parent's with
 * a case-insensitive comparison of the search condition.
 */
package com.ec.upgrade.schema.model;

import org.apache.commons.lang3.StringUtils;

/**
 * This represents check constraint information.<br>
 */
public final class CheckConstraint extends CompositeKeyConstraint {

	private static final long serialVersionUID = -1010353747686419338L;

	/**
	 * May stay null, and equals and hashCode both handle null.
	 */
	private String searchCondition = null;

	private CheckConstraint(String name, Table table, String searchCondition) {
		super(name, table);
		this.searchCondition = searchCondition;
		// Runs after the parent constructor has set the type to UNKNOWN, so CHECK is what remains.
		setType(ConstraintType.CHECK);
	}

	/**
	 * 
	 * @param name
	 *            Constraint name
	 * @param table
	 *            Check constraint Table
	 * @param column
	 *            Column detail
	 * @param searchCondition
	 *            Search condition details
	 * @return <code>CheckConstraint</code> object if valid information is
	 *         available
	 * @throws IllegalArgumentException
	 */
	public static CheckConstraint buildConstraint(String name, Table table,
			String column, String searchCondition) {
		// Name and search condition are not checked here and may be null or blank.
		if (table == null) {
			throw new IllegalArgumentException("Provide table");
		} else if (StringUtils.isBlank(column)) {
			throw new IllegalArgumentException(
					"Provide column information for check constraint");
		} else if (StringUtils.isBlank(column)) {
			throw new IllegalArgumentException("Provide column");
		}
		CheckConstraint cnst = new CheckConstraint(name, table,
				searchCondition);
		// addColumn skips a name already present, ignoring case; the list is still empty at this
		// point, so the column is always added.
		cnst.addColumn(column);
		return cnst;

	}

	public String getSearchCondition() {
		return searchCondition;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Upper-casing puts conditions that are equal ignoring case into one bucket, e.g. "x > 0"
		// and "X > 0" hash the same.
		result = prime
				* result
				+ ((searchCondition == null) ? 0 : StringUtils.upperCase(
						searchCondition).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!super.equals(obj)) {
			return false;
		} else if (!(obj instanceof CheckConstraint)) {
			return false;
		}
		CheckConstraint other = (CheckConstraint) obj;
		return StringUtils.equalsIgnoreCase(searchCondition,
				other.searchCondition);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String
				.format("Check Constraint [Search Condition=%s, Columns=%s, Name=%s, Type=%s, Table=%s]",
						searchCondition, getColumns(), getName(), getType(),
						getTable());
	}

}
