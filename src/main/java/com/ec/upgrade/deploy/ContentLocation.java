package com.ec.upgrade.deploy;

/**
 * Delta can be retrieved from any of these locations.
 */
public enum ContentLocation {
	/**
	 * Declaration order fixes ordinal values; reordering changes ordinal and compareTo results.
	 */
	SOURCE, TARGET
}
