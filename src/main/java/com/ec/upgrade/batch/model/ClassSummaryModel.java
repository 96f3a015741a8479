/*
 * Holds the result of the class compare for one run. Every setter replaces null with a new empty
 * collection, so readers never need a null check.
 */
package com.ec.upgrade.batch.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.ec.upgrade.diff.model.ClassConfigurationDiff;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

/**
 * Classes that differ between source and target, the ones checked for the delta, and the class
 * configuration loaded from each side. None of them is ever null.
 */
public class ClassSummaryModel {
	private List<ClassConfigurationDiff> differences = new ArrayList<>();
	private List<ClassConfigurationDiff> checkedList = new ArrayList<>();
	/**
	 * TreeMap keeps the class configuration sorted by key until a setter replaces it with the
	 * caller's own map.
	 */
	private Map<String, ConfigurationItemGroup> sourceConfiguration = new TreeMap<>();
	private Map<String, ConfigurationItemGroup> targetConfiguration = new TreeMap<>();

	public List<ClassConfigurationDiff> getDifferences() {
		return differences;
	}

	public void setDifferences(List<ClassConfigurationDiff> differences) {
		// The given list itself is kept, not a copy, so later changes by the caller show up here.
		this.differences = differences == null ? new ArrayList<ClassConfigurationDiff>() : differences;
	}

	public List<ClassConfigurationDiff> getCheckedList() {
		return checkedList;
	}

	public void setCheckedList(List<ClassConfigurationDiff> checkedList) {
		this.checkedList = checkedList == null ? new ArrayList<ClassConfigurationDiff>() : checkedList;
	}

	public Map<String, ConfigurationItemGroup> getSourceConfiguration() {
		return sourceConfiguration;
	}

	public void setSourceConfiguration(Map<String, ConfigurationItemGroup> sourceConfiguration) {
		// A null map becomes an empty TreeMap, which keeps the getter non-null.
		this.sourceConfiguration = sourceConfiguration == null ? new TreeMap<String, ConfigurationItemGroup>() : sourceConfiguration;
	}

	public Map<String, ConfigurationItemGroup> getTargetConfiguration() {
		return targetConfiguration;
	}

	public void setTargetConfiguration(Map<String, ConfigurationItemGroup> targetConfiguration) {
		this.targetConfiguration = targetConfiguration == null ? new TreeMap<String, ConfigurationItemGroup>() : targetConfiguration;
	}
}
