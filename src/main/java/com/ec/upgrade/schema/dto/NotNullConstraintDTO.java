/*
 * Holds a not-null constraint with its search condition. The full constructor sets the type to
 * NOTNULL but, unlike the check and key constraints, adds no columns, so the inherited list stays
 * empty unless filled through getActualColumns or setColumns.
 */
package com.ec.upgrade.schema.dto;

import com.ec.upgrade.schema.model.ConstraintType;

public class NotNullConstraintDTO extends CompositeKeyConstraintDTO {
	
	private String searchCondition = DTOConstants.STRINGNOVALUE;
	public NotNullConstraintDTO() {
		super();
	}
	public NotNullConstraintDTO(final String name, final String searchCondition) {
		super(name);
		this.searchCondition = searchCondition;
		this.setType(ConstraintType.NOTNULL);
	}
		
	public String getSearchCondition() {
		return this.searchCondition;
	}
	public void setSearchCondition(final String searchCondition) {
		this.searchCondition = searchCondition;
	}
	public String toString() {
		return String.format("Not Null Constraint [Search Condition=%s, Columns=%s, Name=%s, Type=%s]",
				this.searchCondition, this.getColumns(), this.getName(), this.getType());
	}
}
