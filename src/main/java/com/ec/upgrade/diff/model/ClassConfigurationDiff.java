/*
 * Holds one class-level difference between two configurations: a name, a status, a type and an app
 * space code. Fields default to empty strings or UNDEFINED rather than null, and instances sort by
 * name alone.
 */
package com.ec.upgrade.diff.model;

public class ClassConfigurationDiff implements Comparable<ClassConfigurationDiff> {
	
	private String name = "";
	private ClassConfigurationDiffStatus status = ClassConfigurationDiffStatus.UNDEFINED;
	private String type = "";
	private String appSpaceCode = "";
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ClassConfigurationDiffStatus getStatus() {
		return status;
	}
	public void setStatus(ClassConfigurationDiffStatus status) {
		this.status = status;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getAppSpaceCode() {
		return appSpaceCode;
	}
	public void setAppSpaceCode(String appSpaceCode) {
		this.appSpaceCode = appSpaceCode;
	}
	@Override
	public int compareTo(ClassConfigurationDiff compareObj) {
		// Diffs with equal names compare as 0 whatever their status or type, and setName(null)
		// makes this throw NullPointerException.
		return this.name.compareTo(compareObj.getName());
	}
	
}
