package com.ec.upgrade.deploy.model;

/**
 * Mode a delta is deployed or scripted in; the deploy counterpart of ToolRunningMode.
 */
public enum DeployModeStatus {

    /** Configuration management (ToolRunningMode.CMT). */
    CONFIGURATION_MANAGEMENT_MODE,
    /** Upgrade (ToolRunningMode.UPGRADE). */
    UPGRADE_MODE,
}
