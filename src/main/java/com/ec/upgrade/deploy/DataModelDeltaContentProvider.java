package com.ec.upgrade.deploy;

import com.ec.upgrade.schema.dto.TableDTO;

/**
 * Base for providers that read source and target table definitions from the delta rooted at
 * deltaRootPath.
 */
public abstract class DataModelDeltaContentProvider {
    
    private String deltaRootPath;
    
    public DataModelDeltaContentProvider(String deltaRootPath) {
        this.deltaRootPath = deltaRootPath;
    }
    
    /**
     * Gets the source Table details from delta.
     * @param table
     * @return
     */
    public abstract TableDTO getSourceTableDTO(String table);
    
    /**
     * Gets the target Table details from delta.
     * @param table
     * @return
     */
    public abstract TableDTO getTargetTableDTO(String table);
    
    /**
     * Resets the provider.
     */
    public abstract void reset();

}
