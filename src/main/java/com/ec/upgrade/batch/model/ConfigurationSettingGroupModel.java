/*
 * Collects the configuration compare result of a run: one schema built when the model is created,
 * and the differences of each group keyed by group key in compare order.
 */
package com.ec.upgrade.batch.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ec.upgrade.diff.model.ConfigurationSettingDiff;
import com.ec.upgrade.schema.model.Schema;

/**
 * The schema of the compared configuration tables and views, and each compared group's
 * differences.
 */
public class ConfigurationSettingGroupModel {
	/**
	 * Built once per model, so every caller of getSchema gets the same instance.
	 */
	private final Schema schema = Schema.buildSchema("CONFIGSCHEMA", "VERSION");
	private final Map<String, List<ConfigurationSettingDiff>> differences = new LinkedHashMap<>();

	public Schema getSchema() {
		return schema;
	}

	/**
	 * @return the group's differences, null while the group has not been compared.
	 */
	public List<ConfigurationSettingDiff> getDifference(String groupKey) {
		return differences.get(groupKey);
	}

	public void setDifferences(String groupKey, List<ConfigurationSettingDiff> groupDifferences) {
		// Setting a key that is already present replaces its list but keeps its first position in
		// the LinkedHashMap.
		differences.put(groupKey, groupDifferences);
	}

	public Map<String, List<ConfigurationSettingDiff>> getDifferences() {
		return differences;
	}
}
