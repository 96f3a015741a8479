/*
 * Generic database object record holding a name, a data-model status and a DbObjectType; status
 * and type start at UNDEFINED and the name starts null.
 */
package com.ec.upgrade.schema.dto;

import com.ec.upgrade.schema.model.DataModelStatus;

public class DbObjectDTO  {

	private String name = DTOConstants.STRINGNOVALUE;
	private DataModelStatus status = DataModelStatus.UNDEFINED;
	private DbObjectType type = DbObjectType.UNDEFINED;
	
	public DbObjectDTO() {
		this.name = null;
	}
	
	/**
	 * Prints only the name, not the status or the type.
	 */
	public String toString() {
		return String.format("DbModel [DbModel Name=%s]", 
				this.name);
	}
	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public DataModelStatus getStatus() {
		return this.status;
	}
	public void setStatus(DataModelStatus status) {
		this.status = status;
	}

	
	public DbObjectType getType() {
		return type;
	}

	public void setType(DbObjectType type) {
		this.type = type;
	}

}
