/*
 * Describes how one configuration table is read. It holds display text, comma-separated key,
 * special and self-referencing column lists, a group key column with an optional subquery, a
 * filter condition, a dependsOn list, and per-column scripts for callable and object-id columns.
 * Lookups in the two script lists share two private helpers that match trimmed names
 * case-insensitively and take the first match. Object-id columns fall back to a shared default
 * query when no script is given, while callable columns return null instead.
 */
package com.ec.upgrade.ecconfig.model;

import com.ec.upgrade.commons.QueryPropertiesUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationSetting {

	private String displayText;
	/**
	 * Comma-separated names exactly as configured; getKeysColumnsAsList splits and trims them.
	 */
	private String keyColumns;
	private String groupKeyColumn;
	private List<String> dependsOn = new ArrayList<String>();
	/**
	 * These lists start empty, but the setters accept null, so the has* methods check for null
	 * before any lookup.
	 */
	private List<ConfigurationSettingCallableColumn> callableColumns = new ArrayList<ConfigurationSettingCallableColumn>();
	private List<ConfigurationSettingCallableColumn> objectIdColumns = new ArrayList<ConfigurationSettingCallableColumn>();
	private String groupKeyColumnSubQuery = null;
	/**
	 * Null is kept internally, but getFilterCondition turns it into an empty string, so callers
	 * always receive a string.
	 */
	private String filterCondition = null;
	private String specialColumns;
	private String selfReferencingColumns;
	
	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getKeyColumns() {
		return keyColumns;
	}

	public void setKeyColumns(String keyColumns) {
		this.keyColumns = keyColumns;
	}

	public String getGroupKeyColumn() {
		return groupKeyColumn;
	}

	/**
	 * Trimmed on the way in; a null argument stays null under StringUtils.trim.
	 */
	public void setGroupKeyColumn(String groupKeyColumn) {
		this.groupKeyColumn = StringUtils.trim(groupKeyColumn);
	}

	public List<String> getDependsOn() {
		return dependsOn;
	}

	public void setDependsOn(List<String> dependsOn) {
		this.dependsOn = dependsOn;
	}

	public List<ConfigurationSettingCallableColumn> getCallableColumns() {
		return callableColumns;
	}

	public void setCallableColumns(
			List<ConfigurationSettingCallableColumn> callableColumns) {
		this.callableColumns = callableColumns;
	}

	public boolean hasCallableColumns() {
		if (callableColumns != null && !callableColumns.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * The guard keeps a null list away from hasScriptBasedColumn, which iterates without a null
	 * check.
	 */
	public boolean hasCallableColumn(final String columnName) {
		if (!hasCallableColumns()) {
			return false;
		}
		return hasScriptBasedColumn(columnName,callableColumns);
	}

	/**
	 * Returns null both when the column is not listed and when its script is blank, so a null
	 * result cannot tell those two cases apart.
	 */
	public String getCallableColumnQuery(final String columnName) {
		if (!(hasCallableColumns() &&  hasCallableColumn(columnName))) {
			return null;			
		}
		String query = getScriptAssociatedWithColumn(columnName,callableColumns);
		return (StringUtils.isBlank(query)) ? null : query;
	}

	public List<ConfigurationSettingCallableColumn> getObjectIdColumns() {
		return objectIdColumns;
	}

	public void setObjectIdColumns(List<ConfigurationSettingCallableColumn> objectIdColumns) {
		this.objectIdColumns = objectIdColumns;
	}

	public boolean hasObjectIdColumns() {
		if (objectIdColumns != null && !objectIdColumns.isEmpty()) {
			return true;
		}
		return false;
	}

	public boolean hasObjectIdColumn(final String columnName) {
		if (!hasObjectIdColumns()) {
			return false;
		}
		return hasScriptBasedColumn(columnName,objectIdColumns);
	}
	
	/**
	 * Unlike the callable lookup, a listed column with a blank script gets the
	 * OBJECT_ID_DEFAULT_QUERY template, with the column name passed as all six format arguments. A
	 * column that is not listed still returns null.
	 */
	public String getObjectIdColumnQuery(final String columnName) {
		if (!(hasObjectIdColumns() &&  hasObjectIdColumn(columnName))) {
			return null;			
		}
		String query = getScriptAssociatedWithColumn(columnName,objectIdColumns);
		if (StringUtils.isBlank(query) ) {
			query = String.format(QueryPropertiesUtility.getQuery("OBJECT_ID_DEFAULT_QUERY"), columnName,columnName,columnName,columnName,columnName,columnName);
		}
		return query;
	}
	
	/**
	 * Trims the requested name and ignores case, so " id " finds a column configured as "ID". The
	 * stored column name itself is not trimmed.
	 */
	private boolean hasScriptBasedColumn(String columnName, List<ConfigurationSettingCallableColumn> toSearch) {
		for (ConfigurationSettingCallableColumn column : toSearch) {
			if (StringUtils.equalsIgnoreCase(column.getColumn(), StringUtils.trim(columnName))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops at the first matching column even if a later duplicate entry has a script, and reports
	 * a blank script as null.
	 */
	private String getScriptAssociatedWithColumn(String columnName, List<ConfigurationSettingCallableColumn> toSearch) {
		String query = null;
		for (ConfigurationSettingCallableColumn column : toSearch) {
			if (StringUtils.equalsIgnoreCase(column.getColumn(), StringUtils.trim(columnName))) {
				query = (StringUtils.isBlank(column.getQuery())) ? null : column.getQuery();
				break;
			}
		}
		return query;
	}		

	public String getGroupKeyColumnSubQuery() {
		return groupKeyColumnSubQuery;
	}

	public void setGroupKeyColumnSubQuery(String groupKeyColumnSubQuery) {
		this.groupKeyColumnSubQuery = groupKeyColumnSubQuery;
	}

	/**
	 * Splits on commas and trims each part, so "A, B ,C" gives [A, B, C]. StringUtils.split drops
	 * empty tokens, so "A,,B" gives [A, B]. Returns null, not an empty list, when no key columns
	 * are set.
	 */
	public List<String> getKeysColumnsAsList() {
		List<String> keys = new ArrayList<String>();
		if (keyColumns != null && keyColumns.length() > 0) {
			for (String key : StringUtils.split(keyColumns, ",")) {
				keys.add(StringUtils.trim(key));
			}
		} else {
			return null;
		}
		return keys;
	}

	public String getFilterCondition() {
		return (filterCondition == null) ? "" : filterCondition;
	}

	public void setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
	}

	public String getSpecialColumns() {
		return specialColumns;
	}

	public void setSpecialColumns(String specialColumns) {
		this.specialColumns = specialColumns;
	}

	/**
	 * Parses the same way as the key list and also returns null when nothing is set.
	 */
	public List<String> getSpecialColumnsAsList() {
		List<String> specialCols = new ArrayList<String>();
		if (specialColumns != null && specialColumns.length() > 0) {
			for (String key : StringUtils
					.split(specialColumns, ",")) {
				specialCols.add(StringUtils.trim(key));
			}
		} else {
			return null;
		}
		return specialCols;
	}

	public String getSelfReferencingColumns() {
		return selfReferencingColumns;
	}

	public void setSelfReferencingColumns(String selfReferencingColumns) {
		this.selfReferencingColumns = selfReferencingColumns;
	}

	/**
	 * Unlike the other two lists, this returns an empty list when nothing is set, which lets
	 * isSelfReferencingColumn call contains without a null check.
	 */
	public List<String> getSelfReferencingColumnsAsList() {
		List<String> selfRefCols = new ArrayList<String>();
		if (selfReferencingColumns != null && selfReferencingColumns.length() > 0) {
			for (String key : StringUtils
					.split(selfReferencingColumns, ",")) {
				selfRefCols.add(StringUtils.trim(key));
			}
		} else {
			return selfRefCols;
		}
		return selfRefCols;
	}	
	
	/**
	 * Compares exactly and case-sensitively against the trimmed entries, so "id" does not match a
	 * configured "ID", unlike the script column lookups. The list is parsed again on every call.
	 */
	public boolean isSelfReferencingColumn(String columnName) {
		if (columnName == null) {
			return false;
		}

		return getSelfReferencingColumnsAsList().contains(columnName);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConfigurationSetting [displayText=");
		builder.append(displayText);
		builder.append(", groupKeyColumn=");
		builder.append(groupKeyColumn);
		builder.append("]");
		return builder.toString();
	}

}
