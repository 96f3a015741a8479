/*
 * Turns trigger names reported as added, deleted or modified into DbObjectDiff records typed
 * TRIGGER, with the status matching the override that received the name. The three overrides
 * differ only in that status and share one builder.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.schema.dto.DbObjectType;
import com.ec.upgrade.schema.model.DataModelStatus;

public class TriggerDataModelQuickDiffProvider extends DataModelQuickDiffProvider<DbObjectDiff> {
    @Override
    protected DbObjectDiff added(String added) {
        return prepareDiffResultInstance(added, DataModelStatus.ADDED);
    }
    
    @Override
    protected DbObjectDiff deleted(String deleted) {
        return prepareDiffResultInstance(deleted, DataModelStatus.DELETED);
    }
    
    @Override
    protected DbObjectDiff modified(String modified) {
        return prepareDiffResultInstance(modified, DataModelStatus.MODIFIED);
    }
    
    /**
     * Creates a new diff on each call, so every name gets its own record carrying the name as
     * given, the status and the TRIGGER type.
     */
    private DbObjectDiff prepareDiffResultInstance(String entry, DataModelStatus status) {
        DbObjectDiff diff = new DbObjectDiff();
        diff.setName(entry);
        diff.setStatus(status);
        diff.setType(DbObjectType.TRIGGER);
        return diff;
    }
}
