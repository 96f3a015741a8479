/*
 * Yes, no or unknown value that an Index holds, starting at UNKNOWN.
 */
package com.ec.upgrade.schema.model;

public enum IndexGenerated {

	YES, NO, UNKNOWN;

}
