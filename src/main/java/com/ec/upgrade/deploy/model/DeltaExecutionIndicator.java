/*
 * Tells whether a data-model delta statement is run or skipped.
 */
package com.ec.upgrade.deploy.model;

public enum DeltaExecutionIndicator {
    EXECUTE, SKIP;
}
