package com.ec.upgrade.deploy.model;

import com.ec.upgrade.schema.dto.DbObjectDTO;

import java.util.HashMap;
import java.util.Map;

/**
 * Groups database objects to drop by kind. Each map starts empty and is returned as is, so callers
 * fill it through the getters. The setters replace the whole map and accept null.
 */
public class DropAutoGenObject {

    private Map<String, DbObjectDTO> packages = new HashMap<>();
    private Map<String, DbObjectDTO> views = new HashMap<>();
    private Map<String, DbObjectDTO> apJnTriggers = new HashMap<>();
    private Map<String, DbObjectDTO> iuTriggers = new HashMap<>();

    /**
     * @return the packages
     */
    public Map<String, DbObjectDTO> getPackages() {
        return packages;
    }

    /**
     * @param packages the packages to set
     */
    public void setPackages(Map<String, DbObjectDTO> packages) {
        this.packages = packages;
    }

    /**
     * @return the views
     */
    public Map<String, DbObjectDTO> getViews() {
        return views;
    }

    /**
     * @param views the views to set
     */
    public void setViews(Map<String, DbObjectDTO> views) {
        this.views = views;
    }

    /**
     * @return the apJnTriggers
     */
    public Map<String, DbObjectDTO> getApJnTriggers() {
        return apJnTriggers;
    }

    /**
     * @param apJnTriggers the apJnTriggers to set
     */
    public void setApJnTriggers(Map<String, DbObjectDTO> apJnTriggers) {
        this.apJnTriggers = apJnTriggers;
    }

    /**
     * @return the iuTriggers
     */
    public Map<String, DbObjectDTO> getIuTriggers() {
        return iuTriggers;
    }

    /**
     * @param iuTriggers the iuTriggers to set
     */
    public void setIuTriggers(Map<String, DbObjectDTO> iuTriggers) {
        this.iuTriggers = iuTriggers;
    }

}
