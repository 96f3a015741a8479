package com.ec.upgrade.schema.model;

/**
 * These specify foreign key constraint action<br>
 */
public enum ForeignKeyAction {

	/**
	 * Used for both the update and the delete action of ForeignKeyConstraint.
	 */
	NOACTION, CASCADE, SETNULL, SETDEFAULT, RESTRICT, INITIALLYDEFFERED, INITIALLYIMMEDIATE, UNKNOWN, NOTDEFERRABLE;

}
