/*
 * Marks how a configuration item changed: not yet set, added, deleted or modified.
 */
package com.ec.upgrade.ecconfig.model;

public enum ConfigurationItemStatus {
		
	UNDEFINED,
	ADDED,
	DELETED,
	MODIFIED;
	
}
