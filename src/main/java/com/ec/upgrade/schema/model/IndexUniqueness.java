/*
 * Unique, non-unique or unknown value that an Index holds, starting at UNKNOWN.
 */
package com.ec.upgrade.schema.model;

public enum IndexUniqueness {

	UNIQUE, NONUNIQUE, UNKNOWN;

}
