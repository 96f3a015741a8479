/*
 * Yes, no or unknown state that Column keeps, starting at UNKNOWN.
 */
package com.ec.upgrade.schema.model;

public enum AutoIncrement {

	YES, NO, UNKNOWN;

}
