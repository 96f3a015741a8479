/*
 * The states a setting diff can take, with UNDEFINED as the default.
 */
package com.ec.upgrade.diff.model;

public enum ConfigurationSettingDiffStatus {

	UNDEFINED,
	ADDED,
	DELETED,
	MODIFIED;
	
}
