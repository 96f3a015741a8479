/*
 * Base for executors of one step context type: the subclass implements execute, and the database
 * given once at construction serves every step it runs.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.AbstractDeltaExecutionStepContext;
import com.ec.upgrade.infrastructure.Database;

import java.sql.SQLException;

/**
 * Runs deploy steps of one kind against a database. The database is required.
 */
public abstract class AbstractDeltaStepExecutor<T extends AbstractDeltaExecutionStepContext> {

	private Database database;

	public AbstractDeltaStepExecutor(Database database) {
		// Checked here, so subclasses can call getDatabase without a null check.
		if (database == null) {
			throw new IllegalArgumentException("Provide database details");
		}
		this.database = database;
	}

	public Database getDatabase() {
		return database;
	}

	/**
	 * Execute an atomic step.
	 */
	public abstract void execute(T step) throws SQLException;
}
