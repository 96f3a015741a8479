package com.ec.upgrade.ecconfig.configuration;

/**
 * Constants to support configuration elements query
 */
public interface ConfigurationQueryConstants {

}
