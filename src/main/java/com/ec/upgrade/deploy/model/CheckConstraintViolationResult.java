/*
 * Pairs a check constraint name with its violation type, offers no setters, and orders results by
 * name.
 */
package com.ec.upgrade.deploy.model;

import org.apache.commons.lang3.StringUtils;

/**
 * CheckConstraintViolationResult
 * 
 * 
 */
public class CheckConstraintViolationResult implements Comparable<CheckConstraintViolationResult>{
		
	private String name;
	private ViolationType violationType = ViolationType.NONE;
	
	/**
	 * Rejects a blank name and a null type with IllegalArgumentException, so every instance has
	 * both set.
	 */
	public CheckConstraintViolationResult(String name, ViolationType violationType) {
		
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("Provide check constraint name");
		}

		if (violationType == null) {
			throw new IllegalArgumentException("Provide violation type");
		}
		
		this.name = name;
		this.violationType = violationType;
	}
	
	public String getName() {
		return name;
	}

	public ViolationType getViolationType() {
		return violationType;
	}
	
	public boolean hasViolation() {

		// MAJOR, MINOR and WARN count as violations; NONE and any other type do not.
		if (violationType == ViolationType.MAJOR || violationType == ViolationType.MINOR
				|| violationType == ViolationType.WARN) {
			return true;
		}
		return false;

	}
	
	@Override
	public String toString() {
		return String.format("Check Constraint [Name=%s, Type=%s]", getName(), getViolationType());
	}

	@Override
	public int compareTo(final CheckConstraintViolationResult o) {
		// Uses String's case-sensitive natural order, so "Zeta" sorts before "alpha".
		return this.name.compareTo(o.getName());
	}
}
