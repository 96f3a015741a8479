/*
 * Primary key form of the composite key violation result: the constructors pass straight to the
 * parent and only the toString label differs.
 */
package com.ec.upgrade.deploy.model;

public class PrimaryKeyConstraintViolationResult extends CompositeKeyConstraintViolationResult {

	public PrimaryKeyConstraintViolationResult() {
	}
	
	public PrimaryKeyConstraintViolationResult(String name, ViolationType violationType) {
		super(name, violationType);
	}
	
	@Override
	public String toString() {
		return String.format(
				"Primary Key Constraint Violation Result [Name=%s, Type=%s]",
				getName(), getViolationType());
	}
	
}
