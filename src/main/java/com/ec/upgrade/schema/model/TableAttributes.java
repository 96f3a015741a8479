/*
 * Mutable bean of nine optional storage values. Each is a Long, so an attribute that was never
 * read stays null and is told apart from one read as 0.
 */
package com.ec.upgrade.schema.model;

import java.io.Serializable;

/**
 * Storage attributes of a table, as read from the database. A value that was not read stays null.
 */
public class TableAttributes implements Serializable {

	/**
	 * Fixed at 1L, so an object serialized before a field was added still deserializes, with the
	 * new field left null.
	 */
	private static final long serialVersionUID = 1L;

	private Long initialExtent;
	private Long iniTrans;
	private Long minExtent;
	private Long maxExtent;
	private Long maxTrans;
	private Long nextExtent;
	private Long pctFree;
	private Long pctUsed;
	private Long pctIncrease;

	public Long getInitialExtent() {
		return this.initialExtent;
	}

	/**
	 * Setters store the value as given, null included; nothing checks ranges or signs.
	 */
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
