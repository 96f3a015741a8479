/*
 * A tree node for one configuration group; ConfigurationModel fills its related list and
 * SummaryMain reads its key when it is checked.
 */
package com.ec.upgrade.batch.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node of one configuration group, keyed by the group's key in its bundle; its children
 * are the nodes of the group's related settings.
 */
public class CMTConfigGroupTreeModel {
	private final String key;
	/**
	 * The list is filled by the caller through getRelated, because the node has no setter.
	 */
	private final List<Object> related = new ArrayList<>();

	public CMTConfigGroupTreeModel(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public List<Object> getRelated() {
		return related;
	}
}
