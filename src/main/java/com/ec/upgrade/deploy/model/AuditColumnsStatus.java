/*
 * Plain holder of six independent flags, each recording whether one audit column exists: created
 * by, created date, last updated by, last updated date, rev text and rev no. Every flag starts
 * false until its setter is called.
 */
package com.ec.upgrade.deploy.model;

/**
 *Class for Audit column status 
 * 
 * 
 */
public class AuditColumnsStatus {

	/**
	 * Each getter returns its field unchanged and each setter overwrites it; no flag depends on or
	 * updates another.
	 */
	private boolean isCreatedByExist;
	private boolean isCreatedDateExist;
	private boolean isLastUpdatedByExist;
	private boolean isLastUpdatedDateExist;
	private boolean isRevTextExist;
	private boolean isRevNoExist;

	public boolean isCreatedByExist() {
		return isCreatedByExist;
	}

	public void setCreatedByExist(boolean isCreatedByExist) {
		this.isCreatedByExist = isCreatedByExist;
	}

	public boolean isCreatedDateExist() {
		return isCreatedDateExist;
	}

	public void setCreatedDateExist(boolean isCreatedDateExist) {
		this.isCreatedDateExist = isCreatedDateExist;
	}

	public boolean isLastUpdatedByExist() {
		return isLastUpdatedByExist;
	}

	public void setLastUpdatedByExist(boolean isLastUpdatedByExist) {
		this.isLastUpdatedByExist = isLastUpdatedByExist;
	}

	public boolean isLastUpdatedDateExist() {
		return isLastUpdatedDateExist;
	}

	public void setLastUpdatedDateExist(boolean isLastUpdatedDateExist) {
		this.isLastUpdatedDateExist = isLastUpdatedDateExist;
	}

	public boolean isRevTextExist() {
		return isRevTextExist;
	}

	public void setRevTextExist(boolean isRevTextExist) {
		this.isRevTextExist = isRevTextExist;
	}

	public boolean isRevNoExist() {
		return isRevNoExist;
	}

	public void setRevNoExist(boolean isRevNoExist) {
		this.isRevNoExist = isRevNoExist;
	}
	
	
}
