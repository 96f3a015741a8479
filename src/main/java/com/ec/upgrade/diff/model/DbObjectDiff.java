/*
 * Mutable record of one difference found by a compare; the setters store values unchecked, and
 * toString gives a single-line form for logs.
 */
package com.ec.upgrade.diff.model;

import com.ec.upgrade.schema.dto.DbObjectType;
import com.ec.upgrade.schema.model.DataModelStatus;

/**
 * One database object (table, declared type, view, package or trigger) that differs between
 * source and target. Name starts as ""; status and type start as UNDEFINED.
 */
public class DbObjectDiff {

	private String name = "";
	private DataModelStatus status = DataModelStatus.UNDEFINED;
	private DbObjectType type = DbObjectType.UNDEFINED;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataModelStatus getStatus() {
		return status;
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

	@Override
	public String toString() {
		// String.format writes a null field as the text null, so this still works after a setter
		// was given null.
		return String.format("DbObjectDiff [name=%s, type=%s, status=%s]", name, type, status);
	}
}
