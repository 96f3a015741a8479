/*
 * Kinds of database objects, each carrying a display text that toString returns instead of the
 * constant name.
 */
package com.ec.upgrade.schema.dto;

public enum DbObjectType {
   TABLE("TABLE"),
   USER_DECLARED("USER DECLARED TYPE"),
   UNDEFINED("UNDEFINED"),
   VIEW("VIEW"),
   PACKAGE("PACKAGE"),
   TRIGGER("TRIGGER");
	
	private final String text;
	private DbObjectType(final String text) {
		this.text = text;
	}
	public String toString() {
		return text;
	}
}
