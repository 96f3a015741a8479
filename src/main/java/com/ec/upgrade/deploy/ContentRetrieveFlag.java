package com.ec.upgrade.deploy;

/**
 * Possible Retrieval sections of a content.
 */
public enum ContentRetrieveFlag {
	/**
	 * Declaration order fixes ordinal values; reordering changes ordinal and compareTo results.
	 */
	BOTH, HEAD,BODY
}
