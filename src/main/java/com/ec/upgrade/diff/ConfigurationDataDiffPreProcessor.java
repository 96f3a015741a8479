/*
 * Contract for a step that adjusts the source and target configuration maps in place before they
 * are diffed; since process returns nothing, its effect shows only in the maps passed in.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

import java.util.Map;

public interface ConfigurationDataDiffPreProcessor {
    void process(Map<String, ConfigurationItemGroup> source, Map<String, ConfigurationItemGroup> target);
}
