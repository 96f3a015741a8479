/*
 * Extends a configuration item with child items grouped by related table name, plus an optional
 * source file name. Lists are stored exactly as handed in. The single-item addRelated creates a
 * list on first use and appends to it after that. equals and hashCode add the related map to the
 * inherited key and property comparison; fileName plays no part in either.
 */
package com.ec.upgrade.ecconfig.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ConfigurationItemGroup extends ConfigurationItem {

	/**
	 * Maps a related table name to its child items in sorted table order. A table may map to an
	 * empty list, and it still counts as present for hasRelated.
	 */
	private SortedMap<String, List<ConfigurationItem>> related = new TreeMap<String, List<ConfigurationItem>>();
	private String fileName = null;

	/**
	 * Returns a new map, but the lists inside it are the stored ones, so adding to a returned list
	 * changes this group.
	 */
	public SortedMap<String, List<ConfigurationItem>> getRelated() {
		SortedMap<String, List<ConfigurationItem>> result = new TreeMap<String, List<ConfigurationItem>>();
		if (related == null || related.isEmpty()) {
			return result;
		}
		for (Map.Entry<String, List<ConfigurationItem>> item : related.entrySet()) {
			result.put(item.getKey(), item.getValue());
		}
		return result;
	}

	public List<ConfigurationItem> getRelatedByTableName(final String relatedTableName) {
		return (related != null) ? related.get(relatedTableName) : null;
	}

	public void setRelated(SortedMap<String, List<ConfigurationItem>> related) {
		this.related.clear();
		if (related == null || related.isEmpty()) {
			return;
		}
		for (Map.Entry<String, List<ConfigurationItem>> item : related.entrySet()) {
			addRelated(item.getKey(), item.getValue());
		}
	}

	/**
	 * A null list is stored as an empty list, so later lookups by that table never see null. An
	 * existing entry for the table is replaced, not merged.
	 */
	public void addRelated(final String relatedTableName, List<ConfigurationItem> related) {
		if (related == null) {
			this.related.put(relatedTableName, new ArrayList<ConfigurationItem>());
		} else {
			this.related.put(relatedTableName, related);
		}
	}

	public void removeRelated(final String relatedGroupKey) {
		if (related != null) {
			related.remove(relatedGroupKey);
		}
	}

	/**
	 * Appends to the list for the table and creates the list on first use, so two calls for the
	 * same table yield one list of two items.
	 */
	public void addRelated(final String relatedTableName, ConfigurationItem related) {
		List<ConfigurationItem> existing = this.related.get(relatedTableName);
		if (existing == null) {
			existing = new ArrayList<ConfigurationItem>();
			this.related.put(relatedTableName, existing);
		}
		existing.add(related);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		if (related != null) {
			int relatedresult = 1;
			for (Map.Entry<String, List<ConfigurationItem>> r : related.entrySet()) {
				for (ConfigurationItem item : r.getValue()) {
					relatedresult += item.hashCode();
				}
			}
			result = 31 * result + relatedresult;
		}
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof ConfigurationItemGroup)) {
			return false;
		}
		final ConfigurationItemGroup other = (ConfigurationItemGroup) obj;
		return areEqual(other);
	}

	private boolean areEqual(final ConfigurationItemGroup other) {
		if (related == null) {
			if (other.related != null) {
				return false;
			}
		} else if (!related.equals(other.related)) {

			return false;
		}
		return true;
	}

	public boolean hasRelated() {
		if (related != null && !related.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * addRelated never stores null, so any table present is reported true even when its list is
	 * empty.
	 */
	public boolean hasRelated(final String tableName) {
		if (hasRelated()) {
			if (related.containsKey(tableName) && related.get(tableName) != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
