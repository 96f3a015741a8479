/*
 * A configuration setting that also owns related table settings, kept by table name in sorted
 * order. Lookups against that map return null or false when it is null or empty.
 */
package com.ec.upgrade.ecconfig.model;

import java.util.SortedMap;
import java.util.TreeMap;

public class ConfigurationSettingGroup extends ConfigurationSetting {

	private SortedMap<String, ConfigurationSettingRelated> related;

	public ConfigurationSettingGroup() {
		related = new TreeMap<String, ConfigurationSettingRelated>();
	}

	public SortedMap<String, ConfigurationSettingRelated> getRelated() {
		return related;
	}

	public void setRelated(SortedMap<String, ConfigurationSettingRelated> related) {
		this.related = related;
	}

	/**
	 * The parameter is a related table name; a name that is not there returns null.
	 */
	public ConfigurationSetting findRelatedByKey(final String tableName) {
		if (related != null && !related.isEmpty()) {
			return related.get(tableName);
		}
		return null;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public boolean hasRelated() {
		if (related != null && !related.isEmpty()) {
			return true;
		}
		return false;
	}

	public boolean hasRelated(final String relatedTableName) {
		if ((related != null && !related.isEmpty())) {
			if (related.containsKey(relatedTableName)) {
				return true;
			}
		}
		return false;
	}

}
