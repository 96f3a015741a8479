/*
 * Carries the inputs shared by data-model step producers: the delta tables, the target and source
 * schemas, and the delta folder path. Both constructors build a table content provider from the
 * delta path. The shorter constructor leaves the source schema and the output format null. The
 * tablespaces, roles and operation start as null and must be set through their setters before
 * producers read them.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.infrastructure.SqlScriptBlockProvider;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.Schema;

import java.util.List;
import java.util.Map;

public final class DataModelStepProducerContext {
    
    private Map<String, TableDTO> delta;
    private Schema targetSchema;
    private Schema sourceSchema;
    private String deltaPath;
    /**
     * Bound to the delta path given at construction; there is no setter for the path, so the
     * provider and the path stay consistent.
     */
    private TableDataModelDeltaContentProvider deltaContentProvider = null;
    private String dataSpace = null;
    private String indexSpace = null;
    private String readRole = null;
    private String writeRole = null;
    /**
     * Each context owns its own block provider, and getScriptBlocks delegates to it with the given
     * file path.
     */
    private SqlScriptBlockProvider sqlScriptBlockProvider = new SqlScriptBlockProvider();
    private String operation;
    private String outputFormat;
    
    public DataModelStepProducerContext(Map<String, TableDTO> delta, 
            Schema targetSchema, String deltaPath) {
        this.delta = delta;
        this.targetSchema = targetSchema;
        this.deltaPath = deltaPath;
        deltaContentProvider = new TableDataModelDeltaContentProvider(this.deltaPath);
    }
    
    /**
     * Only this constructor sets the source schema and the output format; the output format has no
     * setter afterwards.
     */
    public DataModelStepProducerContext(Map<String, TableDTO> delta,
            Schema targetSchema, Schema sourceSchema, String deltaPath, String outputFormat) {
        this.delta = delta;
        this.targetSchema = targetSchema;
        this.sourceSchema = sourceSchema;
        this.deltaPath = deltaPath;
        deltaContentProvider = new TableDataModelDeltaContentProvider(this.deltaPath);
        this.outputFormat = outputFormat;
    }
    
    public Map<String, TableDTO> getDelta() {
        return delta;
    }
    
    public Schema getTargetSchema() {
        return targetSchema;
    }
    
    public Schema getSourceSchema() {
        return sourceSchema;
    }

    public String getDeltaPath() {
        return deltaPath;
    }

    public TableDataModelDeltaContentProvider getDeltaContentProvider() {
        return deltaContentProvider;
    }
    
    public String getDataSpace() {
        return dataSpace;
    }

    public void setDataSpace(String dataSpace) {
        this.dataSpace = dataSpace;
    }

    public String getIndexSpace() {
        return indexSpace;
    }

    public void setIndexSpace(String indexSpace) {
        this.indexSpace = indexSpace;
    }

    public String getReadRole() {
        return readRole;
    }
    
    public void setReadRole(String readRole) {
        this.readRole = readRole;
    }
    
    public String getWriteRole() {
        return writeRole;
    }
    
    public void setWriteRole(String writeRole) {
        this.writeRole = writeRole;
    }

    /**
     * Gets the script blocks from a file.
     * @param filePath
     * @return
     */
    public List<String> getScriptBlocks(String filePath) {
        return sqlScriptBlockProvider.getScriptBlocks(filePath);
    }

    /**
     * @return the operation
     */
    public String getOperation() {
        return this.operation;
    }

    /**
     * @param operation the operation to set
     */
    public void setOperation(String operation) {
        // Producers use this value to fill the "&operation" placeholder, so it should be set
        // before steps are produced.
        this.operation = operation;
    }

	public String getOutputFormat() {
		return outputFormat;
	}
    
    
}
