/*
 * Plain bean with a no-argument constructor and setters, so a bean loader can fill column and
 * query by name.
 */
package com.ec.upgrade.ecconfig.model;

/**
 * A column whose value is taken from a query instead of being read as is (callableColumns and
 * objectIdColumns in ConfigurationSettings.yml).
 */
public class ConfigurationSettingCallableColumn {

	private String column;
	private String query;

	/**
	 * Both fields stay null until set.
	 */
	public ConfigurationSettingCallableColumn() {
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
