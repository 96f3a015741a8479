/*
 * Oracle stand-in (stubs/oracle): replaces the Oracle JDBC driver's data source on the test class
 * path, so that the project's OracleDatabase runs here without an Oracle server. It reads the
 * service name from the thin URL (jdbc:oracle:thin:user/password@//host:port/SERVICE) and hands on
 * to one H2 database per service, in Oracle mode, with the user as the current schema. Host, port
 * and password are ignored. See oracle.standin.StandInDatabase.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import oracle.standin.StandInDatabase;

public class OracleConnectionPoolDataSource implements ConnectionPoolDataSource {

	private final String folder = StandInDatabase.folder();
	private String user;
	private String url;
	/**
	 * This value is only returned by getLoginTimeout and never used by open; the Oracle driver
	 * limits connection attempts to it.
	 */
	private int loginTimeout;

	public OracleConnectionPoolDataSource() throws SQLException {
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		// not checked by the stand-in
	}

	public void setURL(String url) {
		this.url = url;
	}

	@Override
	public PooledConnection getPooledConnection() throws SQLException {
		return StandInDatabase.open(folder, serviceName(url), user);
	}

	@Override
	public PooledConnection getPooledConnection(String otherUser, String password) throws SQLException {
		return StandInDatabase.open(folder, serviceName(url), otherUser);
	}

	// The service is what follows the last "/" (or ":" for a SID) of the address after "@".
	private static String serviceName(String url) throws SQLException {
		int at = url == null ? -1 : url.lastIndexOf('@');
		if (at < 0) {
			throw new SQLException("Invalid Oracle URL: " + url);
		}
		String address = url.substring(at + 1);
		return address.substring(Math.max(address.lastIndexOf('/'), address.lastIndexOf(':')) + 1);
	}

	/**
	 * setLogWriter drops its argument and this always gives null, whereas the Oracle driver
	 * returns the writer last set.
	 */
	@Override
	public PrintWriter getLogWriter() {
		return null;
	}

	@Override
	public void setLogWriter(PrintWriter out) {
	}

	@Override
	public void setLoginTimeout(int seconds) {
		this.loginTimeout = seconds;
	}

	@Override
	public int getLoginTimeout() {
		return loginTimeout;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
