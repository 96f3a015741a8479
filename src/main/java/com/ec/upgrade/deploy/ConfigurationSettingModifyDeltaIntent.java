/*
 * Modify-delta intent that only supplies the group table name given at construction; a null name
 * throws IllegalArgumentException, all other behaviour comes from the superclass.
 */
package com.ec.upgrade.deploy;

public class ConfigurationSettingModifyDeltaIntent extends AbstractConfigurationModifyDeltaIntent {
	private String name;

	public ConfigurationSettingModifyDeltaIntent(ConfigurationDeltaContentProvider contentProvider,String groupName) {
			super(contentProvider);
			if (groupName == null) {
				throw new IllegalArgumentException("Please provide proper configuration group");
			}
			this.name=groupName;
		}

	@Override
	public String getGroupTableName() {
		return name;
	}
}
