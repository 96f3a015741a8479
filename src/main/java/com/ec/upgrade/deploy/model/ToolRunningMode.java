package com.ec.upgrade.deploy.model;

/**
 * Which tool the run acts as: configuration management or upgrade.
 */
public enum ToolRunningMode {

    /** For Configuration Management Tool Mode. */
    CMT,
    /** For Upgrade Mode. */
    UPGRADE,
}
