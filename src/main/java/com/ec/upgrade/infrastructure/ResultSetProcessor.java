/*
 * Turns a query's ResultSet into a value while the connection is still open.
 */
package com.ec.upgrade.infrastructure;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetProcessor<T> {
  public T process(final ResultSet rs) throws SQLException;
}
