/*
 * Holds configuration setting groups by group key and resolves a table key to a group or to one of
 * that group's related settings. Lookups first try the key as a group key. They then scan the
 * groups in sorted key order and ask each one for a related setting of that name. When several
 * groups share a related table, the first group in that order wins.
 */
package com.ec.upgrade.ecconfig.model;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationSettingBundle {

	private String displayText;
	private SortedMap<String, ConfigurationSettingGroup> groups;

	public ConfigurationSettingBundle() {
		groups = new TreeMap<String, ConfigurationSettingGroup>();
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public SortedMap<String, ConfigurationSettingGroup> getGroups() {
		return groups;
	}

	public void setGroups(
			SortedMap<String, ConfigurationSettingGroup> groups) {
		this.groups = groups;
	}

	/**
	 * Returns the group itself when the key names a group, otherwise the first related setting
	 * found. Returns null when nothing matches or groups is null.
	 */
	public ConfigurationSetting findByKey(String key) {
		ConfigurationSetting probed = (groups != null) ? groups.get(key) : null;

		if (probed != null) {
			return probed;
		}

		if (groups != null) {
			for (Map.Entry<String, ConfigurationSettingGroup> groupEntry : groups
					.entrySet()) {

				probed = groupEntry.getValue().findRelatedByKey(key);
				if (probed != null) {
					break;
				}
			}
		} else {
			return null;
		}
		return probed;
	}

	/**
	 * Returns the group that owns the key, whether the key names the group itself or one of its
	 * related tables; a non-blank result implies groups is not null.
	 */
	public ConfigurationSettingGroup findGroupByAnyKey(String key) {
		String associatedGroup = findGroupKeyByAnyKey(key);
		return (StringUtils.isBlank(associatedGroup)) ? null : groups
				.get(associatedGroup);
	}

	public String findGroupKeyByAnyKey(String key) {
		if (hasGroup(key)) {
			return key;
		}

		if (groups != null) {
			for (Map.Entry<String, ConfigurationSettingGroup> grpEntry : groups
					.entrySet()) {
				if (grpEntry.getValue().findRelatedByKey(key) != null) {
					return (grpEntry.getKey());
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Blank or null keys report false without touching the map.
	 */
	public boolean hasGroup(final String key) {
		if (StringUtils.isBlank(key)) {
			return false;
		}

		if (groups != null) {
			return groups.containsKey(key);
		}
		return false;
	}

}
