/*
 * Immutable-by-constructor result for one database object, giving its name, object type, model
 * status and violation severity.
 */
package com.ec.upgrade.deploy.model;

import com.ec.upgrade.schema.dto.DbObjectType;
import com.ec.upgrade.schema.model.DataModelStatus;

import org.apache.commons.lang3.StringUtils;

public class DbObjectsViolationResult {

    private String name;
    private ViolationType violationType = ViolationType.NONE;
    private DbObjectType dbObjectType = DbObjectType.UNDEFINED;
    private DataModelStatus dbModelStatus = DataModelStatus.UNDEFINED;

    /**
     * Checks run in the order name, object type, violation type, model status, so only the first
     * missing argument is reported.
     */
    public DbObjectsViolationResult(String name, ViolationType violationType, DbObjectType dbObjectType, DataModelStatus dataModelStatus) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Provide dbObject name");
        } else if (dbObjectType == null) {
            throw new IllegalArgumentException("Provide dbObject type");
        } else if (violationType == null) {
            throw new IllegalArgumentException("Provide violation type");
        } else if (dataModelStatus == null) {
            throw new IllegalArgumentException("Provide data model status");
        }

        this.name = name;
        this.violationType = violationType;
        this.dbObjectType = dbObjectType;
        this.dbModelStatus = dataModelStatus;
    }

    public String getName() {
        return name;
    }

    public ViolationType getViolationType() {
        return violationType;
    }

    /**
     * True only for MAJOR, MINOR or WARN.
     */
    public boolean hasViolation() {
        if (violationType != ViolationType.NONE) {
            if (violationType == ViolationType.MAJOR || violationType == ViolationType.MINOR || violationType == ViolationType.WARN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns 0 or 1, since each result covers a single object.
     */
    public int getNumberOfViolationsInGroup() {
        int i = 0;
        if (hasViolation()) {
            i++;
        }

        return i;
    }

    public DbObjectType getDbObjectType() {
        return dbObjectType;
    }

    public DataModelStatus getDbModelStatus() {
        return dbModelStatus;
    }

    /**
     * Unlike the constructor this accepts null; hasViolation then returns false.
     */
    public void setViolationType(ViolationType violationType) {
        this.violationType = violationType;
    }
}
