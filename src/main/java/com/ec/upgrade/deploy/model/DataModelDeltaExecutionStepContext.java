/*
 * Carries one data-model delta statement and whether it should run; by default it is executed.
 */
package com.ec.upgrade.deploy.model;

public class DataModelDeltaExecutionStepContext extends AbstractDeltaExecutionStepContext {

    private DeltaExecutionIndicator executionIndicator = DeltaExecutionIndicator.EXECUTE;
    private String statement;

    public DeltaExecutionIndicator getExecutionIndicator() {
        return executionIndicator;
    }

    public void setExecutionIndicator(DeltaExecutionIndicator executionIndicator) {
        this.executionIndicator = executionIndicator;
    }

    public String getStatement() {
        return statement;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }
}
