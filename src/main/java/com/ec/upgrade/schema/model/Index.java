package com.ec.upgrade.schema.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This represents index information on particular table field
 */
public class Index implements Serializable {

	private static final long serialVersionUID = 267312156345777828L;

	private Table table = null;
	private String indexName = null;
	private IndexUniqueness isUnique = IndexUniqueness.UNKNOWN;
	private IndexCompression isCompressed = IndexCompression.UNKNOWN;
	/**
	 * Storage values stay null until set, and nothing here checks their range.
	 */
	private Long initialExtent, nextExtent, minExtent, maxExtent, pctFree,
			pctIncrease;
	private String descend = null;
	/**
	 * Defaults to NORMAL, and setType restores it for blank input, so type is never null.
	 */
	private String type = "NORMAL";
	private IndexStatus status = IndexStatus.UNKNOWN;
	private Partitioned isPartitioned = Partitioned.UNKNOWN;
	private IndexGenerated isGenerated = IndexGenerated.UNKNOWN;
	private List<String> columns = new ArrayList<String>();

	/**
	 * Keeps the caller's list itself, not a copy; getColumns and addColumn work on that same list.
	 */
	private Index(Table table, String indexName, List<String> columns) {
		this.table = table;
		this.indexName = indexName;
		this.columns = columns;
	}

	/**
	 * 
	 * @param table
	 *            Index table
	 * @param indexName
	 *            Index name
	 * @param columnList
	 *            Index column list
	 * @return <code>Index</code> object for valid index information
	 * @throws IllegalArgumentException
	 */
	public static Index buildIndex(Table table, String indexName,
			List<String> columnList) {
		// Table must be non-null, the name non-blank and the list non-empty; entries in the list
		// are not checked.
		if (table == null) {
			throw new IllegalArgumentException("Provide table");
		} else if (StringUtils.isBlank(indexName)) {
			throw new IllegalArgumentException("Provide index name");
		} else if (columnList == null || columnList.isEmpty()) {
			throw new IllegalArgumentException("Provide column names");
		}
		return new Index(table, indexName, columnList);
	}

	/**
	 * @return the isUnique
	 */
	public IndexUniqueness getIsUnique() {
		return isUnique;
	}

	/**
	 * @param isUnique
	 *            the isUnique to set
	 */
	public void setIsUnique(IndexUniqueness isUnique) {
		this.isUnique = isUnique;
	}

	/**
	 * @return the isCompressed
	 */
	public IndexCompression getIsCompressed() {
		return isCompressed;
	}

	/**
	 * @param isCompressed
	 *            the isCompressed to set
	 */
	public void setIsCompressed(IndexCompression isCompressed) {
		this.isCompressed = isCompressed;
	}

	/**
	 * @return the initialExtent
	 */
	public Long getInitialExtent() {
		return initialExtent;
	}

	/**
	 * @param initialExtent
	 *            the initialExtent to set
	 */
	public void setInitialExtent(Long initialExtent) {
		this.initialExtent = initialExtent;
	}

	/**
	 * @return the nextExtent
	 */
	public Long getNextExtent() {
		return nextExtent;
	}

	/**
	 * @param nextExtent
	 *            the nextExtent to set
	 */
	public void setNextExtent(Long nextExtent) {
		this.nextExtent = nextExtent;
	}

	/**
	 * @return the minExtent
	 */
	public Long getMinExtent() {
		return minExtent;
	}

	/**
	 * @param minExtent
	 *            the minExtent to set
	 */
	public void setMinExtent(Long minExtent) {
		this.minExtent = minExtent;
	}

	/**
	 * @return the maxExtent
	 */
	public Long getMaxExtent() {
		return maxExtent;
	}

	/**
	 * @param maxExtent
	 *            the maxExtent to set
	 */
	public void setMaxExtent(Long maxExtent) {
		this.maxExtent = maxExtent;
	}

	/**
	 * @return the pctFree
	 */
	public Long getPctFree() {
		return pctFree;
	}

	/**
	 * @param pctFree
	 *            the pctFree to set
	 */
	public void setPctFree(Long pctFree) {
		this.pctFree = pctFree;
	}

	/**
	 * @return the pctIncrease
	 */
	public Long getPctIncrease() {
		return pctIncrease;
	}

	/**
	 * @param pctIncrease
	 *            the pctIncrease to set
	 */
	public void setPctIncrease(Long pctIncrease) {
		this.pctIncrease = pctIncrease;
	}

	/**
	 * @return the status
	 */
	public IndexStatus getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(IndexStatus status) {
		this.status = status;
	}

	/**
	 * @return the isPartitioned
	 */
	public Partitioned getIsPartitioned() {
		return isPartitioned;
	}

	/**
	 * @param isPartitioned
	 *            the isPartitioned to set
	 */
	public void setIsPartitioned(Partitioned isPartitioned) {
		this.isPartitioned = isPartitioned;
	}

	/**
	 * @return the isGenerated
	 */
	public IndexGenerated getIsGenerated() {
		return isGenerated;
	}

	/**
	 * @param isGenerated
	 *            the isGenerated to set
	 */
	public void setIsGenerated(IndexGenerated isGenerated) {
		this.isGenerated = isGenerated;
	}

	/**
	 * @return the indexName
	 */
	public String getIndexName() {
		return indexName;
	}

	/**
	 * @return the descend
	 */
	public String getDescend() {
		return descend;
	}

	/**
	 * @param descend
	 *            the descend to set
	 */
	public void setDescend(String descend) {
		this.descend = descend;
	}

	/**
	 * @return the table
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * @return the columns
	 */
	public List<String> getColumns() {
		// Returns the live list, so changes by the caller alter this index.
		return columns;
	}

	/**
	 * Adds a non-blank column if it is not already present.
	 * 
	 * @param column
	 */
	public void addColumn(String column) {
		if (StringUtils.isBlank(column)) {
			return;
		}
		// The duplicate check is case-sensitive, so "ID" and "id" can both be present.
		if (!columns.contains(column)) {
			columns.add(column);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("Index [Name=%s, Table=%s]", indexName, table);
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		// Blank input, including null, resets the type to NORMAL.
		if (StringUtils.isBlank(type)) {
			this.type = "NORMAL";
		} else {
			this.type = type;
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
		// Name and type are uppercased to agree with equals, which ignores their case.
		result = prime
				* result
				+ ((indexName == null) ? 0 : StringUtils.upperCase(indexName)
						.hashCode());
		result = prime * result
				+ ((type == null) ? 0 : StringUtils.upperCase(type).hashCode());
		// Columns are sorted first so order does not matter: [B, A] and [A, B] hash the same.
		// Extents, status and flags are left out.
		if (columns != null) {
			List<String> values = new ArrayList<String>();
			values.addAll(columns);
			Collections.sort(values);
			result = prime * result + values.hashCode();
		}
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
		} else if (!(obj instanceof Index)) {
			return false;
		}
		Index other = (Index) obj;
		// Name and type are compared ignoring case, and the table is checked last through
		// Table.areEqual.
		if (!StringUtils.equalsIgnoreCase(indexName, other.indexName)) {
			return false;
		} else if (!StringUtils.equalsIgnoreCase(type, other.type)) {
			return false;
		} else if (columns == null) {
			if (other.columns != null) {
				return false;
			}
			return Table.areEqual(table, other.table);
		} else if (other.columns == null) {
			return false;
		} else {
			List<String> values = new ArrayList<String>();
			values.addAll(columns);
			List<String> others = new ArrayList<String>();
			others.addAll(other.columns);
			Collections.sort(values);
			Collections.sort(others);
			if (values.equals(others)) {
				return Table.areEqual(table, other.table);
			}
		}
		return false;
	}

}
