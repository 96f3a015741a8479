/*
 * Shared sentinels that DTO fields take as their initial value; both are null, so such fields
 * start unset.
 */
package com.ec.upgrade.schema.dto;

public interface DTOConstants {
	public static final String STRINGNOVALUE = null;
	public static final Long LONGNOVALUE = null;
}
