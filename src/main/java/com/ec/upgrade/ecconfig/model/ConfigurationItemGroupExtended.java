/*
 * Adds a change status, starting at UNDEFINED, to a group of related configuration items; equals
 * and hashCode ignore it.
 */
package com.ec.upgrade.ecconfig.model;

public class ConfigurationItemGroupExtended extends
		ConfigurationItemGroup {

	private ConfigurationItemStatus status = ConfigurationItemStatus.UNDEFINED; 
	
	public ConfigurationItemStatus getStatus() {
		return status;
	}

	public void setStatus(ConfigurationItemStatus status) {
		this.status = status;
	}

	
}
