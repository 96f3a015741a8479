/*
 * Unique key form of the composite key violation result; it passes name and type to the parent and
 * labels its toString.
 */
package com.ec.upgrade.deploy.model;

public class UniqueKeyConstraintViolationResult extends CompositeKeyConstraintViolationResult {
	
	public UniqueKeyConstraintViolationResult(String name,
			ViolationType violationType) {
		super(name, violationType);
	}

	@Override
	public String toString() {
		return String.format(
				"Unique Key Constraint Violation Result [Name=%s, Type=%s]",
				getName(), getViolationType());
	}

}
