package com.ec.upgrade.batch.deploy.main;

/**
 * Output of a create run: the YAML delta package or SQL*Plus scripts.
 */
public enum DeltaPackageType {

	/** YAML delta package, deployed by the deploy run. */
	YML,
	/** SQL*Plus scripts. */
	SQL,
}
