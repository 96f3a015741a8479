/*
 * Checked exception visible only inside the licensing package, with or without an underlying
 * cause.
 */
package com.ec.upgrade.licensing;

/**
 * A licence file that cannot be read or does not pass its checks.
 */
class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	LicenseException(String message) {
		super(message);
	}

	LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
