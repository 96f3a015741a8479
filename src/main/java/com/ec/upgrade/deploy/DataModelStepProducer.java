/*
 * Base class for producers that turn a data-model delta into execution steps. It keeps the shared
 * context and exposes its values through getters that return null when the context is null. It
 * also builds the file paths of optional data-migration scripts inside the delta folder.
 * Subclasses read these values and paths in getSteps to assemble their step lists.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.Schema;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public abstract class DataModelStepProducer {
    
    /**
     * Set once by the constructor, and the only source of the delta, schemas, tablespaces, roles
     * and paths that subclasses use.
     */
    private DataModelStepProducerContext context;
    
    public DataModelStepProducer (DataModelStepProducerContext context) {
        this.context = context;
    }
    
    public DataModelStepProducerContext getContext() {
        return context;
    }

    /**
     * These context getters tolerate a null context by returning null, so callers must handle null
     * values.
     */
    public Map<String, TableDTO> getDelta() {
        return context != null ? context.getDelta() : null;
    }

    public Schema getTargetSchema() {
        return context != null ? context.getTargetSchema() : null;
    }
    
    public Schema getSourceSchema() {
        return context != null ? context.getSourceSchema() : null;
    }

    public TableDataModelDeltaContentProvider getDeltaContentProvider() {
        return context != null ? context.getDeltaContentProvider() : null;
    }
    
    public String getDataSpace() {
        return context != null ? context.getDataSpace() : null;
    }

    public String getIndexSpace() {
        return context != null ? context.getIndexSpace() : null;
    }

    public String getWriteRole() {
        return context != null ? context.getWriteRole() : null;
    }

    public String getReadRole() {
        return context != null ? context.getReadRole() : null;
    }
    
    /**
     * Subclasses substitute this value for the "&operation" placeholder in the scripts they load.
     */
    public String getOperation() {
    	return context != null ? context.getOperation() : null;
    }
    
    public String getOutputFormat() {
    	return context != null ? context.getOutputFormat() : null;
    }
    
    /**
     * Unlike the getters above, every path builder reads the context without a null check, so it
     * needs a non-null context. For example, table T and column C give
     * <deltaPath>/DataMigrationScripts/NOTNULL.T.C.sql.
     */
    public String getNotNullDataMigrationSqlPath(String table, String column) {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", 
                String.format("NOTNULL.%s.%s.sql", table, column)).toString();
    }
    
    public String getPostColumnAddDataMigrationSqlPath(String table, String column) {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", 
                String.format("POSTADDCOLUMN.%s.%s.sql", table, column)).toString();
    }
    
    public String getPostDropConstraintDataMigrationSqlPath(String table, String column) {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", 
                String.format("POSTDROPCONSTRAINT.%s.%s.sql", table, column)).toString();
    }

    public String getPreColumnDataTypeModifyDataMigrationSqlPath(String table, String column) {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", 
                       String.format("PRECOLUMNTYPEMODIFY.%s.%s.sql", table, column)).toString();
    }

    public String getPreDropColumnDataMigrationSqlPath(String table, String column) {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", 
                String.format("PREDROPCOLUMN.%s.%s.sql", table, column)).toString();
    }
    
    /**
     * The "all" variants take no table or column and point to one fixed file per phase.
     */
    public String getPreAllDropColumnDataMigrationSqlPath() {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", "PREDROPALLCOLUMN.sql").toString();
    }
    
    public String getPreDropTableDataMigrationSqlPath(String table) {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", 
                String.format("PREDROPTABLE.%s.sql", table)).toString();
    }
    
    public String getPreAllDropTableDataMigrationSqlPath() {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", "PREDROPALLTABLE.sql").toString();
    }
    
    public String getPostTableAddDataMigrationSqlPath(String table) {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", 
                String.format("POSTADDTABLE.%s.sql", table)).toString();
    }
    
    public String getPostTableModifyDataMigrationSqlPath(String table) {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", 
                String.format("POSTMODIFYTABLE.%s.sql", table)).toString();
    }
    
    public String getPostDataModelChangesDataMigrationSqlPath() {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", "POSTDATAMODEL.sql").toString();
    }
    
    public String getPreCodeGenDataMigrationSqlPath() {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", "PRECODEGEN.sql").toString();
    }
    
    public String getPostCodeGenDataMigrationSqlPath() {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", "POSTCODEGEN.sql").toString();
    }
    
    public String getPostUpgradeDataMigrationSqlPath() {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", "POSTUPGRADE.sql").toString();
    }

    /**
     * The file name is mixed case, PreUpgrade.sql, unlike the upper-case names of the other phase
     * files, and it must match exactly on case-sensitive file systems.
     */
    public String getPreUpgradeDataMigrationSqlPath() {
        return Paths.get(context.getDeltaPath(), "DataMigrationScripts", "PreUpgrade.sql").toString();
    }
    
    /**
     * This is the only builder that points into the Utilities folder rather than
     * DataMigrationScripts.
     */
    public String getPreUpgradeScriptsPath() {
        return Paths.get(context.getDeltaPath(), "Utilities", "pre_upgrade_script.sql").toString();
    }
    
    public String getPreDeltaDeploymentSqlPath(){
    	return Paths.get(context.getDeltaPath(), "DataMigrationScripts", "PreDeltaDeployment.sql").toString();
    }

    /**
     * Each subclass returns its steps in the order they should run.
     */
    public abstract List<DataModelDeltaExecutionStepContext> getSteps();

}
