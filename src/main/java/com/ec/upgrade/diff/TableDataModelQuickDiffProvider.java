package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.schema.dto.DbObjectType;
import com.ec.upgrade.schema.model.DataModelStatus;

/**
 * Provides the quick diff entries for tables: the ones that are new from source to
 * target, deleted from one to the other and the ones modified, each typed as a table.
 */
public class TableDataModelQuickDiffProvider extends DataModelQuickDiffProvider<DbObjectDiff> {

    /**
     * Each hook wraps a name in a new DbObjectDiff with the matching delta status; the type is
     * always TABLE.
     */
    @Override
    protected DbObjectDiff added(String added) {
        return this.prepareDiffResultInstance(added, DataModelStatus.ADDED);
    }

    @Override
    protected DbObjectDiff deleted(String deleted) {
        return this.prepareDiffResultInstance(deleted, DataModelStatus.DELETED);
    }

    @Override
    protected DbObjectDiff modified(String modified) {
        return this.prepareDiffResultInstance(modified, DataModelStatus.MODIFIED);
    }

    /**
     * Builds a fresh instance per call, so no two diff entries share state.
     */
    private DbObjectDiff prepareDiffResultInstance(String entry,
                                                          DataModelStatus status ) {
        DbObjectDiff diff = new DbObjectDiff();
        diff.setName(entry);
        diff.setStatus(status);
        diff.setType(DbObjectType.TABLE);
        return diff;
    }
}
