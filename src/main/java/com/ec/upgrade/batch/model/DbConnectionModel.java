/*
 * Pairs an opened Database with the user and URL it was opened with; the three fields are only set
 * by the constructor, and nothing checks them for null.
 */
package com.ec.upgrade.batch.model;

import com.ec.upgrade.infrastructure.Database;

/**
 * One connected database (source or target) with the settings it was opened with.
 */
public class DbConnectionModel {
	private Database database;
	private String user;
	private String url;

	public DbConnectionModel(Database database, String user, String url) {
		this.database = database;
		this.user = user;
		this.url = url;
	}

	public Database getDatabase() {
		return database;
	}

	public String getUser() {
		return user;
	}

	public String getUrl() {
		return url;
	}
}
