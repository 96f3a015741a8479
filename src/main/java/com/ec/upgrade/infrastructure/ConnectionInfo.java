/*
 * Holds a database user, password and URL, rejecting any blank value when constructed; the
 * password has no getter, and toString masks it.
 */
package com.ec.upgrade.infrastructure;

import org.apache.commons.lang3.StringUtils;

/**
 * Hold the database connection information
 * 
 */
public final class ConnectionInfo {
	private String user = null;
	private String password = null;
	private String url = null;

	public ConnectionInfo(String user, String password, String url) {
		setUser(user);
		setPassword(password);
		setUrl(url);
	}

	public String getUser() {
		return user;
	}

	/**
	 * Blank means null, empty or whitespace-only, per StringUtils.isBlank; the password and URL
	 * setters apply the same check.
	 */
	protected void setUser(String user) {
		if (StringUtils.isBlank(user)) {
			throw new IllegalArgumentException("User can not be null or empty");
		}

		this.user = user;
	}

	protected void setPassword(String password) {
		if (StringUtils.isBlank(password)) {
			throw new IllegalArgumentException("Password can not be null or empty");
		}

		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	protected void setUrl(String url) {
		if (StringUtils.isBlank(url)) {
			throw new IllegalArgumentException("Url can not be null or empty");
		}

		this.url = url;
	}

	@Override
	public String toString() {
		// The password is printed as four asterisks, so this string does not contain it.
		return String.format("ConnectionInfo [User=%s, Password=****, Url=%s]", user, url);
	}
}
