/*
 * A configuration setting tied to a parent, with a sorted string-to-string mapping. The parent
 * name is trimmed when set, and the mapping map itself is exposed to callers.
 */
package com.ec.upgrade.ecconfig.model;

import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationSettingRelated extends ConfigurationSetting {

	private String parent;
	private SortedMap<String, String> mapping = new TreeMap<String, String>();

	public ConfigurationSettingRelated() {
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = StringUtils.trim(parent);
	}

	public SortedMap<String, String> getMapping() {
		return mapping;
	}

	public void setMapping(SortedMap<String, String> mapping) {
		this.mapping = mapping;
	}

}
