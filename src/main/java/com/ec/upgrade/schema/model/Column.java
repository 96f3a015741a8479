package com.ec.upgrade.schema.model;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * This constitutes column attributes.<br>
 */
public final class Column implements Serializable {

	private static final long serialVersionUID = 5906151986588246138L;

	private String columnName = null;
	private String typeName = null;
	private String remarks = null;
	private String columnDefault = null;
	/**
	 * These flags start as UNKNOWN until the matching setter is called.
	 */
	private Nullable nullable = Nullable.UNKNOWN;
	private Generated isGenerated = Generated.UNKNOWN;
	private AutoIncrement isAutoIncrement = AutoIncrement.UNKNOWN;
	private Table table;
	/**
	 * Never null, because setSequence turns null into zero.
	 */
	private BigDecimal sequence = BigDecimal.ZERO;

	/**
	 * Private; use buildColumn, which checks every argument.
	 */
	private Column(Table table, String columnName, String typeName) {
		this.table = table;
		this.columnName = columnName;
		this.typeName = typeName;
	}

	/**
	 * 
	 * @param table
	 *            Column table
	 * @param columnName
	 *            Column name
	 * @param typeName
	 *            Column data type name
	 * @return <code>Column</code> object for valid column information
	 * @throws IllegalArgumentException
	 */
	public static Column buildColumn(Table table, String columnName,
			String typeName) {
		// Table must be non-null, and the column and type names must be non-blank. Nothing is
		// trimmed.
		if (table == null) {
			throw new IllegalArgumentException("Provide table");
		} else if (StringUtils.isBlank(columnName)) {
			throw new IllegalArgumentException("Provide column name");
		} else if (StringUtils.isBlank(typeName)) {
			throw new IllegalArgumentException("Provide type name");
		}
		return new Column(table, columnName, typeName);
	}

	public String getColumnName() {
		return columnName;
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * @return the nullable
	 */
	public Nullable getNullable() {
		return nullable;
	}

	/**
	 * @return the remarks
	 */
	public String getRemarks() {
		return remarks;
	}

	/**
	 * @return the columnDefault
	 */
	public String getColumnDefault() {
		return columnDefault;
	}

	/**
	 * @return the isGenerated
	 */
	public Generated getIsGenerated() {
		return isGenerated;
	}

	/**
	 * @return the isAutoIncrement
	 */
	public AutoIncrement getIsAutoIncrement() {
		return isAutoIncrement;
	}

	/**
	 * @param remarks
	 *            the remarks to set
	 */
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * @param columnDefault
	 *            the columnDefault to set
	 */
	public void setColumnDefault(String columnDefault) {
		this.columnDefault = columnDefault;
	}

	/**
	 * @param nullable
	 *            the nullable to set
	 */
	public void setNullable(Nullable nullable) {
		this.nullable = nullable;
	}

	/**
	 * @param isGenerated
	 *            the isGenerated to set
	 */
	public void setIsGenerated(Generated isGenerated) {
		this.isGenerated = isGenerated;
	}

	/**
	 * @param isAutoIncrement
	 *            the isAutoIncrement to set
	 */
	public void setIsAutoIncrement(AutoIncrement isAutoIncrement) {
		this.isAutoIncrement = isAutoIncrement;
	}

	/**
	 * @return the table
	 */
	public Table getTable() {
		return table;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("Column [Name=%s, Table=%s]", columnName, table);
	}

	/**
	 * @return the sequence
	 */
	public BigDecimal getSequence() {
		return sequence;
	}

	/**
	 * @param sequence
	 *            the sequence to set
	 */
	public void setSequence(BigDecimal sequence) {
		// Null maps to zero so getSequence never returns null.
		if (sequence != null) {
			this.sequence = sequence;
		} else {
			this.sequence = BigDecimal.ZERO;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The name is uppercased because equals ignores case, so "Id" and "ID" hash the same.
		// Type, remarks and sequence play no part in identity.
		result = prime
				* result
				+ ((columnName == null) ? 0 : StringUtils.upperCase(columnName)
						.hashCode());
		result = prime * result + ((table == null) ? 0 : table.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof Column)) {
			return false;
		}
		Column other = (Column) obj;
		// Names are compared ignoring case to match hashCode, and the table goes through
		// Table.areEqual.
		if (!StringUtils.equalsIgnoreCase(columnName, other.columnName)) {
			return false;
		} else {
			return Table.areEqual(table, other.table);
		}
	}

}
