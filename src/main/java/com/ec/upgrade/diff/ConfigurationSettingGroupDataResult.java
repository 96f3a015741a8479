/*
 * Carries either the loaded groups by name or the exception that stopped the load, so the caller
 * can check hasFailed instead of catching.
 */
package com.ec.upgrade.diff;

import java.util.Map;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

/**
 * Outcome of a configuration group data load. Once an exception is set, hasFailed is true and
 * data may be null.
 */
public class ConfigurationSettingGroupDataResult {
	private Map<String, ConfigurationItemGroup> data;
	private Exception exception;

	public Map<String, ConfigurationItemGroup> getData() {
		return data;
	}

	public void setData(Map<String, ConfigurationItemGroup> data) {
		this.data = data;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * Decided by the exception alone: data set alongside an exception still counts as failed.
	 */
	public boolean hasFailed() {
		return exception != null;
	}
}
