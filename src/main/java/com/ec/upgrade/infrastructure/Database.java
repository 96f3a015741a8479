/*
 * Runs JDBC work on connections supplied by a subclass through getConnection, with each public
 * call opening its own connection, doing one operation and closing it in a finally block. Query
 * and update parameters are bound by position through fillStatement, which first checks their
 * count against the statement's placeholders. executeStatement and executeUpdate wrap the SQL in
 * install-mode procedure calls when the current session info carries a non-blank delta tag name:
 * enable runs before the SQL, and disable runs afterwards only if enable succeeded. The session
 * info is the one piece of shared mutable state, and it is read on every such write.
 * testConnection uses getConnection2 instead of getConnection.
 */
package com.ec.upgrade.infrastructure;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class Database {
  /**
   * A null value or a blank delta tag name means that writes run without the install-mode calls.
   */
  private DatabaseSessionInfo currentSessionInfo = null;

  protected void close(final Connection conn) throws SQLException {
    if (conn != null) conn.close();
  }

  protected void close(final Statement stmt) throws SQLException {
    if (stmt != null) stmt.close();
  }

  protected void close(final ResultSet rs) throws SQLException {
    if (rs != null) rs.close();
  }

  /**
   * Close failures are swallowed so that cleanup in a finally block cannot replace the exception
   * thrown by the main work.
   */
  protected void closeQuietly(final Connection conn) {
    try {
      close(conn);
    } catch (SQLException ex) {
    }
  }

  protected void closeQuietly(final ResultSet rs) {
    try {
      close(rs);
    } catch (SQLException ex) {
    }
  }

  protected void closeQuietly(final Statement stmt) {
    try {
      close(stmt);
    } catch (SQLException ex) {
    }
  }

  /**
   * A null list leaves the statement unbound. Otherwise the list size must equal the placeholder
   * count, so two placeholders with three values fail with "Required:- 2, Provided:- 3". Element i
   * binds to index i + 1.
   */
  protected void fillStatement(final PreparedStatement stmt, final List<Object> params) throws SQLException {
    if (params == null) return;

    ParameterMetaData pmd = stmt.getParameterMetaData();
    int stmtCount = pmd.getParameterCount();
    int paramsCount = params == null ? 0 : params.size();

    if (stmtCount != paramsCount) {
      throw new SQLException(new StringBuilder("Number or paramters are mis-matching : Required:- ").append(stmtCount)
          .append(", Provided:- ").append(paramsCount).toString());
    }

    for (int i = 0; i < params.size(); i++) {
      Object param = params.get(i);

      if (param != null) {
        // java.sql.Date is bound as a date; any other java.util.Date is bound as a timestamp so the
        // time of day is kept.
        if (param instanceof java.sql.Date) {
          stmt.setDate(i + 1, (java.sql.Date) param);
        } else if (param instanceof Date) {
          stmt.setTimestamp(i + 1, param instanceof java.sql.Timestamp ? (java.sql.Timestamp) param
              : new java.sql.Timestamp(((Date) param).getTime()));
        } else if (param instanceof byte[] || param instanceof Blob) {
          // Raw byte arrays are streamed through setBlob, while Blob objects pass through
          // setObject.
          if (param instanceof byte[]) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream((byte[]) param);
            stmt.setBlob((i + 1), byteStream);
          } else {
            stmt.setObject(i + 1, param);
          }
        } else {
          stmt.setObject(i + 1, param);
        }
      } else {
        // A null element is bound with setObject and no SQL type, leaving the driver to choose the
        // type.
        stmt.setObject(i + 1, null);
      }
    }
  }

  protected abstract Connection getConnection() throws SQLException;
  
  protected abstract Connection getConnection2() throws SQLException;

  public abstract ConnectionInfo getConnectionInfo();

  /**
   * The processor gets a fresh connection and its metadata. The connection is closed even if the
   * processor throws, so the processor must finish all reads before returning.
   */
  public <T> T fillMetaData(final MetaDataProcessor<T> processor) throws SQLException {
    if (processor == null) throw new SQLException("Provide meta data processor to process metadata.");

    Connection conn = null;
    T result = null;

    try {
      conn = getConnection();
      result = processor.process(conn, conn.getMetaData());
    } finally {
      closeQuietly(conn);
    }

    return result;
  }

  /**
   * This works like the overload above but also passes the caller's table list on to the
   * processor.
   */
  public <T> T fillMetaData(final MetaDataProcessor<T> processor, final List<String> tables) throws SQLException {
    if (processor == null) throw new SQLException("Provide meta data processor to process metadata.");

    Connection conn = null;
    T result = null;

    try {
      conn = getConnection();
      result = processor.process(conn, conn.getMetaData(), tables);
    } finally {
      closeQuietly(conn);
    }

    return result;
  }

  /**
   * The result set is consumed inside the processor, and the connection closes right after it
   * returns. The processor must therefore build its result fully rather than return the ResultSet
   * or anything that reads it later.
   */
  public <T> T executeQuery(final String sql, final ResultSetProcessor<T> processor, final List<Object> params)
      throws SQLException {
    if (processor == null) throw new SQLException("Provide result processor to process result set.");

    if (StringUtils.isBlank(sql)) throw new SQLException("In execute query provide sql query to execute.");

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    T result = null;

    try {
      conn = getConnection();
      stmt = conn.prepareStatement(sql);
      fillStatement(stmt, params);

      result = processor.process(stmt.executeQuery());
    } finally {
      closeQuietly(rs);
      closeQuietly(stmt);
      closeQuietly(conn);
    }

    return result;
  }

  /**
   * Executes a statement without parameters and discards any returned result, inside install mode
   * when a delta tag is set.
   */
  public void executeStatement(final String sql) throws SQLException {
    if (StringUtils.isBlank(sql)) throw new SQLException("In execute statement provide sql query to execute.");

    Connection conn = null;
    Statement stmt = null;
    boolean enabled = false;

    try {
      conn = getConnection();
      enabled = enableInstallMode(conn);
      stmt = conn.createStatement();
      stmt.execute(sql);
    } finally {
      // Disable runs before the connection is closed because it issues its call on that same
      // connection.
      disableInstallMode(conn, enabled);
      closeQuietly(stmt);
      closeQuietly(conn);
    }
  }

  /**
   * Same as executeStatement, but it never calls the install-mode procedures.
   */
  public void executeStatementWithoutInstallMode(final String sql) throws SQLException {
    if (StringUtils.isBlank(sql)) throw new SQLException("In execute statement provide sql query to execute.");

    Connection conn = null;
    Statement stmt = null;

    try {
      conn = getConnection();
      stmt = conn.createStatement();
      stmt.execute(sql);
    } finally {
      closeQuietly(stmt);
      closeQuietly(conn);
    }
  }

  /**
   * When the flag is false, nothing is called. Failures of the disable call are ignored, so an
   * exception from the SQL itself still reaches the caller.
   */
  private void disableInstallMode(final Connection conn, final boolean enabled) {
    if (enabled) {
      PreparedStatement stmt = null;

      try {
        stmt = conn.prepareStatement("CALL ECDP_PINC.DISABLEINSTALLMODE()");

        stmt.executeUpdate();
      } catch (SQLException ex) {
      } finally {
        closeQuietly(stmt);
      }
    }
  }

  /**
   * Returns true only if the enable call completed. If it fails, the error is swallowed, and the
   * caller's SQL then runs without install mode and without a later disable call.
   */
  private boolean enableInstallMode(final Connection conn) {
    boolean enabled = false;

    if (currentSessionInfo != null && !StringUtils.isBlank(currentSessionInfo.getDeltaTagName())) {
      PreparedStatement stmt = null;

      try {
        // Tag name is bound as a parameter rather than concatenated into the call
        stmt = conn.prepareStatement("CALL ECDP_PINC.ENABLEINSTALLMODE(?)");
        stmt.setString(1, currentSessionInfo.getDeltaTagName());

        stmt.executeUpdate();

        enabled = true;
      } catch (SQLException ex) {
        enabled = false;
      } finally {
        closeQuietly(stmt);
      }
    }

    return enabled;
  }

  /**
   * Returns the driver's affected-row count, running inside install mode when a delta tag is set.
   */
  public int executeUpdate(final String sql, final List<Object> params) throws SQLException {
    if (StringUtils.isBlank(sql)) throw new SQLException("In execute update provide sql query to execute.");

    Connection conn = null;
    PreparedStatement stmt = null;
    int rows = 0;
    boolean enabled = false;

    try {
      conn = getConnection();
      enabled = enableInstallMode(conn);
      stmt = conn.prepareStatement(sql);
      fillStatement(stmt, params);

      rows = stmt.executeUpdate();
    } finally {
      disableInstallMode(conn, enabled);
      closeQuietly(stmt);
      closeQuietly(conn);
    }

    return rows;
  }

  /**
   * Delegates with a null parameter list, so no binding or placeholder-count check takes place.
   */
  public int executeUpdate(final String sql) throws SQLException {
    return executeUpdate(sql, null);
  }
  
  /**
   * Returns false only when getConnection2 throws SQLException; any other exception propagates. A
   * connection that was obtained is closed straight away.
   */
  public boolean testConnection() {
    boolean isSuccess = true;
    Connection connection = null;
    
    try {
      connection = getConnection2();
    } catch (SQLException ex) {
      isSuccess = false;
    } finally {
      closeQuietly(connection);
    }
    
    return isSuccess;
  }

  public DatabaseSessionInfo getCurrentSessionInfo() {
    return currentSessionInfo;
  }

  public void setCurrentSessionInfo(final DatabaseSessionInfo currentSessionInfo) {
    this.currentSessionInfo = currentSessionInfo;
  }
}
