/*
 * Checks ConnectionPoolManager over an H2 in-memory data source: it hands out at most its maximum,
 * times out a waiting caller, and reuses connections once callers close them.
 */
package com.ec.upgrade.infrastructure;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import com.ec.upgrade.exception.TimeoutException;

public class ConnectionPoolManagerTest {

	private static ConnectionPoolManager pool(int max, int timeoutSeconds) {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
		// closing every pooled connection does not discard it.
		dataSource.setURL("jdbc:h2:mem:pooltest;DB_CLOSE_DELAY=-1");
		dataSource.setUser("sa");
		return new ConnectionPoolManager(dataSource, max, timeoutSeconds);
	}

	@Test
	public void handsOutAtMostTheMaximumAndTakesClosedConnectionsBack() throws Exception {
		ConnectionPoolManager pool = pool(2, 1);
		Connection first = pool.getValidConnection();
		Connection second = pool.getConnection();
		long start = System.currentTimeMillis();
		try {
			pool.getValidConnection();
			fail("a third connection was handed out");
		} catch (TimeoutException e) {
			// The pool's wait is one second; checking for 900 ms leaves room for timer
			// granularity.
			assertTrue(System.currentTimeMillis() - start >= 900);
		}

		first.close();
		Connection third = pool.getValidConnection();
		assertTrue(third.createStatement().execute("SELECT 1"));
		third.close();
		second.close();
		Connection fourth = pool.getConnection();
		Connection fifth = pool.getConnection();
		fourth.close();
		fifth.close();
	}

	@Test
	public void waitsForAConnectionThatIsClosedInTime() throws Exception {
		ConnectionPoolManager pool = pool(1, 5);
		Connection only = pool.getConnection();
		// Closes the only connection 300 ms in, well inside the 5 second timeout, so
		// getValidConnection must wake up and return it.
		Thread closer = new Thread(() -> {
			try {
				Thread.sleep(300);
				only.close();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		closer.start();
		Connection next = pool.getValidConnection();
		assertTrue(next.isValid(1));
		next.close();
		closer.join();
	}
}
