/*
 * Unchecked exception for a wait on a database connection that ran out; the three constructors
 * cover message only, message with cause, and cause only.
 */
package com.ec.upgrade.exception;

/**
 * Thrown when no database connection becomes free in time. Unchecked, so it passes through the
 * fork/join tasks that only catch SQLException.
 */
public class TimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}

	public TimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public TimeoutException(Throwable cause) {
		super(cause);
	}
}
