package com.ec.upgrade.deploy.model;

/**
 * Execution step context for building the view and report layer of a class
 * 
 * 
 */
public class BuildClassViewStepContext extends AbstractDeltaExecutionStepContext {

	private String className;

	public String getClassName() {
		return className;
	}

	/**
	 * Setting the class name also overwrites the step description.
	 */
	public void setClassName(String className) {
		this.className = className;
		setDescription(String.format("Building view and report layer for class %s", className));
	}

}
