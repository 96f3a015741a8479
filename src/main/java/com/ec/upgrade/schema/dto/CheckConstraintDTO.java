/*
 * Holds a check constraint: its search condition plus a name, type and column list inherited
 * through CompositeKeyConstraintDTO. The full constructor sets the type to CHECK.
 */
package com.ec.upgrade.schema.dto;

import com.ec.upgrade.schema.model.ConstraintType;

import java.util.List;

public class CheckConstraintDTO extends CompositeKeyConstraintDTO {

	private String searchCondition = DTOConstants.STRINGNOVALUE;
	public CheckConstraintDTO() {
		super();
	}
	/**
	 * Appends cols to the inherited list in place, so a null cols throws NullPointerException.
	 */
	public CheckConstraintDTO(final String name, final String searchCondition, final List<String> cols) {
		super(name);
		this.searchCondition = searchCondition;
		this.setType(ConstraintType.CHECK);
		this.getActualColumns().addAll(cols);
	}
	
	public String getSearchCondition() {
		return this.searchCondition;
	}
	public void setSearchCondition(String searchCondition) {
		this.searchCondition = searchCondition;
	}
	public String toString() {
		return String.format("Check Constraint [Search Condition=%s, Columns=%s, Name=%s, Type=%s]",
				this.searchCondition, this.getColumns(), this.getName(), this.getType());
	}
}
