/*
 * Holds one configuration-setting difference as a key plus a status, with non-null defaults and
 * ordering by key alone.
 */
package com.ec.upgrade.diff.model;

public class ConfigurationSettingDiff implements Comparable<ConfigurationSettingDiff>{

	private String key = "";
	private ConfigurationSettingDiffStatus status = ConfigurationSettingDiffStatus.UNDEFINED;
	
	
	public String getKey() {
		return key;
	}
	/**
	 * The argument is stored as the key whatever the parameter is called.
	 */
	public void setKey(String name) {
		this.key  = name;
	}
	public ConfigurationSettingDiffStatus getStatus() {
		return status;
	}
	public void setStatus(ConfigurationSettingDiffStatus status) {
		this.status = status;
	}
	@Override
	public int compareTo(ConfigurationSettingDiff compareObj) {
		return this.key.compareTo(compareObj.getKey());
	}
	
}
