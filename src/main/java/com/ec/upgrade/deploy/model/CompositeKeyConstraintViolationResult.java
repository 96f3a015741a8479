package com.ec.upgrade.deploy.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Class representing a violation in composite key constraint
 * 
 * 
 */
public class CompositeKeyConstraintViolationResult extends ConstraintViolationResult {
	
	/**
	 * No argument constructor
	 */
	public CompositeKeyConstraintViolationResult() {
		
	}

	/**
	 * Initializes with properties that are needed
	 * @param name Constraint name
	 * @param violationType Type of violation
	 */
	public CompositeKeyConstraintViolationResult(String name, ViolationType violationType) {
		
		// Either check throws IllegalArgumentException before any field is set. The no-argument
		// constructor skips both checks.
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("Provide foreign key constraint name");
		}

		if (violationType == null) {
			throw new IllegalArgumentException("Provide violation type on composite key constraint");
		}
		
		this.setName(name);
		this.setViolationType(violationType);
	}
	
	@Override
	public String toString() {
		return String.format("Composite Key Constraint [Name=%s, Type=%s]", getName(), getViolationType());
	}
}
