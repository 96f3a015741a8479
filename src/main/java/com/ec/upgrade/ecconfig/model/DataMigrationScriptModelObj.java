/*
 * Groups the script names found for one module; the script list starts empty.
 */
package com.ec.upgrade.ecconfig.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data-migration scripts one module folder of a release holds.
 */
public class DataMigrationScriptModelObj {

	private String moduleName;
	private List<String> scriptNames = new ArrayList<String>();

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public List<String> getScriptNames() {
		return scriptNames;
	}

	/**
	 * Stored as given, not copied; null is accepted and is then what getScriptNames returns.
	 */
	public void setScriptNames(List<String> scriptNames) {
		this.scriptNames = scriptNames;
	}
}
