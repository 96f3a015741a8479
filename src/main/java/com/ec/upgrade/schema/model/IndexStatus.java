/*
 * Invalid, valid or unknown status that an Index holds, starting at UNKNOWN.
 */
package com.ec.upgrade.schema.model;

public enum IndexStatus {

	INVALID, VALID, UNKNOWN;

}
