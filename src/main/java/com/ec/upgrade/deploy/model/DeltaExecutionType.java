package com.ec.upgrade.deploy.model;

/**
 * Delta execution type.
 * 
 */
public enum DeltaExecutionType {

    /** Forward Execution Type. */
    FORWARD,

    /** Backward Execution Type. */
    BACKWARD,
}
