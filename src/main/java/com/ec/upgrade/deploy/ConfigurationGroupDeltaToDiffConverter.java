/*
 * Turns a map of delta groups into a flat list of setting diffs. Each diff is keyed by its map key
 * and added in the map's iteration order. Each group's status is folded into the diff status set.
 * A null map yields an empty list.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.diff.model.ConfigurationSettingDiff;
import com.ec.upgrade.diff.model.ConfigurationSettingDiffStatus;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ConfigurationGroupDeltaToDiffConverter {  
    
    /**
     * Converts the group delta into a list of setting diffs.
     *
     * @param groupDelta the group delta
     * @return the list
     */
    public static List<ConfigurationSettingDiff> convert(Map<String, ConfigurationItemGroupExtended> groupDelta) {
        List<ConfigurationSettingDiff> r = new ArrayList<>();
        if (groupDelta == null) {
            return r;
        }
        for (Entry<String, ConfigurationItemGroupExtended> grpEntry : groupDelta.entrySet()) {
            ConfigurationSettingDiff diff = new ConfigurationSettingDiff();
            diff.setKey(grpEntry.getKey());
            ConfigurationItemStatus status = grpEntry.getValue().getStatus();
            // Any status other than the four checked here leaves the diff's status unset, but the
            // diff is still added to the list.
            if (status == ConfigurationItemStatus.ADDED) {
                diff.setStatus(ConfigurationSettingDiffStatus.ADDED);
            } else if (status == ConfigurationItemStatus.DELETED) {
                diff.setStatus(ConfigurationSettingDiffStatus.DELETED);
            } else if (status == ConfigurationItemStatus.MODIFIED || status == ConfigurationItemStatus.UNDEFINED) {
                diff.setStatus(ConfigurationSettingDiffStatus.MODIFIED);
            }
            r.add(diff);
        }
        return r;
    }
    
}
