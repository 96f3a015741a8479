/*
 * Disabled, enabled or unknown state that an Index holds, starting at UNKNOWN.
 */
package com.ec.upgrade.schema.model;

public enum IndexCompression {

	DISABLED, ENABLED, UNKNOWN;

}
