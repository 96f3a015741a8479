/*
 * Pairs a column name with its violation type. The constructor validates both, and results sort by
 * column name.
 */
package com.ec.upgrade.deploy.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Class represents a column and its violation type
 * 
 * 
 */
public class ColumnViolationResult implements Comparable<ColumnViolationResult> {
	
	private String columnName;
	private ViolationType violationType = ViolationType.NONE;
	
	/**
	 * A blank name or null type throws IllegalArgumentException.
	 */
	public ColumnViolationResult(String columnName, ViolationType violationType) {
		
		if (StringUtils.isBlank(columnName)) {
			throw new IllegalArgumentException("Provide column name");
		}

		if (violationType == null) {
			throw new IllegalArgumentException("Provide violation type");
		}
		
		this.columnName = columnName;
		this.violationType = violationType;
	}
	
	public String getColumnName() {
		return columnName;
	}

	/**
	 * No blank check is applied here, unlike in the constructor.
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public ViolationType getViolationType() {
		return violationType;
	}

	public boolean hasViolation() {

		// MAJOR, MINOR and WARN are violations; NONE and any other type are not.
		if (violationType == ViolationType.MAJOR || violationType == ViolationType.MINOR
				|| violationType == ViolationType.WARN) {
			return true;
		}
		return false;

	}

	@Override
	public String toString() {
		return String.format("Column [Name=%s, ViolationType =%s]", columnName, violationType);
	}

	@Override
	public int compareTo(final ColumnViolationResult o) {
		// Case-sensitive String order on the column name, so "ID" sorts before "id".
		return this.columnName.compareTo(o.columnName);
	}
}
