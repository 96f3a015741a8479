package com.ec.upgrade.schema.model;

/**
 * Specifies status of the entity against compared source database
 */
public enum DataModelStatus {

	UNDEFINED, ADDED, DELETED, MODIFIED;

}
