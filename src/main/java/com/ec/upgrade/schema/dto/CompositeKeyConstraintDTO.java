/*
 * Base for constraints defined over an ordered list of column names, adding that list to the name
 * and type held by ConstraintDTO. getColumns hands out a snapshot, while getActualColumns exposes
 * the live list that subclass constructors fill.
 */
package com.ec.upgrade.schema.dto;

import com.ec.upgrade.schema.model.ConstraintType;

import java.util.ArrayList;
import java.util.List;

public class CompositeKeyConstraintDTO extends ConstraintDTO {

	private List<String> columns = new ArrayList<String>();
	
	public CompositeKeyConstraintDTO() {
		super();
	}

	public CompositeKeyConstraintDTO(final String name) {
		super();
		this.setName(name);
		// The check, not-null, primary key and unique key subclasses overwrite this UNKNOWN type
		// right after calling super(name).
		this.setType(ConstraintType.UNKNOWN);
	}
	
	// Returns a copy of the column list.
	public List<String> getColumns() {
		List<String> cols = new ArrayList<String>();
		for (final String col : this.columns) {
			cols.add(col);
		}
		return cols;
	}
	
	// Returns the backing column list itself.
	public List<String> getActualColumns() {
		return this.columns;
	}
	
	public void setColumns(List<String> columns) {
		this.columns = columns;
	}
	
	public String toString() {
		return String.format("Composite Key Constraint [Columns=%s, Name=%s, Type=%s]", this.columns, this.getName(), 
				this.getType());
	}
	
}
