/*
 * Holds the working state of a configuration upgrade analysis. A sorted map of setting bundles,
 * passed to setConfigBundles, drives a relation provider, an ordered list of groups and a flat
 * list of table or view names. Callers then store and read per-group deltas, analysis results and
 * target states, plus source and target item groups keyed by file name. Getters hand out the live
 * collections, so changes made by callers show up here. reset rebuilds the schema and empties the
 * bundle-derived state, deltas and results.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.deploy.model.ConfigurationDataGroupViolationResult;
import com.ec.upgrade.ecconfig.ConfigurationSettingRelationProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingRelated;
import com.ec.upgrade.schema.model.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationAnalysisModel {
	
	/**
	 * Built the same way again in reset, so a reset model starts with a new schema object.
	 */
	private Schema schema = Schema.buildSchema("CONFIGSCHEMA", "VERSION");
	private String selectedGroup = null;
	private SortedMap<String, ConfigurationSettingBundle> configBundles = null;
	/**
	 * Starts over an empty map so getRelationProvider never returns null, even before any bundles
	 * are set.
	 */
	private ConfigurationSettingRelationProvider relationProvider = new ConfigurationSettingRelationProvider(new TreeMap<>());
	private List<String> deltaGroups = new ArrayList<>();
	private Map<String, Map<String, ConfigurationItemGroupExtended>> deltas = new HashMap<>();
	private Map<String, SortedMap<String, ConfigurationDataGroupViolationResult>> analysisResults = new TreeMap<>();
	private Map<String, Map<String, ConfigurationItemGroup>> targetStates = new HashMap<>();
	private Map<String, ConfigurationItemGroup> sourceConfigFileContent = new HashMap<>();
	private Map<String, ConfigurationItemGroup> targetConfigFileContent = new HashMap<>();
	private List<String> allTablesOrViews = new ArrayList<>();

	public ConfigurationItemGroup getSourceConfigFileContent(String fileName) {
		return this.sourceConfigFileContent.get(fileName);
	}

	/**
	 * Blank names (null, empty or whitespace) are ignored, and a null group is stored as an empty
	 * one, so a later get with a stored name never returns null.
	 */
	public void setSourceConfigFileContent(String fileName, ConfigurationItemGroup itemGroup) {
		if (StringUtils.isBlank(fileName)) {
			return;
		}

		if (itemGroup != null) {
			this.sourceConfigFileContent.put(fileName, itemGroup);
		} else {
			this.sourceConfigFileContent.put(fileName, new ConfigurationItemGroup());
		}
	}

	public ConfigurationItemGroup getTargetConfigFileContent(String fileName) {
		return this.targetConfigFileContent.get(fileName);
	}

	public void setTargetConfigFileContent(String fileName, ConfigurationItemGroup itemGroup) {
		if (StringUtils.isBlank(fileName)) {
			return;
		}

		if (itemGroup != null) {
			this.targetConfigFileContent.put(fileName, itemGroup);
		} else {
			this.targetConfigFileContent.put(fileName, new ConfigurationItemGroup());
		}
	}

	public Schema getSchema() {
		return this.schema;
	}

	public String getSelectedGroup() {
		return selectedGroup;
	}

	public ConfigurationSettingGroup getSelectedGroupSetting() {
		return getGroupSetting(this.selectedGroup);
	}

	/**
	 * Needs setConfigBundles to have supplied a map first. Bundles are checked in their sorted key
	 * order, and the first whose hasGroup matches wins. For example, if bundles "A" and "B" both
	 * have the group, the result comes from "A". Returns null when no bundle has the group.
	 */
	public ConfigurationSettingGroup getGroupSetting(String groupName) {
		ConfigurationSettingGroup currentGroup = null;
		for (Map.Entry<String, ConfigurationSettingBundle> bndlEntry : this.configBundles.entrySet()) {
			if (bndlEntry.getValue().hasGroup(groupName)) {
				currentGroup = bndlEntry.getValue().findGroupByAnyKey(groupName);
				break;
			}
		}
		return currentGroup;
	}

	public void setSelectedGroup(String selectedGroup) {
		this.selectedGroup = selectedGroup;
	}

	public SortedMap<String, ConfigurationSettingBundle> getConfigBundles() {
		return configBundles;
	}

	/**
	 * Replaces all state derived from the bundles: the group order, the table list and the
	 * relation provider.
	 */
	public void setConfigBundles(SortedMap<String, ConfigurationSettingBundle> configBundles) {
		this.configBundles = configBundles;
		// Cleared before refilling, so repeated calls do not pile up names from earlier bundles.
		this.deltaGroups.clear();
		this.allTablesOrViews.clear();
		List<String> selected = new ArrayList<>();

		if (configBundles != null) {
			relationProvider = new ConfigurationSettingRelationProvider(configBundles);
			for (Map.Entry<String, ConfigurationSettingBundle> bndlEntry : configBundles.entrySet()) {
				for (Map.Entry<String, ConfigurationSettingGroup> grpEntry : bndlEntry.getValue().getGroups()
						.entrySet()) {
					selected.add(grpEntry.getKey());
					// Group keys and their related keys go into one list without removing
					// duplicates, so a name that is both a group and a related entry appears
					// twice.
					this.allTablesOrViews.add(grpEntry.getKey());

					for (Map.Entry<String, ConfigurationSettingRelated> relatedEntry : grpEntry.getValue().getRelated()
							.entrySet()) {
						this.allTablesOrViews.add(relatedEntry.getKey());
					}
				}
			}

			// The group order comes from the relation provider, which is built over the new
			// bundles, rather than from the bundle iteration order.
			this.deltaGroups.addAll(this.relationProvider.getGroupSequenceInSelection(selected));
		} else {
			this.relationProvider = new ConfigurationSettingRelationProvider(new TreeMap<>());
		}
	}

	public ConfigurationSettingRelationProvider getRelationProvider() {
		return this.relationProvider;
	}

	public List<String> getGroups() {
		return this.deltaGroups;
	}

	/**
	 * Leaves the selected group, the target states and the file contents untouched. Passing null
	 * to setConfigBundles swaps in an empty relation provider and clears the table list.
	 */
	public void reset() {
		this.schema = Schema.buildSchema("CONFIGSCHEMA", "VERSION");
		this.deltas.clear();
		this.analysisResults.clear();
		this.deltaGroups.clear();
		this.setConfigBundles(null);
	}

	public Map<String, ConfigurationItemGroupExtended> getGroupDelta(String groupName) {
		return this.deltas.get(groupName);
	}

	/**
	 * A null delta is stored as an empty map, so a stored group never reads back as null.
	 */
	public void setGroupDelta(String groupName, Map<String, ConfigurationItemGroupExtended> delta) {
		if (StringUtils.isBlank(groupName)) {
			return;
		}

		if (delta != null) {
			this.deltas.put(groupName, delta);
		} else {
			this.deltas.put(groupName, new HashMap<>());
		}
	}

	public void removeGroupDelta(String groupName) {
		if (StringUtils.isBlank(groupName)) {
			return;
		}

		if (this.deltas.containsKey(groupName)) {
			this.deltas.remove(groupName);
		}
	}

	public SortedMap<String, ConfigurationDataGroupViolationResult> getGroupAnalysisResult(String groupName) {
		return this.analysisResults.get(groupName);
	}

	/**
	 * Unlike the other setters, a null result is kept as null. getGroupAnalysisResult then returns
	 * null both for a missing group and for a group stored with null, and only
	 * getAnalysisResults().containsKey tells the two apart.
	 */
	public void setGroupAnalysisResult(String groupName,
			SortedMap<String, ConfigurationDataGroupViolationResult> result) {
		if (StringUtils.isBlank(groupName)) {
			return;
		}

		if (result != null) {
			this.analysisResults.put(groupName, result);
		} else {
			this.analysisResults.put(groupName, null);
		}
	}

	public void removeGroupAnalysisResult(String groupName) {
		if (StringUtils.isBlank(groupName)) {
			return;
		}

		if (this.analysisResults.containsKey(groupName)) {
			this.analysisResults.remove(groupName);
		}
	}

	/**
	 * Returns the display text of the first bundle, in key order, that has the group. Returns
	 * "UNKNOWN" when no bundles are set or none has the group.
	 */
	public String getBundleDisplayText(String groupName) {
		if (this.configBundles != null) {
			for (Map.Entry<String, ConfigurationSettingBundle> bndl : this.configBundles.entrySet()) {
				if (bndl.getValue().hasGroup(groupName)) {
					return bndl.getValue().getDisplayText();
				}
			}
			return "UNKNOWN";
		} else {
			return "UNKNOWN";
		}
	}

	public List<String> getAllTablesOrViews() {
		return this.allTablesOrViews;
	}

	/**
	 * A TreeMap keyed by group name, so callers iterating it see the groups in sorted order.
	 */
	public Map<String, SortedMap<String, ConfigurationDataGroupViolationResult>> getAnalysisResults() {
		return this.analysisResults;
	}
	
	public Map<String, ConfigurationItemGroup> getTargetState(String groupName) {
		return this.targetStates.get(groupName);
	}
	
	public void setTargetState(String groupName, Map<String, ConfigurationItemGroup> targetState) {
		if (StringUtils.isBlank(groupName)) {
			return;
		}

		if (targetState != null) {
			this.targetStates.put(groupName, targetState);
		} else {
			this.targetStates.put(groupName, new HashMap<>());
		}
	}

	public void removeTargetState(String groupName) {
		if (StringUtils.isBlank(groupName)) {
			return;
		}

		if (this.targetStates.containsKey(groupName)) {
			this.targetStates.remove(groupName);
		}
	}

}
