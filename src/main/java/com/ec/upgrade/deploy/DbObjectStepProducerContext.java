/*
 * Holds the inputs for database-object step producers. Only the delta path is fixed at
 * construction, and it is also used to build the SQL script content provider. The delta map and
 * the list of object names on the target start as null and are supplied later through setters,
 * before a producer reads them.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.schema.dto.DbObjectDTO;

import java.util.List;
import java.util.Map;

public final class DbObjectStepProducerContext {

    private Map<String, DbObjectDTO> delta;
    private String deltaPath;
    private SqlScriptDeltaContentProvider deltaContentProvider = null;
    /**
     * Names of the objects present on the target; a producer may treat null as an empty list, as
     * the declared-type producer does.
     */
    private List<String> targetState = null;

    public DbObjectStepProducerContext(String deltaPath) {
        this.deltaPath = deltaPath;
        // The provider receives the same path that getDeltaPath returns.
        deltaContentProvider = new SqlScriptDeltaContentProvider(this.deltaPath);

    }

    /**
     * @return the delta
     */
    public Map<String, DbObjectDTO> getDelta() {
        return delta;
    }

    /**
     * @return the deltaPath
     */
    public String getDeltaPath() {
        return deltaPath;
    }

    /**
     * @return the deltaContentProvider
     */
    public SqlScriptDeltaContentProvider getDeltaContentProvider() {
        return deltaContentProvider;
    }

    /**
     * @return the targetState
     */
    public List<String> getTargetState() {
        return targetState;
    }

    /**
     * @param targetState the targetState to set
     */
    public void setTargetState(List<String> targetState) {
        this.targetState = targetState;
    }

    /**
     * @param delta the delta to set
     */
    public void setDelta(Map<String, DbObjectDTO> delta) {
        this.delta = delta;
    }

}
