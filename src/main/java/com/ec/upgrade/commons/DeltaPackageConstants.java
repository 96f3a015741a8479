/*
 * Keeps the file names in one place, so every reader and writer of upgradeConfig.properties and of
 * the execution configuration uses the same name.
 */
package com.ec.upgrade.commons;

/**
 * Names of the files the headless runs read and write.
 */
public final class DeltaPackageConstants
{
    /**
     * Settings of the headless runs, read from the working directory.
     */
    public static final String UPGRADE_CONFIG_FILE = "upgradeConfig.properties";

    /**
     * The execution configuration a create run writes into the delta package for the deploy run.
     */
    public static final String DELTA_EXECUTION_CONFIG_FILE = "DeltaExecutionConfiguration.yml";

    /**
     * Private, and the class is final, so it is never instantiated or extended.
     */
    private DeltaPackageConstants()
    {
    }
}
