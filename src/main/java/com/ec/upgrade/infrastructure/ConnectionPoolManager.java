/*
 * Bounds the number of handed-out connections with a fair Semaphore and reuses physical
 * connections through an idle deque. A getter takes a permit, then an idle or new
 * PooledConnection, and returns its logical Connection. The permit stays taken until the listener
 * sees that connection closed (back to idle) or failed (dropped). Idle connections hold no permit.
 */
package com.ec.upgrade.infrastructure;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import com.ec.upgrade.exception.TimeoutException;

/**
 * Pool of physical connections taken from a ConnectionPoolDataSource. At most maxConnections are
 * handed out at once; a caller waits up to timeout seconds for one to free up and then gets a
 * TimeoutException. Closing a handed-out connection gives it back to the pool. Thread-safe: the
 * fork/join tasks of a compare share one pool.
 */
public class ConnectionPoolManager {

	private final ConnectionPoolDataSource dataSource;
	private final int timeout;
	private final Semaphore permits;
	/**
	 * ArrayDeque is not thread-safe, so every access is inside synchronized (idle); poll at the
	 * head and addLast at the tail reuse the longest-idle connection first.
	 */
	private final Deque<PooledConnection> idle = new ArrayDeque<>();
	private final ConnectionEventListener listener = new PoolConnectionEventListener();

	public ConnectionPoolManager(ConnectionPoolDataSource dataSource, int maxConnections, int timeout) {
		if (dataSource == null) {
			throw new IllegalArgumentException("Provide a data source");
		}
		if (maxConnections < 1) {
			throw new IllegalArgumentException("Provide at least one connection");
		}
		this.dataSource = dataSource;
		this.timeout = timeout;
		// Fair, so waiting threads get permits in arrival order; timeout is not checked here and
		// is also the isValid limit, in seconds.
		this.permits = new Semaphore(maxConnections, true);
	}

	/**
	 * A pooled connection, not checked before it is handed out.
	 */
	public Connection getConnection() throws SQLException {
		acquirePermit();
		try {
			return takePooledConnection().getConnection();
		} catch (SQLException | RuntimeException e) {
			// Gives the permit back when no connection could be handed out, so a failure does not
			// shrink the pool.
			permits.release();
			throw e;
		}
	}

	/**
	 * A pooled connection that answers; pooled connections that no longer do are dropped.
	 */
	public Connection getValidConnection() throws SQLException {
		acquirePermit();
		try {
			while (true) {
				PooledConnection pooled = takePooledConnection();
				Connection connection = pooled.getConnection();
				if (connection.isValid(timeout)) {
					return connection;
				}
				// The listener is removed before the close, so this dropped connection never
				// returns to idle or releases a second permit; the loop keeps the one permit it
				// already holds.
				pooled.removeConnectionEventListener(listener);
				closePhysical(pooled);
			}
		} catch (SQLException | RuntimeException e) {
			permits.release();
			throw e;
		}
	}

	private void acquirePermit() {
		try {
			if (!permits.tryAcquire(timeout, TimeUnit.SECONDS)) {
				throw new TimeoutException(String.format("No database connection became free within %s seconds", timeout));
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the wait into an unchecked
			// TimeoutException.
			Thread.currentThread().interrupt();
			throw new TimeoutException("Interrupted while waiting for a database connection", e);
		}
	}

	private PooledConnection takePooledConnection() throws SQLException {
		PooledConnection pooled;
		synchronized (idle) {
			pooled = idle.poll();
		}
		if (pooled == null) {
			pooled = dataSource.getPooledConnection();
			// Only new physical connections get the listener; idle ones already carry it.
			pooled.addConnectionEventListener(listener);
		}
		return pooled;
	}

	private static void closePhysical(PooledConnection pooled) {
		if (pooled != null) {
			try {
				pooled.close();
			} catch (SQLException e) {
				// nothing more to do with a connection that is dropped
			}
		}
	}

	private final class PoolConnectionEventListener implements ConnectionEventListener {
		@Override
		public void connectionClosed(ConnectionEvent event) {
			synchronized (idle) {
				// Returned to idle before the permit is released, so the next permit holder can
				// reuse it instead of opening another.
				idle.addLast((PooledConnection) event.getSource());
			}
			permits.release();
		}

		@Override
		public void connectionErrorOccurred(ConnectionEvent event) {
			PooledConnection pooled = (PooledConnection) event.getSource();
			pooled.removeConnectionEventListener(this);
			closePhysical(pooled);
			permits.release();
		}
	}
}
