/*
 * Turns each added, deleted or modified package name reported by the base quick diff into a
 * DbObjectDiff carrying that status and the PACKAGE object type.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.schema.dto.DbObjectType;
import com.ec.upgrade.schema.model.DataModelStatus;

public class PackageDataModelQuickDiffProvider extends DataModelQuickDiffProvider<DbObjectDiff> {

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
	 * Shared by all three callbacks so every diff is filled the same way; only the status differs
	 * between them.
	 */
	private DbObjectDiff prepareDiffResultInstance(String entry, DataModelStatus status) {
		DbObjectDiff diff = new DbObjectDiff();
		diff.setName(entry);
		diff.setStatus(status);
		diff.setType(DbObjectType.PACKAGE);
		return diff;
	}
}
