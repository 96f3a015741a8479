package com.ec.upgrade.diff;

/**
 * Tells the caller whether a generator wrote any files. The generators shown return NO for null or
 * empty input.
 */
public enum DeltaContentStatus {
	/**
	 * Indicates that the delta content is available.
	 * Consumer  can proceed with expecting 
	 * the necessary contents 	
	 */
	YES,

	/**
	 * Indicates that the required type did not produce 
	 * any delta contents to be produced 
	 * Consumer of this receiving this message must not
	 * expect any contents following back to be produced 	
	 */
	NO;
}
