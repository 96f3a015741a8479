/*
 * A foreign key constraint violation result that also records the referenced primary table. The
 * constructor throws IllegalArgumentException for a blank name, a blank primary table or a null
 * violation type, and only then stores them through the setters.
 */
package com.ec.upgrade.deploy.model;

import org.apache.commons.lang3.StringUtils;

public class ForeignKeyConstraintViolationResult extends ConstraintViolationResult {

	private String primaryTable;
	
	public ForeignKeyConstraintViolationResult(String name, String primaryTable, ViolationType violationType) {
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("Provide foreign key constraint name");
		}
		if (StringUtils.isBlank(primaryTable)) {
			throw new IllegalArgumentException("Provide foreign key constraint primary table name");
		}
		if (violationType == null) {
			throw new IllegalArgumentException("Provide ViolationType on foreign key constraint");
		}
		setName(name);
		setPrimaryTable(primaryTable);
		setViolationType(violationType);
	}

	/**
	 * @return the primaryTable
	 */
	public String getPrimaryTable() {
		return primaryTable;
	}

	/**
	 * @param primaryTable the primaryTable to set
	 */
	public void setPrimaryTable(String primaryTable) {
		// Unlike the constructor, this setter accepts blank or null values.
		this.primaryTable = primaryTable;
	}
	
	@Override
	public String toString() {
		return String.format(
				"Foreign Key Constraint [Name=%s, Violation Type=%s, primaryTable=%s]", getName(), getViolationType(), primaryTable);
	}
	
}
