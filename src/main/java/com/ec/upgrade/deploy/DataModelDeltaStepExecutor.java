/*
 * Runs one data-model step against the database held by the base executor. Any previous failure on
 * the step is cleared first. A SQLException is recorded on the step and swallowed, except when its
 * cause is a SQLRecoverableException, which is rethrown to the caller.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.infrastructure.Database;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;

public class DataModelDeltaStepExecutor extends AbstractDeltaStepExecutor<DataModelDeltaExecutionStepContext> {
    
    public DataModelDeltaStepExecutor(Database database) {
        super(database);
    }

    /**
     * Execute an atomic step.
     * @param step
     * @throws SQLException 
     */
    @Override
    public void execute(DataModelDeltaExecutionStepContext step) throws SQLException {
        // A null step is ignored without error.
        if (step != null) {
            step.setFailureReason(null); //Reset failure reason.
            // Steps with any other indicator, such as skipped steps, run nothing and keep a null
            // failure reason.
            if (step.getExecutionIndicator() == DeltaExecutionIndicator.EXECUTE) {
                try {
                    getDatabase().executeStatement(step.getStatement());
                } catch (SQLException e) {
                    step.setFailureReason(e);
                    // Only a recoverable cause escapes; every other SQL failure returns normally
                    // and is visible only through the step's failure reason.
                    if (e.getCause() != null) {
                        if (e.getCause() instanceof SQLRecoverableException) {
                            throw e;
                        }
                    }
                }
            }
        }
    }

}
