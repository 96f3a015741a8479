package com.ec.upgrade.diff;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of one hash load. A failure is carried here instead of thrown, so parallel sibling loads
 * still complete.
 */
class HashCalculationResult {
	private Map<String, Long> hashValues;
	private Exception exception;

	/**
	 * @return the hashValues
	 */
	public Map<String, Long> getHashValues() {
		return hashValues;
	}

	/**
	 * @param hashValues the hashValues to set
	 */
	public void setHashValues(Map<String, Long> hashValues) {
		// After any call to this setter the map is non-null. If the setter is never called, as on
		// failure, it stays null.
		if(hashValues == null)
			this.hashValues = new HashMap<>();
		else
			this.hashValues = hashValues;
	}

	/**
	 * @return the exception
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * @param exception the exception to set
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}
	
	public boolean hasFailed() {
		if(exception != null)
			return true;
		
		return false;
	}
}
