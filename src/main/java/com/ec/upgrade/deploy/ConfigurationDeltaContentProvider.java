package com.ec.upgrade.deploy;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

/**
 * The base class for extraction of delta content.
 * Version of the group that has been defined in source configuration and corresponds to delta content available
 * within <code>ConfigurationItemGroupExtended</code> instance - method {@link #getSourceConfiguration(String) 
 * getSourceConfiguration} provides it.
 *
 */
public abstract class ConfigurationDeltaContentProvider extends AbstractDeltaContentProvider {

    /**
     * Instantiates a new configuration delta content provider.
     * @param deltaRootPath the delta root path
     */
    public ConfigurationDeltaContentProvider(String deltaRootPath) {
        super(deltaRootPath);
    }
    
    /**
     * Gets the source configuration.
     *
     * @param key the key
     * @return the source configuration
     */
    public abstract ConfigurationItemGroup getSourceConfiguration(String key);
    
    /**
     * Gets the target configuration.
     *
     * @param key the key
     * @return the target configuration
     */
    public abstract ConfigurationItemGroup getTargetConfiguration(String key);
}
