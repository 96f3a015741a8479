package com.ec.upgrade.schema.model;

/**
 * Specifies the kind of column constraint available for particular column.
 */
public enum ConstraintType {

	/**
	 * UNKNOWN is the base default before a subclass sets its own type.
	 */
	CHECK, NOTNULL, PRIMARYKEY, FOREIGNKEY, UNIQUEKEY, UNKNOWN;

}
