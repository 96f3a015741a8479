/*
 * Contract for anything that fetches configuration groups keyed by class name, surfacing database
 * errors as SQLException.
 */
package com.ec.upgrade.ecconfig;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

import java.sql.SQLException;
import java.util.Map;

/**
 * ConfigurationDataProvider interface specifies the functionality that is
 * required to be supported by providers of configuration data.
 *
 */
public interface ConfigurationDataProvider {
	/**
	 * Implementations may return an empty map when there is nothing to read.
	 */
	Map<String, ConfigurationItemGroup> fetchConfigurationData() throws SQLException;
}
