/*
 * Describes one index: its name and ordered column list, enum flags such as uniqueness and
 * partitioning, Long storage figures, a type string and a separate data-model status. Storage
 * figures start null and enum flags start at UNKNOWN or UNDEFINED, so attributes never read stay
 * distinguishable from zero. Unlike the constraint classes, the column list is stored and returned
 * as the same object, with no copy.
 */
package com.ec.upgrade.schema.dto;

import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.IndexCompression;
import com.ec.upgrade.schema.model.IndexGenerated;
import com.ec.upgrade.schema.model.IndexStatus;
import com.ec.upgrade.schema.model.IndexUniqueness;
import com.ec.upgrade.schema.model.Partitioned;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IndexDTO {
	
	private String indexName = DTOConstants.STRINGNOVALUE;
	/**
	 * The two-argument constructor replaces this list with the caller's own, which may then be
	 * shared or null.
	 */
	private List<String> columns = new ArrayList<String>();
	
	private IndexUniqueness isUnique = IndexUniqueness.UNKNOWN;
	
	private IndexCompression isCompressed = IndexCompression.UNKNOWN;
	
	/**
	 * Null means the value was not supplied; callers unboxing these Longs must check for null
	 * first.
	 */
	private Long initialExtent = DTOConstants.LONGNOVALUE;
	private Long nextExtent = DTOConstants.LONGNOVALUE;
	private Long minExtent = DTOConstants.LONGNOVALUE;
	private Long maxExtent = DTOConstants.LONGNOVALUE;
	private Long pctFree = DTOConstants.LONGNOVALUE;
	private Long pctIncrease = DTOConstants.LONGNOVALUE;
	
	/**
	 * Kept apart from status below: this holds an IndexStatus, while status holds the
	 * DataModelStatus.
	 */
	private IndexStatus indexStatus = IndexStatus.UNKNOWN;
	
	private Partitioned isPartitioned  = Partitioned.UNKNOWN;
	
	private IndexGenerated isGenerated = IndexGenerated.UNKNOWN;
	private String descend = DTOConstants.STRINGNOVALUE;
	/**
	 * Never blank: it starts at NORMAL, and setType replaces null, empty or whitespace-only input
	 * with NORMAL.
	 */
	private String type  = "NORMAL";
	
	private DataModelStatus status = DataModelStatus.UNDEFINED;
	
	public IndexDTO() {
	}
	
	public IndexDTO(final String indexName, final List<String> columns) {
		super();
		this.indexName = indexName;
		this.columns = columns;
	}

	public String getIndexName() {
		return this.indexName;
	}
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	public IndexUniqueness getIsUnique() {
		return this.isUnique;
	}
	public void setIsUnique(IndexUniqueness isUnique) {
		this.isUnique = isUnique;
	}
	public IndexCompression getIsCompressed() {
		return this.isCompressed;
	}
	public void setIsCompressed(IndexCompression isCompressed) {
		this.isCompressed = isCompressed;
	}
	public Long getInitialExtent() {
		return this.initialExtent;
	}
	public void setInitialExtent(final Long initialExtent) {
		this.initialExtent = initialExtent;
	}
	public Long getNextExtent() {
		return this.nextExtent;
	}
	public void setNextExtent(final Long nextExtent) {
		this.nextExtent = nextExtent;
	}
	public Long getMinExtent() {
		return this.minExtent;
	}
	public void setMinExtent(final Long minExtent) {
		this.minExtent = minExtent;
	}
	public Long getMaxExtent() {
		return this.maxExtent;
	}
	public void setMaxExtent(final Long maxExtent) {
		this.maxExtent = maxExtent;
	}
	public Long getPctFree() {
		return this.pctFree;
	}
	public void setPctFree(final Long pctFree) {
		this.pctFree = pctFree;
	}
	public Long getPctIncrease() {
		return this.pctIncrease;
	}
	public void setPctIncrease(final Long pctIncrease) {
		this.pctIncrease = pctIncrease;
	}
	public IndexStatus getIndexStatus() {
		return this.indexStatus;
	}
	/**
	 * The parameter sets indexStatus, not the data-model status field.
	 */
	public void setIndexStatus(IndexStatus status) {
		this.indexStatus = status;
	}
	public Partitioned getIsPartitioned() {
		return this.isPartitioned;
	}
	public void setIsPartitioned(Partitioned isPartitioned) {
		this.isPartitioned = isPartitioned;
	}
	public IndexGenerated getIsGenerated() {
		return this.isGenerated;
	}
	public void setIsGenerated(IndexGenerated isGenerated) {
		this.isGenerated = isGenerated;
	}

	/**
	 * Returns the live list, so callers adding or removing entries change this index directly.
	 */
	public List<String> getColumns() {
		return this.columns;
	}
	
	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public DataModelStatus getStatus() {
		return this.status;
	}

	public void setStatus(final DataModelStatus status) {
		this.status = status;
	}

	public String getDescend() {
		return this.descend;
	}

	public void setDescend(final String descend) {
		this.descend = descend;
	}

	public String getType() {
		return this.type;
	}

	// A blank type falls back to "NORMAL".
	public void setType(final String type) {
		// StringUtils.isBlank is true for null, empty and whitespace-only text, so setType("  ")
		// stores NORMAL, while any other text is stored unchanged.
		if (StringUtils.isBlank(type)) {
			this.type = "NORMAL";
		} else {
			this.type = type;
		}
	}

}
