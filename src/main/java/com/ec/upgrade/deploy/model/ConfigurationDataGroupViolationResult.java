/*
 * Extends a configuration item result with a sorted map from a key to lists of related item
 * results, plus the source file name. Violation checks and counts look at the item itself and then
 * at every related record. Equality and hashing cover both the inherited keys and the related map.
 */
package com.ec.upgrade.deploy.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * ConfigurationDataGroupViolationResult
 * 
 * 
 */
public class ConfigurationDataGroupViolationResult extends ConfigurationDataViolationResult {

	private SortedMap<String, List<ConfigurationDataViolationResult>> related = new TreeMap<>();
	// The source file
	private String associatedFileName;
	
	public SortedMap<String, List<ConfigurationDataViolationResult>> getRelated() {
		// Returns a new TreeMap holding the same list objects. Adding or removing keys on the
		// result leaves this object alone, but changing a returned list changes the stored one.
		final SortedMap<String, List<ConfigurationDataViolationResult>> result = new TreeMap<>();
		if (related == null || related.isEmpty()) {
			return result;
		}

		for (final Map.Entry<String, List<ConfigurationDataViolationResult>> item : related.entrySet()) {
			result.put(item.getKey(), item.getValue());
		}

		return result;
	}
	
	/**
	 * Returns the underlying map of related items, unlike getRelated() which returns a copy
	 * @return Dependent configuration item violations
	 */
	public SortedMap<String, List<ConfigurationDataViolationResult>> getActualRelated(){
		return related;
	}

	public void setRelated(SortedMap<String, List<ConfigurationDataViolationResult>> related) {
		// Clears first, so previous entries are dropped even when the argument is null or empty;
		// each entry then goes through addRelated.
		this.related.clear();
		if (related == null || related.isEmpty()) {
			return;
		}

		for (final Map.Entry<String, List<ConfigurationDataViolationResult>> item : related.entrySet()) {
			addRelated(item.getKey(), item.getValue());
		}
	}

	public void addRelated(String key, List<ConfigurationDataViolationResult> related) {
		// A null list is stored as a new empty list. A non-null list is stored as the caller's own
		// object and replaces any list already under that key.
		if (related == null) {
			this.related.put(key, new ArrayList<ConfigurationDataViolationResult>());
		} else {
			this.related.put(key, related);
		}

	}
	
	public void addRelated(String key, ConfigurationDataViolationResult related) {
		
		// Appends to the list under the key, first creating and storing an empty list if the key
		// is new.
		List<ConfigurationDataViolationResult> existing = this.related.get(key);
		
		if (existing ==  null) {
			existing = new ArrayList<>();
			this.related.put(key, existing);
		}
		existing.add(related);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((related == null) ? 0 : related.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// super.equals compares only the inherited keys, so the related maps must be checked as
		// well.
		if (!super.equals(obj)) {
			return false;
		}

		if (!(obj instanceof ConfigurationDataGroupViolationResult)) {
			return false;
		}

		ConfigurationDataGroupViolationResult other = (ConfigurationDataGroupViolationResult) obj;

		return areEqual(other);
	}

	private boolean areEqual(ConfigurationDataGroupViolationResult other) {

		if (related == null) {
			if (other.related != null) {
				return false;
			}
		} else if (!related.equals(other.related)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean hasViolation() {
		final boolean violating = super.hasViolation();
		
		// An own violation short-circuits to true; otherwise the first violating related record
		// returns true.
		if (violating || related == null || related.isEmpty()) {
			return violating;
		}

		for (final Map.Entry<String, List<ConfigurationDataViolationResult>> elements : related.entrySet()) {
			for (final ConfigurationDataViolationResult record : elements.getValue()) {
				if (record.hasViolation()) {
					return true;
				}
			}
		}

		return violating;
	}
	
	/**
	 * Determines the number of configuration item violations within a group
	 * @return Number of violations within a group of dependent configuration items
	 */
	public int getNumberOfViolationsInGroup(){
		int i = 0;
		// The item itself counts at most once, then each violating related record adds one. For
		// example, an own WARN with related {A=[MAJOR, NONE], B=[MINOR]} gives 3.
		if (super.hasViolation()) {
			i++;
		}
		
		if (related == null || related.isEmpty()) {
			return i;
		}

		for (final Map.Entry<String, List<ConfigurationDataViolationResult>> elements : related.entrySet()) {
			for (final ConfigurationDataViolationResult record : elements.getValue()) {
				if (record.hasViolation()) {
					i++;
				}
			}
		}

		return i;
	}

	public String getAssociatedFileName() {
		return associatedFileName;
	}

	public void setAssociatedFileName(String associatedFileName) {
		this.associatedFileName = associatedFileName;
	}
}
