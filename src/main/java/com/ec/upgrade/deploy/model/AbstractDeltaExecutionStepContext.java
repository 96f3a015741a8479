/*
 * Holds the description, failure and optional affected-row count shared by the execution steps. A
 * step counts as failed exactly when a failure exception has been recorded.
 */
package com.ec.upgrade.deploy.model;

/**
 * Base class to be used by all the Execution steps of structure data model deltas
 * 
 * 
 */
public abstract class AbstractDeltaExecutionStepContext {

	private String description;
	private Exception failureReason;
	/**
	 * Null means no row count was recorded, which is what hasAffectedRowCount reports.
	 */
	private Integer affectedRowCount;
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Exception getFailureReason() {
		return failureReason;
	}
	public void setFailureReason(Exception failureReason) {
		this.failureReason = failureReason;
	}	
	public boolean hasFailed() {
		
		if (failureReason != null) {
			return true;
		}
		return false;
	}
	
	public boolean hasAffectedRowCount() {
		
		if (affectedRowCount != null) {
			return true;
		}
		return false;
	}
	
	public Integer getAffectedRowCount() {
		return affectedRowCount;
	}
	
	public void setAffectedRowCount(Integer affectedRowCount) {
		this.affectedRowCount = affectedRowCount;
	}
}
