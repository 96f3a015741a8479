/*
 * Checked exception that keeps a message and the underlying cause, so callers must deal with a
 * failed write of delta content.
 */
package com.ec.upgrade.diff;

/**
 * Writing part of the delta package failed; the cause tells why.
 */
public class DeltaContentGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeltaContentGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
