/*
 * Identifies a configuration item by a sorted map of key names to values, and carries a violation
 * type and a label. The keys alone define equality and hashing, so two results with the same keys
 * but different labels or types are equal.
 */
package com.ec.upgrade.deploy.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a configuration data item and its violation type
 * 
 * 
 */
public class ConfigurationDataViolationResult {

	// use Sorted Map to ensure we have the keys sorted
	private SortedMap<String, Object> keys = new TreeMap<>();
	/**
	 * Defaults to NONE, so a new result reports no violation.
	 */
	private ViolationType violationType = ViolationType.NONE;

	private String label;

	public ViolationType getViolationType() {
		return violationType;
	}

	public void setViolationType(ViolationType violationType) {
		this.violationType = violationType;
	}

	public String getConfigurationItemKey() {

		// Joins "name=value" pairs with ";" in sorted key order. Keys {b=2, a=1} give "a=1;b=2",
		// and no keys give an empty string.
		final List<String> aKey = new ArrayList<>();

		for (final Map.Entry<String, Object> entry : keys.entrySet()) {
			aKey.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
		}

		return StringUtils.join(aKey, ";");
	}

	public SortedMap<String, Object> getKeys() {
		// Returns a shallow copy, so adding or removing entries on the copy does not reach this
		// object's keys.
		final SortedMap<String, Object> result = new TreeMap<>();
		for (final Map.Entry<String, Object> item : keys.entrySet()) {
			result.put(item.getKey(), item.getValue());
		}

		return result;
	}

	public Object getKeyValue(String key) {

		// A missing key yields an empty string rather than null.
		return keys.containsKey(key) ? keys.get(key) : "";
	}

	public void setKeys(SortedMap<String, Object> keys) {

		// Clearing first means a null or empty argument leaves no keys at all.
		this.keys.clear();
		if (keys == null || keys.isEmpty()) {
			return;
		}

		for (final Map.Entry<String, Object> item : keys.entrySet()) {
			addKeyItem(item.getKey(), item.getValue());
		}
	}
	
	/**
	 * Unlike getKeys, exposes the live map, so changes made through it alter equals and hashCode.
	 */
	public SortedMap<String, Object> getActualKeys() {
		return keys;
	}

	public void addKeyItem(String key, Object value) {

		keys.put(key, value);

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the keys feed the hash, matching what equals compares.
		result = prime * result + ((keys == null) ? 0 : keys.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof ConfigurationDataViolationResult)) {
			return false;
		}
		ConfigurationDataViolationResult other = (ConfigurationDataViolationResult) obj;

		return areEqual(other);

	}

	private boolean areEqual(ConfigurationDataViolationResult other) {

		if (keys == null) {
			if (other.keys != null) {
				return false;
			}
		} else if (!keys.equals(other.keys)) {
			return false;
		}
		return true;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return true if the configuration item itself has a violation, false otherwise.
	 */
	public boolean hasViolation() {

		if (violationType == ViolationType.MAJOR || violationType == ViolationType.MINOR
				|| violationType == ViolationType.WARN) {
			return true;
		}
		return false;

	}
}
