/*
 * Holds one index's name and violation type, both checked in the constructor. MAJOR, MINOR and
 * WARN count as violations. Results compare by index name only, so a TreeSet, as used in
 * TableViolationResult, sorts them by name and keeps one result per name.
 */
package com.ec.upgrade.deploy.model;

import org.apache.commons.lang3.StringUtils;

public class IndexViolationResult implements Comparable<IndexViolationResult>{

	private String indexName;
	private ViolationType violationType = ViolationType.NONE;
	
	public IndexViolationResult(String indexName,
			ViolationType violationType) {
		if (StringUtils.isBlank(indexName)) {
			throw new IllegalArgumentException("Provide Index name");
		}
		if (violationType == null) {
			throw new IllegalArgumentException("Provide ViolationType on Index");
		}
		this.indexName = indexName;
		this.violationType = violationType;
	}
	
	public String getIndexName() {
		return indexName;
	}

	public ViolationType getViolationType() {
		return violationType;
	}

	public boolean hasViolation() {
		if (violationType == ViolationType.MAJOR 
				|| violationType == ViolationType.MINOR
				|| violationType == ViolationType.WARN) {
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return String.format("Column [Name=%s, ViolationType =%s]", indexName,
				violationType);
	}
	
	@Override
	public int compareTo(IndexViolationResult o) {
		// String comparison is case-sensitive, so "IDX_A" sorts before "idx_a".
		return this.indexName.compareTo(o.getIndexName());
	}	
}
