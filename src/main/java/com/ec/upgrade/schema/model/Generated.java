/*
 * Yes, no or unknown value that Column keeps, defaulting to UNKNOWN.
 */
package com.ec.upgrade.schema.model;

public enum Generated {

	YES, NO, UNKNOWN;

}
