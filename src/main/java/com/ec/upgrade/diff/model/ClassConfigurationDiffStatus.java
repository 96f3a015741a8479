/*
 * The states a class diff can take, with UNDEFINED as the default.
 */
package com.ec.upgrade.diff.model;

public enum ClassConfigurationDiffStatus {

	UNDEFINED,
	ADDED,
	DELETED,
	MODIFIED;
	
}
