/*
 * Holds table-level storage figures as Long objects, all starting null through DTOConstants. Each
 * is set and read on its own with no validation, so null means never supplied, and zero or
 * negative numbers are stored as given.
 */
package com.ec.upgrade.schema.dto;

public class TableAttributesDTO {
	
	/**
	 * Boxed Long rather than long so an unset attribute stays null; unboxing an unset value throws
	 * NullPointerException.
	 */
	private Long initialExtent = DTOConstants.LONGNOVALUE;
	private Long iniTrans = DTOConstants.LONGNOVALUE;
	private Long minExtent = DTOConstants.LONGNOVALUE;
	private Long maxExtent = DTOConstants.LONGNOVALUE;
	private Long maxTrans = DTOConstants.LONGNOVALUE;
	private Long nextExtent = DTOConstants.LONGNOVALUE;
	private Long pctFree = DTOConstants.LONGNOVALUE;
	private Long pctUsed = DTOConstants.LONGNOVALUE;
	private Long pctIncrease = DTOConstants.LONGNOVALUE;

	/**
	 * TableDTO creates one of these for each new table, so a table's attributes are non-null until
	 * setAttributes replaces them.
	 */
	public TableAttributesDTO() {
		super();
	}

	public Long getInitialExtent() {
		return this.initialExtent;
	}

	public void setInitialExtent(final Long initialExtent) {
		this.initialExtent = initialExtent;
	}

	public Long getIniTrans() {
		return this.iniTrans;
	}

	public void setIniTrans(final Long iniTrans) {
		this.iniTrans = iniTrans;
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

	public Long getMaxTrans() {
		return this.maxTrans;
	}

	public void setMaxTrans(final Long maxTrans) {
		this.maxTrans = maxTrans;
	}

	public Long getNextExtent() {
		return this.nextExtent;
	}

	public void setNextExtent(final Long nextExtent) {
		this.nextExtent = nextExtent;
	}

	public Long getPctFree() {
		return this.pctFree;
	}

	public void setPctFree(final Long pctFree) {
		this.pctFree = pctFree;
	}

	public Long getPctUsed() {
		return this.pctUsed;
	}

	public void setPctUsed(final Long pctUsed) {
		this.pctUsed = pctUsed;
	}

	public Long getPctIncrease() {
		return this.pctIncrease;
	}

	public void setPctIncrease(final Long pctIncrease) {
		this.pctIncrease = pctIncrease;
	}
}
