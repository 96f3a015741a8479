/*
 * Holds a catalog, table name and column name that describe one column of a foreign key reference.
 * The constructor rejects a null table name or a blank column name, so every instance built
 * through buildForeignKeyItem is complete. Equality and hashing use only the column and table
 * names, and both ignore the catalog.
 */
package com.ec.upgrade.schema.model;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * This helps distinguish other database schema specific dependency elements.
 */
public final class ForeignKeyItem implements Serializable {

	private static final long serialVersionUID = -7724830299980391284L;

	private String catalog = null;
	private String tableName = null;
	private String columnName = null;

	/**
	 * The catalog is stored before the checks and may be null. The table name may be empty or
	 * blank, since only null is rejected.
	 */
	private ForeignKeyItem(String catalog, String tableName, String columnName) {
		this.catalog = catalog;
		if (tableName == null) {
			throw new IllegalArgumentException("Provide table name");
		} else if (StringUtils.isBlank(columnName)) {
			throw new IllegalArgumentException("Provide column name");
		}
		this.columnName = columnName;
		this.tableName = tableName;
	}

	/**
	 * 
	 * @param catalog
	 *            Catalog name
	 * @param tableName
	 *            Table name
	 * @param columnName
	 *            Column name
	 * @return <code>ForeignKeyItem</code> object for valid information
	 */
	public static ForeignKeyItem buildForeignKeyItem(String catalog,
			String tableName, String columnName) {
		return new ForeignKeyItem(catalog, tableName, columnName);
	}

	public String getCatalog() {
		return catalog;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * @return whether column name and table name are present
	 */
	public boolean getIsValid() {
		// Mirrors the constructor's checks, so it returns true for any constructed instance.
		if (StringUtils.isBlank(columnName) || tableName == null) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format(
				"Foreign Key Item [Catalog=%s, Table Name=%s, Column Name=%s]",
				catalog, tableName, columnName);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((columnName == null) ? 0 : StringUtils.upperCase(columnName)
						.hashCode());
		result = prime
				* result
				+ ((tableName == null) ? 0 : StringUtils.upperCase(tableName)
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}
		ForeignKeyItem other = (ForeignKeyItem) obj;
		return areForeignKeyItemEqual(other);
	}

	private boolean areForeignKeyItemEqual(ForeignKeyItem other) {
		if (other == null) {
			return false;
		} else if (!StringUtils.equalsIgnoreCase(this.columnName,
				other.columnName)) {
			return false;
		} else if (!this.tableName.equals(other.tableName)) {
			return false;
		}
		return true;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}

}
