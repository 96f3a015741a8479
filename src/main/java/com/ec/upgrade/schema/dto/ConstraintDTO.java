/*
 * Mutable base bean for constraint data; subclasses inherit name, type and status with their
 * defaults, and the setters check nothing.
 */
package com.ec.upgrade.schema.dto;

import com.ec.upgrade.schema.model.ConstraintType;
import com.ec.upgrade.schema.model.DataModelStatus;

/**
 * Base of the constraint DTOs. Name starts as null, type as UNKNOWN and status as UNDEFINED.
 */
public class ConstraintDTO {

	/**
	 * Starts from DTOConstants.STRINGNOVALUE, so a name never set reads as that marker.
	 */
	private String name = DTOConstants.STRINGNOVALUE;
	private ConstraintType type = ConstraintType.UNKNOWN;
	private DataModelStatus status = DataModelStatus.UNDEFINED;

	public ConstraintDTO() {
		super();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ConstraintType getType() {
		return this.type;
	}

	public void setType(ConstraintType type) {
		this.type = type;
	}

	public DataModelStatus getStatus() {
		return this.status;
	}

	public void setStatus(DataModelStatus status) {
		this.status = status;
	}
}
