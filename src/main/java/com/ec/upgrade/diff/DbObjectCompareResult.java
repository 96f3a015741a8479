/*
 * Mutable carrier for a compare task's output. The difference list starts empty so tasks can add
 * to it, and a non-null exception marks the task as failed.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;

import java.util.ArrayList;
import java.util.List;

class DbObjectCompareResult {

	private List<DbObjectDiff> difference = new ArrayList<>();
	private Exception exception;
	
	public List<DbObjectDiff> getDifference() {
		return difference;
	}

	public void setDifference(List<DbObjectDiff> difference) {
		this.difference = difference;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
	
}
