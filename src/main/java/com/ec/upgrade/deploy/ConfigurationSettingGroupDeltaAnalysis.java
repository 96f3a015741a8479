/*
 * Binds the generic delta analysis to one setting group. It creates plain group and related-item
 * result objects and labels them from the group's display texts. The group is fixed at
 * construction and must not be null. The base constructor checks the intent modifier before this
 * check runs.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.ConfigurationDataGroupViolationResult;
import com.ec.upgrade.deploy.model.ConfigurationDataViolationResult;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationSetting;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;

import java.util.Map.Entry;

public class ConfigurationSettingGroupDeltaAnalysis extends ConfigurationDeltaAnalysis<ConfigurationDataGroupViolationResult, ConfigurationDataViolationResult> {
	
	/**
	 * Supplies display texts for both group labels and related-item labels.
	 */
	private ConfigurationSettingGroup group;
	
	/**
     * Instantiates a new configuration setting delta analysis.
     *
     * @param deltaIntentModifier the delta intent modifier
     * @param group the group
     */
    public ConfigurationSettingGroupDeltaAnalysis(AbstractConfigurationModifyDeltaIntent deltaIntentModifier, ConfigurationSettingGroup group) {
		super(deltaIntentModifier);
		if (group == null) {
			throw new IllegalArgumentException("Provide group setting configuration");
		}
		this.group = group;
	}

	@Override
	protected ConfigurationDataGroupViolationResult getInstanceOfGroupViolationResult() {
		return new ConfigurationDataGroupViolationResult();
	}

	@Override
	protected ConfigurationDataViolationResult getInstanceOfViolationResult() {
		return new ConfigurationDataViolationResult();
	}

	@Override
	protected void setGroupLabel(ConfigurationDataGroupViolationResult theGroup, Entry<String, ConfigurationItemGroupExtended> deltaEntry) {
		// For example, a group displayed as "Meters" with delta key "M1" gets the label "Meters:
		// M1".
		theGroup.setLabel(String.format("%s: %s", group.getDisplayText(), deltaEntry.getKey()));
	}

	@Override
	protected void setRelatedItemLabel(ConfigurationDataViolationResult theRelatedItem) {
		// A related result carries its table name under key "T". That name selects which related
		// setting of the group supplies the display text.
		String tableName = (String) theRelatedItem.getKeyValue("T");
		ConfigurationSetting related = group.findRelatedByKey(tableName);
		theRelatedItem.setLabel(String.format("%s: %s", related.getDisplayText(), theRelatedItem.getConfigurationItemKey()));
	}

}
