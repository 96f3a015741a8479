/*
 * Oracle stand-in (stubs/oracle): one physical H2 connection handed out as pooled connections.
 * Statements H2 cannot take are handled here so that deploy steps run:
 * - CREATE [OR REPLACE] PACKAGE [BODY] / TYPE [BODY] / TRIGGER / PROCEDURE / FUNCTION store the
 *   unit's text in USER_SOURCE (and USER_TRIGGERS, USER_OBJECTS); their DROPs remove it;
 * - CREATE VIEW runs in H2 and keeps the query as written for USER_VIEWS;
 * - Oracle storage clauses are dropped from DDL before H2 runs it, and MODIFY (c DEFAULT x) reads
 *   as H2's ALTER COLUMN c SET DEFAULT x;
 * - anonymous PL/SQL blocks, ALTER TRIGGER and CALLs of PL/SQL package procedures are recorded in
 *   ORA_STANDIN_LOG and otherwise change nothing, but for the statements that a block run as a
 *   plain (not prepared) statement hands to EXECUTE IMMEDIATE as string literals: these run as if
 *   sent on their own, except a DROP of an object that is not there, which changes nothing (as the
 *   blocks' own count checks do); EC's ECDP_DATE_TIME.GETCURRENTSYSDATE reads as SYSDATE.
 */
package oracle.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

final class StandInConnection implements PooledConnection {

	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final String NAME = "((?:\"?[\\w$#]+\"?\\s*\\.\\s*)?\"?[\\w$#]+\"?)";
	private static final Pattern UNIT = Pattern.compile("^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:NON)?EDITIONABLE\\s+)?"
			+ "(PACKAGE\\s+BODY|PACKAGE|TYPE\\s+BODY|TYPE|TRIGGER|PROCEDURE|FUNCTION)\\s+" + NAME, FLAGS);
	private static final Pattern DROP_UNIT = Pattern.compile(
			"^\\s*DROP\\s+(PACKAGE\\s+BODY|PACKAGE|TYPE\\s+BODY|TYPE|TRIGGER|PROCEDURE|FUNCTION)\\s+" + NAME, FLAGS);
	private static final Pattern VIEW = Pattern.compile("^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:NO\\s+)?(?:FORCE\\s+)?"
			+ "(?:(?:NON)?EDITIONABLE\\s+)?VIEW\\s+" + NAME + "(?:\\s*\\([^)]*\\))?\\s+AS\\s+(.*?)\\s*$", FLAGS);
	private static final Pattern RECORDED = Pattern.compile(
			"^\\s*(?:(?:BEGIN|DECLARE)\\b|ALTER\\s+TRIGGER\\b|CALL\\s+\"?[\\w$#]+\"?\\s*\\.\\s*\"?[\\w$#]+)", FLAGS);
	private static final Pattern IMMEDIATE = Pattern.compile("\\bEXECUTE\\s+IMMEDIATE\\s+'((?:[^']|'')*)'", FLAGS);
	private static final Pattern DROP = Pattern.compile("^\\s*DROP\\s+(\\w+(?:\\s+BODY)?)\\s+" + NAME, FLAGS);
	private static final Pattern TRIGGER = Pattern.compile("^TRIGGER\\s+" + NAME + "\\s+(BEFORE|AFTER|INSTEAD\\s+OF)\\s+(.+?)\\s+ON\\s+"
			+ NAME + "(.*?)\\b(DECLARE|BEGIN|CALL)\\b(.*)$", FLAGS);
	private static final Pattern DDL = Pattern.compile("^\\s*(CREATE|ALTER|DROP)\\b", FLAGS);
	private static final String[][] STORAGE_CLAUSES = {
			{ "\\bCASCADE\\s+DROP\\s+INDEX\\b", "CASCADE" },
			{ "\\bCREATE\\s+BITMAP\\s+INDEX\\b", "CREATE INDEX" },
			{ "\\bSTORAGE\\s*\\([^)]*\\)", "" },
			{ "\\bTABLESPACE\\s+[\"\\w$#&.]+", "" },
			{ "\\b(PCTFREE|PCTUSED|INITRANS|MAXTRANS)\\s+\\d+", "" },
			{ "\\bUSING\\s+INDEX\\b", "" },
			{ "^(\\s*ALTER\\s+TABLE\\s+\\S+\\s+)MODIFY\\s*\\(\\s*(\\S+)\\s+DEFAULT\\s+(.*)\\)\\s*$", "$1ALTER COLUMN $2 SET DEFAULT $3" } };
	private static final String NO_OP = "DELETE FROM ORA_DICT.ORA_STANDIN_LOG WHERE 1 = 0";

	private final Connection physical;
	private final String owner;
	private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();

	StandInConnection(Connection physical, String owner) {
		this.physical = physical;
		this.owner = owner;
	}

	@Override
	public Connection getConnection() {
		InvocationHandler handler = new InvocationHandler() {
			private boolean closed;

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				switch (method.getName()) {
				case "close":
					if (!closed) {
						closed = true;
						for (ConnectionEventListener listener : listeners) {
							listener.connectionClosed(new ConnectionEvent(StandInConnection.this));
						}
					}
					return null;
				case "isClosed":
					return closed || physical.isClosed();
				case "createStatement":
					return statement((Connection) proxy, (Statement) delegate(physical, method, args));
				case "prepareStatement":
				case "prepareCall":
					return prepare((String) args[0]);
				case "getMetaData":
					return metaData(physical.getMetaData());
				default:
					return delegate(physical, method, args);
				}
			}
		};
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, handler);
	}

	private Statement statement(Connection connection, Statement statement) {
		return (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class }, (proxy, method, args) -> {
			if (method.getName().equals("getConnection")) {
				return connection;
			}
			if (method.getName().startsWith("execute") && args != null && args.length > 0 && args[0] instanceof String) {
				String sql = (String) args[0];
				if (handled(sql)) {
					args[0] = NO_OP;
				} else {
					args[0] = rewrite(sql);
				}
			}
			return delegate(statement, method, args);
		});
	}

	private PreparedStatement prepare(String sql) throws SQLException {
		if (RECORDED.matcher(sql).find()) {
			String unquoted = sql.replaceAll("'[^']*'", "");
			int binds = unquoted.length() - unquoted.replace("?", "").length();
			// Where Oracle would run the call, this only logs it. Every ? outside quotes becomes a
			// VARCHAR cast joined with ', ', so two binds store 'x, y' as ARGUMENTS and no binds
			// store NULL.
			StringBuilder arguments = new StringBuilder(binds == 0 ? "NULL" : "CAST(? AS VARCHAR)");
			for (int i = 1; i < binds; i++) {
				arguments.append(" || ', ' || CAST(? AS VARCHAR)");
			}
			return physical.prepareStatement("INSERT INTO ORA_DICT.ORA_STANDIN_LOG (OWNER, STATEMENT_TEXT, ARGUMENTS) VALUES ('" + owner + "', '"
					+ sql.replace("'", "''") + "', " + arguments + ")");
		}
		return physical.prepareStatement(rewrite(sql));
	}

	// Runs what H2 cannot take; false when H2 is to run the statement itself.
	private boolean handled(String sql) throws SQLException {
		Matcher unit = UNIT.matcher(sql);
		Matcher drop = DROP_UNIT.matcher(sql);
		if (unit.find()) {
			// FORCE is an option of the statement, not part of the type's source.
			storeUnit(unitType(unit.group(1)), objectName(unit.group(2)), sql.substring(unit.start(1)).trim().replaceAll("\\s*\\n\\s*/\\s*$", "")
					.replaceFirst("(?i)^(TYPE\\s+\\S+)\\s+FORCE\\b", "$1"));
		} else if (drop.find()) {
			dropUnit(unitType(drop.group(1)), objectName(drop.group(2)));
		} else if (RECORDED.matcher(sql).find()) {
			update("INSERT INTO ORA_DICT.ORA_STANDIN_LOG (OWNER, STATEMENT_TEXT) VALUES (?, ?)", owner, sql);
			runImmediate(sql);
		} else {
			Matcher view = VIEW.matcher(sql);
			if (view.find() && !view.group(1).contains(".")) {
				try (Statement statement = physical.createStatement()) {
					statement.execute(rewrite(sql));
				}
				String name = objectName(view.group(1));
				update("DELETE FROM ORA_DICT.VIEW_TEXTS WHERE OWNER = ? AND VIEW_NAME = ?", owner, name);
				update("INSERT INTO ORA_DICT.VIEW_TEXTS (OWNER, VIEW_NAME, TEXT) VALUES (?, ?, ?)", owner, name, view.group(2));
				return true;
			}
			return false;
		}
		return true;
	}

	// The statements the block hands to EXECUTE IMMEDIATE as string literals; a drop of a missing object is left out.
	private void runImmediate(String block) throws SQLException {
		Matcher immediate = IMMEDIATE.matcher(block);
		while (immediate.find()) {
			String sql = immediate.group(1).replace("''", "'");
			Matcher drop = DROP.matcher(sql);
			if (drop.find()) {
				try (PreparedStatement exists = physical.prepareStatement("SELECT 1 FROM USER_OBJECTS WHERE OBJECT_NAME = ? AND OBJECT_TYPE = ?")) {
					exists.setString(1, objectName(drop.group(2)));
					exists.setString(2, unitType(drop.group(1)));
					if (!exists.executeQuery().next()) {
						continue;
					}
				}
			}
			if (!handled(sql)) {
				try (Statement statement = physical.createStatement()) {
					statement.execute(rewrite(sql));
				}
			}
		}
	}

	private void storeUnit(String type, String name, String text) throws SQLException {
		update("DELETE FROM ORA_DICT.SOURCE_LINES WHERE OWNER = ? AND NAME = ? AND TYPE = ?", owner, name, type);
		String[] lines = text.replace("\r", "").split("\n");
		for (int i = 0; i < lines.length; i++) {
			update("INSERT INTO ORA_DICT.SOURCE_LINES (OWNER, NAME, TYPE, LINE, TEXT) VALUES (?, ?, ?, ?, ?)", owner, name, type, i + 1,
					i + 1 < lines.length ? lines[i] + "\n" : lines[i]);
		}
		String typecode = type.equals("TYPE") ? (text.matches("(?is).*\\b(TABLE|VARRAY)\\s+OF\\b.*") ? "COLLECTION" : "OBJECT") : null;
		update("MERGE INTO ORA_DICT.UNITS KEY (OWNER, NAME, TYPE) VALUES (?, ?, ?, ?)", owner, name, type, typecode);
		Matcher trigger = TRIGGER.matcher(text);
		if (type.equals("TRIGGER") && trigger.find()) {
			String timing = trigger.group(2).toUpperCase().replaceAll("\\s+", " ");
			String rest = trigger.group(5);
			// The status is always ENABLED here, whereas Oracle records DISABLED for a trigger
			// created with its DISABLE clause. ALTER TRIGGER is only logged, so it never changes
			// this row.
			update("MERGE INTO ORA_DICT.TRIGGER_DEFS KEY (OWNER, TRIGGER_NAME) VALUES (?, ?, ?, ?, ?, 'ENABLED', ?, ?)", owner, name,
					timing + (rest.matches("(?is).*\\bFOR\\s+EACH\\s+ROW\\b.*") ? " EACH ROW" : " STATEMENT"),
					trigger.group(3).toUpperCase().replaceAll("\\s+", " "), objectName(trigger.group(4)),
					text.substring(trigger.start(1), trigger.start(6)).trim(), text.substring(trigger.start(6)));
		}
	}

	private void dropUnit(String type, String name) throws SQLException {
		String body = type.equals("PACKAGE") || type.equals("TYPE") ? type + " BODY" : type;
		if (update("DELETE FROM ORA_DICT.UNITS WHERE OWNER = ? AND NAME = ? AND TYPE IN (?, ?)", owner, name, type, body) == 0) {
			throw new SQLException("ORA-04043: object " + name + " does not exist", "42000", 4043);
		}
		update("DELETE FROM ORA_DICT.SOURCE_LINES WHERE OWNER = ? AND NAME = ? AND TYPE IN (?, ?)", owner, name, type, body);
		update("DELETE FROM ORA_DICT.TRIGGER_DEFS WHERE OWNER = ? AND TRIGGER_NAME = ?", owner, name);
	}

	private int update(String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = physical.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			return statement.executeUpdate();
		}
	}

	private static String rewrite(String sql) {
		String result = sql.replaceAll("(?i)\\bECDP_DATE_TIME\\s*\\.\\s*GETCURRENTSYSDATE\\b", "SYSDATE");
		if (DDL.matcher(result).find()) {
			for (String[] clause : STORAGE_CLAUSES) {
				result = result.replaceAll("(?is)" + clause[0], clause[1]);
			}
		}
		return result;
	}

	private static String unitType(String keyword) {
		return keyword.toUpperCase().replaceAll("\\s+", " ");
	}

	// The object part of a possibly schema-qualified name; unquoted names read in upper case.
	private static String objectName(String name) {
		String last = name.substring(name.lastIndexOf('.') + 1).trim();
		return last.startsWith("\"") ? last.replace("\"", "") : last.toUpperCase();
	}

	// As the Oracle driver does, tables are listed with type TABLE and the user is the schema.
	private DatabaseMetaData metaData(DatabaseMetaData metaData) {
		return (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getUserName")) {
						return owner;
					}
					if (method.getName().equals("getTables")) {
						PreparedStatement tables = physical.prepareStatement("SELECT TABLE_CATALOG TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, "
								+ "CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END TABLE_TYPE, REMARKS "
								+ "FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME LIKE ? ORDER BY TABLE_NAME");
						// The catalog, schema pattern and type filter are ignored, so this always
						// lists the connection user's tables, whereas the Oracle driver filters by
						// the arguments it is given.
						tables.setString(1, owner);
						tables.setString(2, args[2] == null ? "%" : (String) args[2]);
						tables.closeOnCompletion();
						return tables.executeQuery();
					}
					return delegate(metaData, method, args);
				});
	}

	private static Object delegate(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public void close() throws SQLException {
		physical.close();
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Statement listeners are dropped and never told anything, whereas the PooledConnection
	 * contract has a driver tell them when a prepared statement is closed or fails.
	 */
	@Override
	public void addStatementEventListener(StatementEventListener listener) {
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
	}
}
