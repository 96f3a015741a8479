/*
 * Holds the configuration bundles of a run, a tree built from them, and the list of checked tree
 * nodes. setConfiguration rebuilds the tree and clears the checked list in one step. SummaryMain
 * later reads the checked group and related keys and filters the configuration by them.
 */
package com.ec.upgrade.batch.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

/**
 * The configuration settings of a run as a tree of bundles, groups and related settings, and
 * the nodes checked for the delta.
 */
public class ConfigurationModel {
	private static final ILogger LOGGER = LoggerFactory.getLogger(ConfigurationModel.class);

	private SortedMap<String, ConfigurationSettingBundle> configuration = new TreeMap<>();
	private final Map<String, CMTConfigBundleTreeModel> bundles = new TreeMap<>();
	/**
	 * The checked list holds the node objects themselves, which can be bundle, group or related
	 * nodes.
	 */
	private final List<Object> checkedObjsList = new ArrayList<>();

	public SortedMap<String, ConfigurationSettingBundle> getConfiguration() {
		return configuration;
	}

	/**
	 * Stores the configuration and builds its tree anew; nothing stays checked. A missing
	 * configuration is kept as an empty one.
	 */
	public void setConfiguration(SortedMap<String, ConfigurationSettingBundle> configuration) {
		if (configuration == null) {
			LOGGER.log(LogType.WARN, "No configuration settings were found; no configuration group is compared.");
			configuration = new TreeMap<>();
		}
		this.configuration = configuration;
		// Both are cleared because the old nodes are replaced by new ones and would no longer
		// belong to the tree.
		bundles.clear();
		checkedObjsList.clear();
		for (Map.Entry<String, ConfigurationSettingBundle> bundle : configuration.entrySet()) {
			CMTConfigBundleTreeModel bundleNode = new CMTConfigBundleTreeModel(bundle.getKey());
			// Groups are added in the iteration order of the bundle's group map, and related
			// settings in the order of their key set.
			for (Map.Entry<String, ConfigurationSettingGroup> group : bundle.getValue().getGroups().entrySet()) {
				CMTConfigGroupTreeModel groupNode = new CMTConfigGroupTreeModel(group.getKey());
				for (String related : group.getValue().getRelated().keySet()) {
					groupNode.getRelated().add(new CMTConfigRelatedTreeModel(related));
				}
				bundleNode.getGroups().add(groupNode);
			}
			bundles.put(bundle.getKey(), bundleNode);
		}
	}

	public Map<String, CMTConfigBundleTreeModel> getBundles() {
		return bundles;
	}

	public List<Object> getCheckedObjsList() {
		return checkedObjsList;
	}
}
