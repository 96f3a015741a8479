/*
 * Reports, for each requested table, which of six audit columns it has. getAuditColumnsStatus
 * builds an OR-joined TABLE_NAME filter and puts it into the AUDIT_COLUMNS_QUERY template. It runs
 * the query through the shared Database, and ColumnsResultSetProcessor turns each row into an
 * AuditColumnsStatus keyed by table name. Missing input and SQL failures both give an empty map
 * instead of an exception.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.model.AuditColumnsStatus;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AuditColumnsStatusProvider {

	private final ILogger LOGGER = LoggerFactory.getLogger(AuditColumnsStatusProvider.class);

	/**
	 * Each flag is true only when its column holds Y in any letter case; a null or any other value
	 * gives false. If a table comes back in two rows, the later row wins because put overwrites
	 * the earlier entry.
	 */
	private class ColumnsResultSetProcessor implements ResultSetProcessor<Map<String, AuditColumnsStatus>> {

		@Override
		public Map<String, AuditColumnsStatus> process(ResultSet rs) throws SQLException {

			Map<String, AuditColumnsStatus> result = new HashMap<>();
			// A null result set gives the same empty map as a query with no rows.
			if (rs != null) {
				while (rs.next()) {
					AuditColumnsStatus elem = new AuditColumnsStatus();

					elem.setCreatedDateExist(StringUtils.equalsIgnoreCase(rs.getString(CREATED_DATE), "Y"));
					elem.setCreatedByExist(StringUtils.equalsIgnoreCase(rs.getString(CREATED_BY), "Y"));
					elem.setLastUpdatedDateExist(StringUtils.equalsIgnoreCase(rs.getString(LAST_UPDATED_DATE), "Y"));
					elem.setLastUpdatedByExist(StringUtils.equalsIgnoreCase(rs.getString(LAST_UPDATED_BY), "Y"));
					elem.setRevTextExist(StringUtils.equalsIgnoreCase(rs.getString(REV_TEXT), "Y"));
					elem.setRevNoExist(StringUtils.equalsIgnoreCase(rs.getString(REV_NO), "Y"));

					result.put(rs.getString(TABLE_NAME), elem);
				}

				return result;
			} else {
				return result;
			}

		}
	}

	/**
	 * These are result-set column labels, so the query template must name its columns exactly this
	 * way; JDBC getString throws SQLException for an unknown label.
	 */
	private static final String TABLE_NAME = "TABLE_NAME";
	private static final String CREATED_DATE = "CREATED_DATE";
	private static final String CREATED_BY = "CREATED_BY";
	private static final String LAST_UPDATED_DATE = "LAST_UPDATED_DATE";
	private static final String LAST_UPDATED_BY = "LAST_UPDATED_BY";
	private static final String REV_TEXT = "REV_TEXT";
	private static final String REV_NO = "REV_NO";

	private Database database;

	public AuditColumnsStatusProvider(Database database) {

		// The database is rejected here when null, so later calls use the field without checks.
		if (database == null) {
			throw new IllegalArgumentException("Provide database instance");

		}

		this.database = database;
	}

	public Map<String, AuditColumnsStatus> getAuditColumnsStatus(List<String> tables) {

		Map<String, AuditColumnsStatus> result = new HashMap<>();

		// A null or empty list returns an empty map without touching the database. A SQLException
		// is swallowed in the same way, so an empty map can mean either case.
		if (tables != null && !tables.isEmpty()) {
			try {

				String query = getQuery(tables);
				LOGGER.log(LogType.TRACE,
						String.format("DATABASE:%s, AUDIT_COLUMNS_QUERY: \n %s ",
								database.getConnectionInfo().getUser(), query));
				return database.executeQuery(query, new ColumnsResultSetProcessor(), null);
			} catch (SQLException e) {
				return result;
			}
		} else {
			return result;
		}

	}

	private String getQuery(List<String> tables) {

		List<String> condition = new ArrayList<>();

		for (String table : tables) {
			// quotes are doubled so a table name cannot leave the SQL string literal
			condition.add(String.format("TABLE_NAME = '%s'", StringUtils.replace(table, "'", "''")));
		}

		// For ["A", "O'B"] this gives TABLE_NAME = 'A' OR TABLE_NAME = 'O''B', which replaces the
		// %s in the template.
		String whereClause = StringUtils.join(condition, " OR ");
				
		String query = String.format(QueryPropertiesUtility.getQuery("AUDIT_COLUMNS_QUERY"), whereClause);
		return query;

	}
}
