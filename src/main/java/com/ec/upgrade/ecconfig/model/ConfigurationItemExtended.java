/*
 * Adds a change status to a configuration item, starting at UNDEFINED; the status takes no part in
 * equals or hashCode.
 */
package com.ec.upgrade.ecconfig.model;

public class ConfigurationItemExtended extends ConfigurationItem {

	private ConfigurationItemStatus status = ConfigurationItemStatus.UNDEFINED;

	public ConfigurationItemStatus getStatus() {
		return status;
	}

	public void setStatus(ConfigurationItemStatus status) {
		this.status = status;
	}

}
