package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.ClassConfigurationDiff;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds one comparison's differences plus the source and target configuration groups. Both maps
 * start as TreeMaps, so keys iterate in sorted order. The setters replace them with whatever map
 * is passed, which may not keep that order. Getters return the stored collections themselves, so
 * callers change this result when they modify them.
 */
public class ClassCompareResult {

    private List<ClassConfigurationDiff> differences = new ArrayList<>();
    private Map<String, ConfigurationItemGroup> sourceConfiguration = new TreeMap<>();
    private Map<String, ConfigurationItemGroup> targetConfiguration = new TreeMap<>();

    public ClassCompareResult() {
    
    }

    /**
     * Get delta differences
     *
     * @return Differences
     */
    public List<ClassConfigurationDiff> getDifferences() {
        return differences;
    }

    /**
     * Set differences to delta object
     *
     * @param differences
     */
    public void setDifferences(List<ClassConfigurationDiff> differences) {
        this.differences = differences;
    }

    /**
     * Get source metadata configuration groups
     *
     * @return Configuration items
     */
    public Map<String, ConfigurationItemGroup> getSourceConfiguration() {
        return sourceConfiguration;
    }

    /**
     * Set configuration to source configuration
     *
     * @param sourceConfiguration
     */
    public void setSourceConfiguration(Map<String, ConfigurationItemGroup> sourceConfiguration) {
        this.sourceConfiguration = sourceConfiguration;
    }

    /**
     * Get target metadata configuration groups
     *
     * @return Configuration items
     */
    public Map<String, ConfigurationItemGroup> getTargetConfiguration() {
        return targetConfiguration;
    }

    /**
     * Set configuration to target configuration
     *
     * @param targetConfiguration
     */
    public void setTargetConfiguration(Map<String, ConfigurationItemGroup> targetConfiguration) {
        this.targetConfiguration = targetConfiguration;
    
    }
}
