package com.ec.upgrade.ecconfig.datamodel;

import com.ec.upgrade.commons.QueryPropertiesUtility;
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
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is a helper to fetch the hashValue for a given database setup.
 * 
 */
public final class DbHashValueProvider {
	private Database database;
	/**
	 * TYPE_NAME and TRIGGER_NAME share the column label NAME, and PACKAGE_NAME and OBJECT_NAME
	 * share OBJECT_NAME.
	 */
	private static final String TABLE_NAME = "TABLE_NAME";
	private static final String TYPE_NAME = "NAME";
	private static final String HASHCODE = "HASHCODE";
	private static final String PACKAGE_NAME = "OBJECT_NAME";
	private static final String VIEW_NAME = "VIEW_NAME";
	private static final String TRIGGER_NAME = "NAME";
	private static final String TEXT = "TEXT";
	private static final String OBJECT_NAME = "OBJECT_NAME";

	/**
	 * Sums the hashes of all non-blank DATA_DEFAULT values per TABLE_NAME. Rows with blank
	 * defaults are skipped.
	 */
	private final class ColumnDataDefaultResultProcessor implements ResultSetProcessor<Map<String, Long>> {
		@Override
		public Map<String, Long> process(final ResultSet rs) throws SQLException {
			Map<String, Long> result = new TreeMap<>();
			while (rs != null && rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				String datadefault = StringUtils.trim(rs.getString("DATA_DEFAULT"));
				if (!StringUtils.isBlank(datadefault)) {
					// TreeMap rejects null keys, so a row with a null TABLE_NAME throws
					// NullPointerException here.
					Long resultValue = result.get(tableName);
					if (resultValue == null) {
						// Defaults are folded per table by adding their String hash codes, widened
						// to long. For example, defaults "0" and "1" give 48 + 49 = 97. Blank
						// defaults add nothing, so a table whose defaults are all blank gets no
						// entry here.
						result.put(tableName, Long.valueOf(datadefault.hashCode()));
					} else {
						result.put(tableName, resultValue + datadefault.hashCode());
					}
				}
			}
			return result;
		}
	}

	/**
	 * Result processor which will loop through all declared types and calculate
	 * hash-value by considering name as identifier and text as content.
	 *
	 */
	private final class DeclaredTypeHashQueryResultProcessor implements ResultSetProcessor<Map<String, Long>> {
		@Override
		public Map<String, Long> process(final ResultSet rs) throws SQLException {
			Map<String, Long> result = new TreeMap<>();
			while (rs != null && rs.next()) {
				String text = StringUtils.trim(rs.getString(DbHashValueProvider.TEXT));
				if (!StringUtils.isBlank(text)) {
					// Unlike the default folding, a repeated name overwrites the earlier hash. A
					// blank or null text is stored as 0, so the type still appears in the map.
					result.put(rs.getString(DbHashValueProvider.TYPE_NAME), Long.valueOf(text.hashCode()));
				} else {
					result.put(rs.getString(DbHashValueProvider.TYPE_NAME), 0L);
				}
			}
			return result;
		}
	}

	/**
	 * Result processor which will loop through all packages and collect the
	 * hash-value per package name.
	 *
	 */
	private final class PackagesHashQueryResultProcessor implements ResultSetProcessor<Map<String, Long>> {
		@Override
		public Map<String, Long> process(final ResultSet rs) throws SQLException {
			Map<String, Long> result = new TreeMap<>();
			while (rs != null && rs.next()) {
				// The hash is computed by the query itself. A SQL NULL in HASHCODE reads as 0
				// through getLong, and a repeated package name keeps the last row.
				result.put(rs.getString(DbHashValueProvider.PACKAGE_NAME), Long.valueOf(rs.getLong(DbHashValueProvider.HASHCODE)));
			}
			return result;
		}
	}

	/**
	 * Sums the hashes of all non-blank SEARCH_CONDITION values per TABLE_NAME. Rows with blank
	 * conditions are skipped.
	 */
	private final class SearchConditionResultProcessor implements ResultSetProcessor<Map<String, Long>> {
		@Override
		public Map<String, Long> process(final ResultSet rs) throws SQLException {
			Map<String, Long> result = new TreeMap<>();
			while (rs != null && rs.next()) {
				String tableName = rs.getString(DbHashValueProvider.TABLE_NAME);
				// This uses the same per-table folding as column defaults, applied to check
				// constraint search conditions.
				String datadefault = StringUtils.trim(rs.getString("SEARCH_CONDITION"));
				if (!StringUtils.isBlank(datadefault)) {
					Long resultValue = result.get(tableName);
					if (resultValue == null) {
						result.put(tableName, Long.valueOf(datadefault.hashCode()));
					} else {
						result.put(tableName, resultValue + datadefault.hashCode());
					}
				}
			}
			return result;
		}
	}

	/**
	 * Result processor which will loop through all tables and collect the
	 * hash-value per table name.
	 *
	 */
	private final class TableHashQueryResultProcessor implements ResultSetProcessor<Map<String, Long>> {
		@Override
		public Map<String, Long> process(final ResultSet rs) throws SQLException {
			Map<String, Long> result = new TreeMap<>();
			while (rs != null && rs.next()) {
				String tableName = rs.getString(DbHashValueProvider.TABLE_NAME);
				// The hash comes from the query's HASHCODE column. A SQL NULL reads as 0, and a
				// repeated table name keeps the last row.
				result.put(tableName, Long.valueOf(rs.getLong(DbHashValueProvider.HASHCODE)));
			}
			return result;
		}
	}

	/**
	 * Result processor which will loop through all triggers and collect the
	 * hash-value per trigger name.
	 *
	 */
	private final class TriggersHashQuertResultProcessor implements ResultSetProcessor<Map<String, Long>> {
		@Override
		public Map<String, Long> process(final ResultSet rs) throws SQLException {
			Map<String, Long> result = new TreeMap<>();
			while (rs != null && rs.next()) {
				// TRIGGER_NAME resolves to the column label NAME. A NULL hash reads as 0.
				result.put(rs.getString(DbHashValueProvider.TRIGGER_NAME), Long.valueOf(rs.getLong(DbHashValueProvider.HASHCODE)));
			}
			return result;
		}
	}

	/**
	 * Result processor which collects the object names of the result set.
	 *
	 */
	private final class UserObjectsResultProcessor implements ResultSetProcessor<List<String>> {
		@Override
		public List<String> process(final ResultSet rs) throws SQLException {
			// Names keep result-set order, and duplicates are kept.
			List<String> result = new ArrayList<>();
			while (rs != null && rs.next()) {
				String name = rs.getString(DbHashValueProvider.OBJECT_NAME);
				result.add(name);
			}
			return result;
		}
	}

	/**
	 * Result processor which will loop through all views and calculate
	 * hash-value by considering view_name as identifier and text as content.
	 *
	 */
	private final class ViewHashQueryResultProcessor implements ResultSetProcessor<Map<String, Long>> {
		@Override
		public Map<String, Long> process(final ResultSet rs) throws SQLException {
			Map<String, Long> result = new TreeMap<>();
			while (rs != null && rs.next()) {
				String text = StringUtils.trim(rs.getString(DbHashValueProvider.TEXT));
				if (!StringUtils.isBlank(text)) {
					// A blank or null text is stored as 0, which keeps the view in the map. A
					// repeated view name keeps the value from the last row.
					result.put(rs.getString(DbHashValueProvider.VIEW_NAME), Long.valueOf(text.hashCode()));
				} else {
					result.put(rs.getString(DbHashValueProvider.VIEW_NAME), 0L);
				}
			}
			return result;
		}
	}

	private final ILogger LOGGER = LoggerFactory.getLogger(DbHashValueProvider.class);

	/**
	 * Constructor with database used to calculate the hash-values.
	 * @param database database used to calculate the hash-values.
	 */
	public DbHashValueProvider(final Database database) {
		this.database = database;
	}

	/**
	 * Method which will fetch the tables from database and will calculate hash
	 * values, which support us to identify any kind of modification done in the
	 * database for table definitions (including constraints, index, primary
	 * key, unique keys and check conditions) and primary key.
	 * 
	 * @return Hash value of database content.
	 * @throws SQLException
	 *             when JDBC call results an issue during creation of hash
	 *             values.
	 */
	public Map<String, Long> fetchTableHashValues() throws SQLException {
		// Every public fetch returns an empty collection rather than null when no database is set.
		// The private helpers below skip this check and rely on it having been made by their
		// caller.
		Map<String, Long> result = new HashMap<>();
		if (this.database == null) {
			return result;
		}
		fetchNAddHashValues(result, QueryPropertiesUtility.getQuery("COLUMN_HASH_QUERY"));
		fetchNAddDataDefaultColumnHashValues(result, QueryPropertiesUtility.getQuery("COLUMN_DATADEFAULT_QUERY"));
		fetchNAddHashValues(result, QueryPropertiesUtility.getQuery("PU_HASH_QUERY"));
		fetchNAddHashValues(result, QueryPropertiesUtility.getQuery("CKCNST_HASH_QUERY"));
		fetchNAddDataSearchConditionHashValues(result, QueryPropertiesUtility.getQuery("CKNST_SEARCH_CONDITIONS_QUERY"));
		fetchNAddHashValues(result, QueryPropertiesUtility.getQuery("FOREIGN_HASH_QUERY"));
		fetchNAddHashValues(result, QueryPropertiesUtility.getQuery("INDEX_HASH_QUERY"));
		List<String> tablesWithMaterializedViews = fetchMaterializedViews();
		if (tablesWithMaterializedViews == null || tablesWithMaterializedViews.isEmpty()) {
			return result;
		}
		// This removal runs after every query has added its values. Running it earlier would let a
		// later query put those names back. Names not present in the map are ignored.
		for (String tableNotToBeAdded : tablesWithMaterializedViews) {
			if (result.containsKey(tableNotToBeAdded)) {
				result.remove(tableNotToBeAdded);
			}
		}
		return result;
	}

	/**
	 * Method which will fetch the View details from the database and will calculate hash values.
	 * 
	 * @return Hash value of views in the database.
	 * @throws SQLException
	 *             when JDBC call results an issue during creation of hash
	 *             values.
	 */
	public Map<String, Long> fetchViewHashValues() throws SQLException {
		Map<String, Long> result = new HashMap<>();
		if (this.database == null) {
			return result;
		}
		String viewQuery = QueryPropertiesUtility.getQuery("VIEW_HASH_QUERY");
		this.LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, VIEW_HASH_QUERY : \n %s ", this.database.getConnectionInfo().getUser(), viewQuery));
		result = this.database.executeQuery(viewQuery, new ViewHashQueryResultProcessor(), null);
		return result;
	}

	/**
	 * Method which will fetch the Trigger details from the database and will calculate hash values.
	 * 
	 * @return Hash value of Triggers in the database.
	 * @throws SQLException
	 *             when JDBC call results an issue during creation of hash
	 *             values.
	 */
	public Map<String, Long> fetchTriggersHashValues() throws SQLException {
		Map<String, Long> result = new HashMap<>();
		if (this.database == null) {
			return result;
		}
		// TRIGGERS_LIST is substituted into the template's format specifier, so any literal
		// percent sign in the template has to be written as %%.
		String triggerQuery = String.format(QueryPropertiesUtility.getQuery("TRIGGER_HASH_QUERY"), QueryPropertiesUtility.getQuery("TRIGGERS_LIST"));
		this.LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, TRIGGER_HASH_QUERY: \n %s ", this.database.getConnectionInfo().getUser(), triggerQuery));
		result = this.database.executeQuery(triggerQuery, new TriggersHashQuertResultProcessor(), null);
		return result;
	}

	/**
	 * Method which will fetch the Package details from the database and will calculate hash values.
	 * 
	 * @return Hash value of Packages in the database.
	 * @throws SQLException
	 *             when JDBC call results an issue during creation of hash
	 *             values.
	 */
	public Map<String, Long> fetchPackagesHashValues() throws SQLException {
		Map<String, Long> result = new HashMap<>();
		if (this.database == null) {
			return result;
		}
		String packageQuery = QueryPropertiesUtility.getQuery("PACKAGE_HASH_QUERY");
		this.LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, PACKAGE_HASH_QUERY: \n %s ", this.database.getConnectionInfo().getUser(), packageQuery));
		result = this.database.executeQuery(packageQuery, new PackagesHashQueryResultProcessor(), null);
		return result;
	}

	/**
	 * Method which will fetch the Declared types from the database and will
	 * calculate hash values.
	 * 
	 * @return Hash value of Declared types in the database.
	 * @throws SQLException
	 *             when JDBC call results an issue during creation of hash
	 *             values.
	 */
	public Map<String, Long> fetchDeclaredTypeHashValues() throws SQLException {
		Map<String, Long> result = new HashMap<>();
		if (this.database == null) {
			return result;
		}
		String declaredTypequery = QueryPropertiesUtility.getQuery("DECLARED_TYPE_HASH_QUERY");
		this.LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, DECLARED_TYPE_HASH_QUERY: \n %s ", this.database.getConnectionInfo().getUser(), declaredTypequery));
		result = this.database.executeQuery(declaredTypequery, new DeclaredTypeHashQueryResultProcessor(), null);
		return result;
	}

	/**
	 * Fetches the names of the materialized views, which are skipped in the
	 * table hash calculation.
	 * 
	 * @return the materialized view names.
	 * @throws SQLException
	 *             when error is observed in JDBC call.
	 */
	public List<String> fetchMaterializedViews() throws SQLException {
		// An empty list with no database means the table hash map is returned without any
		// removals.
		List<String> tablesWithMaterializedViews = new ArrayList<>();
		if (this.database == null) {
			return tablesWithMaterializedViews;
		}
		String mvQuery = QueryPropertiesUtility.getQuery("MATERIALIZED_VIEWS_FROM_USER_OBJECTS");
		this.LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, MATERIALIZED_VIEWS_FROM_USER_OBJECTS QUERY: \n %s ", this.database.getConnectionInfo().getUser(), mvQuery));
		tablesWithMaterializedViews = this.database.executeQuery(mvQuery, new UserObjectsResultProcessor(), null);
		return tablesWithMaterializedViews;
	}

	private void fetchNAddDataSearchConditionHashValues(final Map<String, Long> result, final String query) throws SQLException {
		this.LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, CKNST_SEARCH_CONDITIONS_QUERY: \n %s ", this.database.getConnectionInfo().getUser(), query));
		Map<String, Long> output = this.database.executeQuery(query, new SearchConditionResultProcessor(), null);
		// A null or empty query result leaves the accumulated map unchanged.
		if (output != null && !output.isEmpty()) {
			addOrUpdateHashValues(result, output);
		}
	}

	private void fetchNAddDataDefaultColumnHashValues(final Map<String, Long> result, final String query) throws SQLException {
		this.LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, COLUMN_DATADEFAULT_QUERY: \n %s ", this.database.getConnectionInfo().getUser(), query));
		Map<String, Long> output = this.database.executeQuery(query, new ColumnDataDefaultResultProcessor(), null);
		if (output != null && !output.isEmpty()) {
			addOrUpdateHashValues(result, output);
		}
	}

	/**
	 * Runs a query whose rows carry TABLE_NAME and HASHCODE, then merges its per-table values into
	 * result.
	 */
	private void fetchNAddHashValues(final Map<String, Long> result, final String query) throws SQLException {
		Map<String, Long> output = getTableHashValues(query);
		if (output != null && !output.isEmpty()) {
			addOrUpdateHashValues(result, output);
		}
	}

	/**
	 * Merges output into result in place. New names are copied as they are, and existing names get
	 * the output value added.
	 */
	private void addOrUpdateHashValues(final Map<String, Long> result, final Map<String, Long> output) {
		for (Map.Entry<String, Long> entry : output.entrySet()) {
			Long resultValue = result.get(entry.getKey());
			if (resultValue == null) {
				result.put(entry.getKey(), entry.getValue());
			} else {
				// Contributions from the different queries are summed per table, so a change in
				// any column, default, key, check or index moves that table's total. Addition is
				// commutative, so the order of the queries does not change the sums.
				result.put(entry.getKey(), resultValue + entry.getValue().longValue());
			}
		}
	}

	private Map<String, Long> getTableHashValues(final String query) throws SQLException {
		this.LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, HASH_QUERY: \n %s ", this.database.getConnectionInfo().getUser(), query));
		return this.database.executeQuery(query, new TableHashQueryResultProcessor(), null);
	}
}
