/*
 * Holds the four switches that choose which kinds of objects a create run compares; ConnectionMain
 * sets them from the COMPARE_* settings.
 */
package com.ec.upgrade.batch.model;

/**
 * Which object kinds a create run compares. Nothing is selected at first.
 */
public class DBSelectOptionsModel {
	private boolean dataModelSelected;
	private boolean viewsPackagesTriggersSelected;
	private boolean classSelected;
	private boolean configurationsSelected;

	/**
	 * This is false when all four switches are off, which is the state of a new instance.
	 */
	public boolean isAnyOptionSelected() {
		return dataModelSelected || viewsPackagesTriggersSelected || classSelected || configurationsSelected;
	}

	public boolean isDataModelSelected() {
		return dataModelSelected;
	}

	public void setDataModelSelected(boolean dataModelSelected) {
		this.dataModelSelected = dataModelSelected;
	}

	public boolean isViewsPackagesTriggersSelected() {
		return viewsPackagesTriggersSelected;
	}

	public void setViewsPackagesTriggersSelected(boolean viewsPackagesTriggersSelected) {
		this.viewsPackagesTriggersSelected = viewsPackagesTriggersSelected;
	}

	public boolean isClassSelected() {
		return classSelected;
	}

	public void setClassSelected(boolean classSelected) {
		this.classSelected = classSelected;
	}

	public boolean isConfigurationsSelected() {
		return configurationsSelected;
	}

	public void setConfigurationsSelected(boolean configurationsSelected) {
		this.configurationsSelected = configurationsSelected;
	}
}
