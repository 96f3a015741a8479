/*
 * A leaf node for one related setting of a group; its key can be checked and collected by
 * SummaryMain like a group key.
 */
package com.ec.upgrade.batch.model;

/**
 * Tree node of one related setting of a configuration group, keyed by its key in the group.
 */
public class CMTConfigRelatedTreeModel {
	private final String key;

	public CMTConfigRelatedTreeModel(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
