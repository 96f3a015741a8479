/*
 * Oracle-backed Database that builds a thin-driver URL from the given address, feeds user,
 * password and URL into a pooled data source, and serves connections from a ConnectionPoolManager
 * over it.
 */
package com.ec.upgrade.infrastructure;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

import org.apache.commons.lang3.StringUtils;

public final class OracleDatabase extends Database {
	private ConnectionInfo connectInfo = null;
	private ConnectionPoolManager pool = null;

	public OracleDatabase(final String user, final String password, final String url) throws SQLException {
		OracleConnectionPoolDataSource dataSource = new OracleConnectionPoolDataSource();
		dataSource.setUser(user);
		dataSource.setPassword(password);
		// All "@" and "//" are removed first, so "@//host:1521/svc" becomes "host:1521/svc" and
		// then "jdbc:oracle:thin:@//host:1521/svc".
		String expectedUrl = StringUtils.replace(StringUtils.replace(url, "@", ""), "//", "");
		expectedUrl = String.format("jdbc:oracle:thin:@//%s", expectedUrl);
		dataSource.setURL(expectedUrl);

		// The ConnectionInfo keeps the URL as passed in, not the rewritten JDBC URL.
		connectInfo = new ConnectionInfo(user, password, url);
		pool = new ConnectionPoolManager(dataSource, 20, 180);
	}

	public OracleDatabase(final String user, final String password, final String url, final boolean isTNSName) throws SQLException {
		OracleConnectionPoolDataSource dataSource = new OracleConnectionPoolDataSource();
		dataSource.setUser(user);
		dataSource.setPassword(password);
		String expectedUrl = StringUtils.replace(StringUtils.replace(url, "@", ""), "//", "");
		// This form has no "//", so a plain alias "ORCL" becomes "jdbc:oracle:thin:@ORCL".
		expectedUrl = String.format("jdbc:oracle:thin:@%s", 
			expectedUrl);
		dataSource.setURL(expectedUrl);

		connectInfo = new ConnectionInfo(user, password, url);
		pool = new ConnectionPoolManager(dataSource, 20, 180);
	}

	@Override
	protected Connection getConnection() throws SQLException {
		return pool.getValidConnection();
	}

	@Override
	public ConnectionInfo getConnectionInfo() {
		return connectInfo;
	}
	
	@Override
  protected Connection getConnection2() throws SQLException {
	  return pool.getConnection();
  }
}
