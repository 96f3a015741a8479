/*
 * Oracle stand-in (stubs/oracle): opens the H2 database that stands in for one Oracle service.
 * Databases live in the folder named by the system property oracle.standin.dir (default:
 * oracle-standin under the working directory), one file database per service name, in Oracle mode
 * with nulls sorted last. A new database first gets the Oracle data dictionary the project reads
 * (oracle-standin-dictionary.sql), then runs the folder's <SERVICE>.sql setup script, if any, as the
 * connecting user, whose schema is the current one.
 */
package oracle.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.sql.PooledConnection;

public final class StandInDatabase {

	public static final String FOLDER_PROPERTY = "oracle.standin.dir";

	// A unit of PL/SQL that a setup script ends with a line holding only "/".
	private static final Pattern PLSQL_START = Pattern.compile(
			"^(CREATE\\s+(OR\\s+REPLACE\\s+)?((NON)?EDITIONABLE\\s+)?(PACKAGE|TYPE|TRIGGER|PROCEDURE|FUNCTION)\\b|BEGIN\\b|DECLARE\\b)",
			Pattern.CASE_INSENSITIVE);

	private StandInDatabase() {
	}

	public static String folder() {
		return System.getProperty(FOLDER_PROPERTY, Paths.get("oracle-standin").toAbsolutePath().toString());
	}

	/**
	 * Unlike an Oracle logon, no password is taken or checked here: any non-blank user name
	 * connects.
	 */
	public static synchronized PooledConnection open(String folder, String service, String user) throws SQLException {
		if (user == null || user.trim().isEmpty()) {
			throw new SQLException("ORA-01017: invalid username/password; logon denied", "28000", 1017);
		}
		Path base = Paths.get(folder).toAbsolutePath();
		String schema = user.trim().toUpperCase();
		try {
			Files.createDirectories(base);
		} catch (IOException e) {
			throw new SQLException("Stand-in folder cannot be created: " + base, e);
		}
		Connection physical = DriverManager.getConnection(
				"jdbc:h2:file:" + base.resolve(service.toUpperCase()) + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", "SA", "");
		try (Statement statement = physical.createStatement()) {
			boolean created = !hasSchema(physical, "ORA_DICT");
			// Unlike Oracle, where a logon needs an existing user, this stub creates a schema for
			// an unknown user on first connect.
			statement.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
			statement.execute("SET SCHEMA \"" + schema + "\"");
			statement.execute("SET SCHEMA_SEARCH_PATH \"" + schema + "\", ORA_DICT");
			StandInConnection connection = new StandInConnection(physical, schema);
			if (created) {
				try (InputStream dictionary = StandInDatabase.class.getResourceAsStream("/oracle-standin-dictionary.sql")) {
					runScript(connection, new String(dictionary.readAllBytes(), StandardCharsets.UTF_8), base);
				}
				Path setup = base.resolve(service.toUpperCase() + ".sql");
				if (Files.exists(setup)) {
					runScript(connection, setup);
				}
			}
			return connection;
		} catch (IOException | SQLException | RuntimeException e) {
			physical.close();
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e.getMessage(), e);
		}
	}

	private static boolean hasSchema(Connection connection, String schema) throws SQLException {
		try (ResultSet rs = connection.getMetaData().getSchemas(null, schema)) {
			return rs.next();
		}
	}

	/**
	 * Runs a SQL*Plus-like script: statements end with ";" at the end of a line, PL/SQL units and
	 * blocks with a line holding only "/", "--" lines are skipped and "@file" runs another script.
	 */
	static void runScript(StandInConnection connection, Path script) throws IOException, SQLException {
		runScript(connection, new String(Files.readAllBytes(script), StandardCharsets.UTF_8), script.toAbsolutePath().getParent());
	}

	private static void runScript(StandInConnection connection, String script, Path folder) throws IOException, SQLException {
		List<String> current = new ArrayList<>();
		boolean plsql = false;
		for (String line : Arrays.asList(script.replace("\r", "").split("\n"))) {
			String trimmed = line.trim();
			if (current.isEmpty()) {
				// A lone "/" with nothing pending is skipped, whereas SQL*Plus would run the
				// buffer again.
				if (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.equals("/")) {
					continue;
				}
				if (trimmed.startsWith("@")) {
					// Both "@file" and "@@file" resolve against the calling script's folder,
					// unlike SQL*Plus, where "@" looks in the working directory and only "@@" uses
					// the script's own folder.
					runScript(connection, folder.resolve(trimmed.replaceFirst("^@+", "")));
					continue;
				}
				plsql = PLSQL_START.matcher(trimmed).find();
			}
			if (plsql && trimmed.equals("/")) {
				run(connection, String.join("\n", current));
				current.clear();
			} else if (!plsql && trimmed.endsWith(";")) {
				current.add(line.substring(0, line.lastIndexOf(';')));
				run(connection, String.join("\n", current));
				current.clear();
			} else {
				current.add(line);
			}
		}
		if (!String.join("", current).trim().isEmpty()) {
			run(connection, String.join("\n", current));
		}
	}

	private static void run(StandInConnection connection, String sql) throws SQLException {
		try (Connection logical = connection.getConnection(); Statement statement = logical.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new SQLException("Stand-in setup statement failed: " + e.getMessage() + "\n" + sql, e);
		}
	}
}
