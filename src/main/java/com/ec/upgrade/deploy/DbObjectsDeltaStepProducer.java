/*
 * Contract for producers that turn a database-object context into a list of execution steps.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;

import java.util.List;

public interface DbObjectsDeltaStepProducer {
    
    public List<DataModelDeltaExecutionStepContext> getSteps(DbObjectStepProducerContext ctx);

}
