/*
 * Holds the DbObjectDiff entries of a data-model compare; callers may add to the returned list
 * directly.
 */
package com.ec.upgrade.batch.model;

import java.util.ArrayList;
import java.util.List;

import com.ec.upgrade.diff.model.DbObjectDiff;

/**
 * Tables and declared types that differ between source and target. The list is never null.
 */
public class DataModelSummaryModel {
	private List<DbObjectDiff> differences = new ArrayList<>();

	public List<DbObjectDiff> getDifferences() {
		return differences;
	}

	/**
	 * Null becomes a new empty list; any other list is stored as given, not copied.
	 */
	public void setDifferences(List<DbObjectDiff> differences) {
		this.differences = differences == null ? new ArrayList<DbObjectDiff>() : differences;
	}
}
