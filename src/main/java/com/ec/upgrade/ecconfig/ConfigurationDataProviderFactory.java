/*
 * Contract for creating ConfigurationDataProvider instances.
 */
package com.ec.upgrade.ecconfig;

/**
 * ConfigurationDataProviderFactory interface defines a method to create a ConfigurationDataProvider instance.
 *
 */
public interface ConfigurationDataProviderFactory {
	ConfigurationDataProvider create();
}
