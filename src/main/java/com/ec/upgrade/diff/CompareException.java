/*
 * Checked exception that keeps a message with the underlying cause, so callers must handle a
 * failed compare.
 */
package com.ec.upgrade.diff;

/**
 * A compare of source and target could not be completed; the cause tells why.
 */
public class CompareException extends Exception {

	private static final long serialVersionUID = 1L;

	public CompareException(String message, Throwable cause) {
		super(message, cause);
	}
}
