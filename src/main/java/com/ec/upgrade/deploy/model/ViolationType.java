package com.ec.upgrade.deploy.model;

/**
 * Severity of a view violation.
 */
public enum ViolationType {

    /**
     * ViewViolationResult counts only MAJOR, MINOR and WARN as violations.
     */
    NONE, MAJOR, MINOR, OVERRIDE, INFO, WARN
}
