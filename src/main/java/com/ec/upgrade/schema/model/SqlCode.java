/*
 * Mutable holder for an object name and its source text.
 */
package com.ec.upgrade.schema.model;

/**
 * Source text of one named database object (declared type, package, view or trigger).
 */
public class SqlCode {

	private String name;
	private StringBuilder code = new StringBuilder();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the live builder, not a copy: callers build the text by appending to it.
	 */
	public StringBuilder getCode() {
		return code;
	}
}
