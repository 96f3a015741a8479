/*
 * A tree node for one configuration bundle, built by ConfigurationModel, holding the group nodes
 * of the bundle in their map order.
 */
package com.ec.upgrade.batch.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node of one configuration bundle; its children are the nodes of the bundle's groups.
 */
public class CMTConfigBundleTreeModel {
	private final String key;
	/**
	 * The list is created with the node and returned as is, so callers add children straight to
	 * it.
	 */
	private final List<Object> groups = new ArrayList<>();

	public CMTConfigBundleTreeModel(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public List<Object> getGroups() {
		return groups;
	}
}
