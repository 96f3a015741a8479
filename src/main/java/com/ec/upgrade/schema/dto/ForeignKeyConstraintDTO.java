/*
 * Holds a foreign key constraint: update and delete actions, the referenced primary table and a
 * map of column-name pairs, on top of the name and type from ConstraintDTO. The full constructor
 * sets the type to FOREIGNKEY, while the no-argument one leaves both actions at UNKNOWN.
 * getColumns returns a copy, so pairs change only by replacing the whole map through setColumns.
 */
package com.ec.upgrade.schema.dto;

import com.ec.upgrade.schema.model.ConstraintType;
import com.ec.upgrade.schema.model.ForeignKeyAction;

import java.util.HashMap;
import java.util.Map;

public class ForeignKeyConstraintDTO extends ConstraintDTO {

	private ForeignKeyAction updateAction = ForeignKeyAction.UNKNOWN;
	private ForeignKeyAction deleteAction = ForeignKeyAction.UNKNOWN;
	private String primaryTable = DTOConstants.STRINGNOVALUE;

	/**
	 * A HashMap, so the order of the pairs is not defined; getColumns copies it into another
	 * HashMap with the same property.
	 */
	private Map<String, String> columns = new HashMap<String, String>();
	

	public ForeignKeyConstraintDTO() {
		super();
	}

	public ForeignKeyConstraintDTO(final String name, final ForeignKeyAction updateAction, 
			final ForeignKeyAction deleteAction, final String primaryTable) {
		super();
		this.setName(name);
		this.updateAction = updateAction;
		this.deleteAction = deleteAction;
		this.primaryTable = primaryTable;
		this.setType(ConstraintType.FOREIGNKEY);
 	}
	
	public ForeignKeyAction getUpdateAction() {
		return this.updateAction;
	}
	public ForeignKeyAction getDeleteAction() {
		return this.deleteAction;
	}
	// Returns a copy of the column mapping.
	public Map<String, String> getColumns() {
		final Map<String, String> cols = new HashMap<String, String>();
		for (final Map.Entry<String, String> col : this.columns.entrySet()) {
			cols.put(col.getKey(), col.getValue());
		}
		return cols;
	}	

	public void setUpdateAction(ForeignKeyAction updateAction) {
		this.updateAction = updateAction;
	}

	public void setDeleteAction(ForeignKeyAction deleteAction) {
		this.deleteAction = deleteAction;
	}

	/**
	 * Stores the caller's map itself, so later changes the caller makes to it show up here, and a
	 * null map makes getColumns throw NullPointerException.
	 */
	public void setColumns(Map<String, String> columns) {
		this.columns = columns;
	}

	public String getPrimaryTable() {
		return this.primaryTable;
	}
	public void setPrimaryTable(final String primaryTable) {
		this.primaryTable = primaryTable;
	}
	
	public String toString() {
		return String.format("Foreign Key Constraint [Update Action=%s, Delete Action=%s, Columns=%s, Name=%s, Type=%s, primaryTable=%s]",
				this.updateAction, this.deleteAction, this.columns, this.getName(), 
				this.getType(), this.primaryTable);
	}
}
