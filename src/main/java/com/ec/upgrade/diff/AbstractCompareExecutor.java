/*
 * Base for comparing a source and a target database into a result of type T; the constructor
 * rejects either null, so execute can use getSource and getTarget unchecked.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.infrastructure.Database;

public abstract class AbstractCompareExecutor<T> {

	private Database source;
	private Database target;

	public AbstractCompareExecutor(Database source, Database target) {
		if (source == null) {
			throw new IllegalArgumentException("Provide source database details");
		}

		if (target == null) {
			throw new IllegalArgumentException("Provide target database details");
		}

		this.source = source;
		this.target = target;
	}

	public Database getSource() {
		return source;
	}

	public Database getTarget() {
		return target;
	}

	public abstract T execute() throws CompareException;
}
