/*
 * Unique key constraint whose full constructor sets the type to UNIQUEKEY and appends the given
 * columns, in order, to the inherited list; toString prints a copy of that list.
 */
package com.ec.upgrade.schema.dto;

import com.ec.upgrade.schema.model.ConstraintType;

import java.util.List;

public class UniqueKeyConstraintDTO extends CompositeKeyConstraintDTO {

	public UniqueKeyConstraintDTO() {
		super();
	}
	public UniqueKeyConstraintDTO(final String name, final List<String> cols) {
		super(name);
		this.setType(ConstraintType.UNIQUEKEY);
		this.getActualColumns().addAll(cols);
	}
	
	public String toString() {
		return String.format("Unique Key Constraint [Columns=%s, Name=%s, Type=%s]", this.getColumns(), this.getName(), 
				this.getType());
	}
}
