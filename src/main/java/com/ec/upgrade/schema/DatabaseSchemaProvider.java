/*
 * Reads the tables, columns, constraints, indexes and storage attributes of the connected user's
 * schema into a Schema model, and lists and fetches the source text of types, views, packages and
 * triggers. Schema building goes through the inner DBMetaDataProcessor, which splits the table
 * names into batches and, for each batch, runs a fixed series of queries whose rows are merged
 * into the one shared Schema. Every query comes from QueryPropertiesUtility as a format template
 * whose %s slot is filled with an OR-joined list of quoted name conditions. The source-code
 * methods run their queries through the Database and rebuild each object's text from its rows with
 * SqlSourceCodeResultSetProcessor.
 */
package com.ec.upgrade.schema;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.MetaDataProcessor;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.schema.model.CheckConstraint;
import com.ec.upgrade.schema.model.Column;
import com.ec.upgrade.schema.model.ForeignKeyAction;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Index;
import com.ec.upgrade.schema.model.IndexCompression;
import com.ec.upgrade.schema.model.IndexGenerated;
import com.ec.upgrade.schema.model.IndexStatus;
import com.ec.upgrade.schema.model.IndexUniqueness;
import com.ec.upgrade.schema.model.Nullable;
import com.ec.upgrade.schema.model.Partitioned;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.SqlCode;
import com.ec.upgrade.schema.model.Table;
import com.ec.upgrade.schema.model.TableAttributes;
import com.ec.upgrade.schema.model.TableType;
import com.ec.upgrade.schema.model.UniqueKeyConstraint;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Public entry point; needs a non-null Database, which every query below runs against.
 */
public class DatabaseSchemaProvider implements SchemaProvider {

	/**
	 * Inner (non-static) class, so it reaches the outer instance's LOGGER and the batch-size
	 * constant; both process overloads build a new Schema and fill it in place.
	 */
	public class DBMetaDataProcessor implements MetaDataProcessor<Schema> {

		// COLUMN NAMES
		private static final String INDEX_NAME = "INDEX_NAME";
		private static final String DELETE_RULE = "DELETE_RULE";
		private static final String PKCOLUMN_NAME = "PKCOLUMN_NAME";
		private static final String PKTABLE_NAME = "PKTABLE_NAME";
		private static final String FKCOLUMN_NAME = "FKCOLUMN_NAME";
		private static final String FK_NAME = "FK_NAME";
		private static final String CONSTRAINT_NAME = "CONSTRAINT_NAME";
		private static final String SEARCH_CONDITION = "SEARCH_CONDITION";
		private static final String CONSTRAINT_TYPE = "CONSTRAINT_TYPE";
		private static final String NULLABLE = "NULLABLE";
		private static final String DATA_DEFAULT = "DATA_DEFAULT";
		private static final String DATA_TYPE = "DATA_TYPE";
		private static final String COLUMN_NAME = "COLUMN_NAME";
		private static final String TABLE_NAME = "TABLE_NAME";
		private static final String COLUMN_SEQUENCE = "COLUMN_SEQUENCE";

		@Override
		public Schema process(Connection connection, DatabaseMetaData metadata) throws SQLException {
			Schema schema = Schema.buildSchema("EC", "Version");
			ResultSet rsTables = null;

			List<String> schemaTables = new ArrayList<>();

			try {
				rsTables = metadata.getTables(null, metadata.getUserName(), "%", null);
				while (rsTables != null && rsTables.next()) {
					if (StringUtils.equalsIgnoreCase("TABLE", rsTables.getString("TABLE_TYPE"))) {
						schemaTables.add(StringUtils.trim(rsTables.getString("TABLE_NAME")));
					}
				}
			} finally {
				if (rsTables != null) {
					rsTables.close();
				}
			}

			fillTables(schema, connection, metadata, schemaTables);

			return schema;
		}

		@Override
		public Schema process(Connection connection, DatabaseMetaData metadata, List<String> tables)
				throws SQLException {
			Schema schema = Schema.buildSchema("EC", "Version");

			if (metadata != null && connection != null) {
				fillTables(schema, connection, metadata, tables);
			}

			return schema;
		}

		/**
		 * Null or empty table lists leave the schema untouched. Otherwise the names are cut into
		 * batches of MAXIMUM_EXPRESSIONS_ALLOWED_IN_LIST, e.g. 2500 names give batches of 1000,
		 * 1000 and 500, and each batch runs all seven passes before the next batch starts.
		 */
		private void fillTables(Schema schema, Connection connection, DatabaseMetaData metadata, List<String> tables)
				throws SQLException {
			if (tables == null || tables.isEmpty()) {
				return;
			}
			List<List<String>> batches = DatabaseSchemaProvider.partition(tables, MAXIMUM_EXPRESSIONS_ALLOWED_IN_LIST);

			// The order inside a batch matters: the column and constraint passes create any Table
			// they meet, while fillTableAttributes only updates tables that already exist, so it
			// has to run last.
			for (List<String> batch : batches) {
				fillTableNColumns(schema, connection, batch, QueryPropertiesUtility.getQuery("TABLE_COLUMNS_WITHOUTDEFAULT_QUERY"));
				fillTableNColumns(schema, connection, batch, QueryPropertiesUtility.getQuery("TABLE_COLUMNS_WITHDEFAULT_QUERY"));
				fillPrimaryUniqueCheckConstraints(schema, connection, batch, QueryPropertiesUtility.getQuery("TABLE_PU_CONSTRAINTS_QUERY"));
				fillPrimaryUniqueCheckConstraints(schema, connection, batch, QueryPropertiesUtility.getQuery("TABLE_C_CONSTRAINTS_QUERY"));
				fillForeignKeyConstraints(schema, connection, batch);
				fillTableIndex(schema, connection, batch);
				fillTableAttributes(schema, connection, batch);
			}
		}

		/**
		 * Runs one column query for a batch and adds a Column to the matching Table for each row,
		 * creating the Table on first sight. It is called with two different templates per batch,
		 * so both queries' rows land on the same tables.
		 */
		private void fillTableNColumns(Schema schema, Connection connection, List<String> batch, String query) throws SQLException {
			List<String> condition = new ArrayList<>();
			// Quotes in a name are doubled for SQL string literals, e.g. O'HARA becomes
			// C.TABLE_NAME = 'O''HARA'; the joined conditions fill the template's single %s.
			for (String b : batch) {
				condition.add(String.format("C.TABLE_NAME = '%s'", StringUtils.replace(b, "'", "''")));
			}
			String whereClause1 = StringUtils.join(condition, " OR ");

			LOGGER.log(LogType.TRACE,
					String.format("DATABASE:%s, TABLE_COLUMNS_QUERY: \n %s ", connection.getMetaData().getUserName(), query));

			PreparedStatement pStatement = null;
			ResultSet rsTableColumns = null;
			try {
				// The statement is prepared from the fully formatted text and has no bind
				// parameters; names reach the SQL only through the quoted literals built above.
				pStatement = connection.prepareStatement(String.format(query, whereClause1));
				rsTableColumns = pStatement.executeQuery();
				while (rsTableColumns.next()) {
					String table = rsTableColumns.getString(TABLE_NAME);
					Table current = schema.findTableBy(table);
					if (current == null) {
						current = Table.buildTable(null, table, TableType.TABLE);
						schema.addTable(current);
					}
					Column column = current.addColumn(rsTableColumns.getString(COLUMN_NAME),
							rsTableColumns.getString(DATA_TYPE));
					column.setColumnDefault(rsTableColumns.getString(DATA_DEFAULT));

					// Only Y, in any case, marks a column nullable; null or any other value gives
					// Nullable.NO.
					column.setNullable(StringUtils.equalsIgnoreCase(rsTableColumns.getString(NULLABLE), "Y") ? Nullable.YES
							: Nullable.NO);
					column.setSequence(rsTableColumns.getBigDecimal(COLUMN_SEQUENCE));
				}
			} finally {
				if (rsTableColumns != null) {
					rsTableColumns.close();
				}
				if (pStatement != null) {
					pStatement.close();
				}
			}
		}

		/**
		 * Merges primary-key, unique and check constraints, one row per constraint column, into
		 * the tables. Type C, P and U rows are handled and rows of any other type are skipped; a
		 * row whose name was already seen adds its column to that constraint.
		 */
		private void fillPrimaryUniqueCheckConstraints(Schema schema, Connection connection, List<String> batch, String query)
				throws SQLException {
			List<String> conditions = new ArrayList<>();
			for (String b : batch) {
				conditions.add(String.format("C.TABLE_NAME = '%s'", StringUtils.replace(b, "'", "''")));
			}
			String whereClause1 = StringUtils.join(conditions, " OR ");

			LOGGER.log(LogType.TRACE,
					String.format("DATABASE:%s, TABLE_CONSTRAINTS_QUERY: \n %s ", connection.getMetaData().getUserName(), query));

			PreparedStatement pStatement = null;
			ResultSet rsConstraints = null;
			try {
				pStatement = connection.prepareStatement(String.format(query, whereClause1));
				rsConstraints = pStatement.executeQuery();

				while (rsConstraints.next()) {
					String table = rsConstraints.getString(TABLE_NAME);
					Table current = schema.findTableBy(table);
					if (current == null) {
						current = Table.buildTable(null, table, TableType.TABLE);
						schema.addTable(current);
					}

					String type = StringUtils.trim(rsConstraints.getString(CONSTRAINT_TYPE));
					String condition = StringUtils.trim(rsConstraints.getString(SEARCH_CONDITION));
					String name = StringUtils.trim(rsConstraints.getString(CONSTRAINT_NAME));
					// The column value is read as an Object and cast, so a non-string value in
					// COLUMN_NAME would throw ClassCastException here.
					String column = StringUtils.trim((String) rsConstraints.getObject(COLUMN_NAME));

					if (StringUtils.equalsIgnoreCase(type, "C")) {
						CheckConstraint cnst = current.findCheckConstraintsBy(name);
						if (cnst == null) {
							current.addCheckConstraint(name, column, condition);
						} else {
							cnst.addColumn(column);
						}
					} else if (StringUtils.equalsIgnoreCase(type, "P")) {
						// A table keeps a single primary key, so later P rows add their column to
						// it whatever their constraint name is, e.g. PK rows (ID), (VERSION) give
						// a key on ID, VERSION in row order.
						PrimaryKeyConstraint cnst = current.getPrimaryKeyConstraint();
						if (cnst == null) {
							// The double-brace list is an anonymous ArrayList subclass seeded with
							// the first column; column is effectively final, so the initializer
							// may capture it.
							cnst = current.addPrimaryKeyConstraint(name, new ArrayList<String>() {
								{
									add(column);
								}
							});
						} else {
							cnst.addColumn(column);
						}
					} else if (StringUtils.equalsIgnoreCase(type, "U")) {
						UniqueKeyConstraint cnst = current.findUniqueKeyConstraintsBy(name);
						if (cnst == null) {
							cnst = current.addUniqueKeyConstraint(name, new ArrayList<String>() {
								{
									add(column);
								}
							});
						} else {
							cnst.addColumn(column);
						}
					}
				}
			} finally {
				if (rsConstraints != null) {
					rsConstraints.close();
				}
				if (pStatement != null) {
					pStatement.close();
				}
			}
		}

		/**
		 * Reads foreign keys one column pair per row and groups them by FK_NAME, so a two-column
		 * key arrives as two rows and ends up as one constraint with two mappings.
		 */
		private void fillForeignKeyConstraints(Schema schema, Connection connection, List<String> batch) throws SQLException {
			List<String> conditions = new ArrayList<>();
			for (String b : batch) {
				conditions.add(String.format("C.TABLE_NAME = '%s'", StringUtils.replace(b, "'", "''")));
			}
			String whereClause = StringUtils.join(conditions, " OR ");

			PreparedStatement pStatement = null;
			ResultSet rsConstraints = null;

			try {
				String query = String.format(QueryPropertiesUtility.getQuery("TABLE_FK_CONSTRAINTS_QUERY"), whereClause);

				LOGGER.log(LogType.TRACE,
						String.format("DATABASE:%s, TABLE_FK_CONSTRAINTS_QUERY : \n %s ", connection.getMetaData().getUserName(),
								query));

				pStatement = connection.prepareStatement(query);
				rsConstraints = pStatement.executeQuery();
				while (rsConstraints.next()) {
					String table = rsConstraints.getString(TABLE_NAME);
					Table current = schema.findTableBy(table);
					if (current == null) {
						current = Table.buildTable(null, table, TableType.TABLE);
						schema.addTable(current);
					}

					String name = StringUtils.trim(rsConstraints.getString(FK_NAME));
					String fkTableColumn = StringUtils.trim(rsConstraints.getString(FKCOLUMN_NAME));
					String pkTableColumn = StringUtils.trim(rsConstraints.getString(PKCOLUMN_NAME));
					String pkTableName = StringUtils.trim(rsConstraints.getString(PKTABLE_NAME));
					String deleteRule = StringUtils.trim(rsConstraints.getString(DELETE_RULE));

					ForeignKeyConstraint cnst = current.findForeignKeyConstraintsBy(name);
					if (cnst == null) {
						ForeignKeyAction deleteAction = ForeignKeyAction.UNKNOWN;
						// StringUtils.endsWithIgnoreCase(str, suffix) tests whether the literal
						// ends with the row's rule: a rule of CASCADE gives CASCADE and NO ACTION
						// gives NOACTION, while SET NULL or a null rule stays UNKNOWN.
						if (StringUtils.endsWithIgnoreCase("CASCADE", deleteRule)) {
							deleteAction = ForeignKeyAction.CASCADE;
						} else if (StringUtils.endsWithIgnoreCase("NO ACTION", deleteRule)) {
							deleteAction = ForeignKeyAction.NOACTION;
						}

						// Each constraint starts with a map from the referencing column to the
						// referenced column. The update action is always passed as UNKNOWN, and
						// only the delete action comes from the row.
						Map<String, String> items = new HashMap<>();
						items.put(fkTableColumn, pkTableColumn);
						cnst = current.addForeignKeyConstraint(name, pkTableName, items, ForeignKeyAction.UNKNOWN, deleteAction);
					} else {
						// Later rows for the same key only add a column pair, so the referenced
						// table and delete rule come from that key's first row.
						cnst.addColumn(fkTableColumn, pkTableColumn);
					}

				}
			} finally {
				if (rsConstraints != null) {
					rsConstraints.close();
				}
				if (pStatement != null) {
					pStatement.close();
				}
			}
		}

		/**
		 * Reads one row per index column and groups the rows by INDEX_NAME into Index objects,
		 * creating tables as the other passes do.
		 */
		private void fillTableIndex(Schema schema, Connection connection, List<String> batch) throws SQLException {
			List<String> condition = new ArrayList<>();
			for (String b : batch) {
				// These conditions have no C. prefix, unlike the other table passes, and the same
				// clause fills both %s slots of the index template.
				condition.add(String.format("TABLE_NAME = '%s'", StringUtils.replace(b, "'", "''")));
			}
			String whereClause = StringUtils.join(condition, " OR ");

			PreparedStatement pStatement = null;
			ResultSet rsTableIndexes = null;

			try {
				// String.format fills placeholders in order, so the template must hold exactly as
				// many %s slots as the arguments given, or the extra slots throw.
				String query = String.format(QueryPropertiesUtility.getQuery("TABLE_INDEX_QUERY"), whereClause,
						whereClause);

				LOGGER.log(LogType.TRACE,
						String.format("DATABASE:%s, TABLE_INDEX_QUERY: \n %s ", connection.getMetaData().getUserName(), query));

				pStatement = connection.prepareStatement(query);
				rsTableIndexes = pStatement.executeQuery();
				while (rsTableIndexes.next()) {
					String table = rsTableIndexes.getString(TABLE_NAME);
					String indexName = rsTableIndexes.getString(INDEX_NAME);
					String columnName = rsTableIndexes.getString(COLUMN_NAME);
					Table current = schema.findTableBy(table);
					if (current == null) {
						current = Table.buildTable(null, table, TableType.TABLE);
						schema.addTable(current);
					}

					Index currentIndex = current.findIndexBy(indexName);
					if (currentIndex == null) {
						// The index's properties are copied only from the first row of each index
						// name; later rows for that index just append their column, so properties
						// in later rows are not read.
						currentIndex = current.addIndex(indexName, new ArrayList<String>() {
							{
								add(columnName);
							}
						});

						// Each flag is matched exactly, ignoring case, and anything else,
						// including null, falls to the negative value, e.g. a STATUS of UNUSABLE
						// is stored as INVALID.
						if (StringUtils.equalsIgnoreCase("UNIQUE", rsTableIndexes.getString("UNIQUENESS"))) {
							currentIndex.setIsUnique(IndexUniqueness.UNIQUE);
						} else {
							currentIndex.setIsUnique(IndexUniqueness.NONUNIQUE);
						}

						if (StringUtils.equalsIgnoreCase("ENABLED", rsTableIndexes.getString("COMPRESSION"))) {
							currentIndex.setIsCompressed(IndexCompression.ENABLED);
						} else {
							currentIndex.setIsCompressed(IndexCompression.DISABLED);
						}

						// ResultSet.getLong returns 0 for SQL NULL, so a missing extent or
						// percentage is stored as 0 and can't be told apart from a real 0.
						currentIndex.setInitialExtent(rsTableIndexes.getLong("INITIAL_EXTENT"));
						currentIndex.setNextExtent(rsTableIndexes.getLong("NEXT_EXTENT"));
						currentIndex.setMinExtent(rsTableIndexes.getLong("MIN_EXTENTS"));
						currentIndex.setMaxExtent(rsTableIndexes.getLong("MAX_EXTENTS"));
						currentIndex.setPctFree(rsTableIndexes.getLong("PCT_FREE"));
						currentIndex.setPctIncrease(rsTableIndexes.getLong("PCT_INCREASE"));
						currentIndex.setType(rsTableIndexes.getString("INDEX_TYPE"));

						if (StringUtils.equalsIgnoreCase("VALID", rsTableIndexes.getString("STATUS"))) {
							currentIndex.setStatus(IndexStatus.VALID);
						} else {
							currentIndex.setStatus(IndexStatus.INVALID);
						}

						if (StringUtils.equalsIgnoreCase("YES", rsTableIndexes.getString("PARTITIONED"))) {
							currentIndex.setIsPartitioned(Partitioned.YES);
						} else {
							currentIndex.setIsPartitioned(Partitioned.NO);
						}

						if (StringUtils.equalsIgnoreCase("Y", rsTableIndexes.getString("GENERATED"))) {
							currentIndex.setIsGenerated(IndexGenerated.YES);
						} else {
							currentIndex.setIsGenerated(IndexGenerated.NO);
						}

						currentIndex.setDescend(rsTableIndexes.getString("DESCEND"));

					} else {
						currentIndex.addColumn(columnName);
					}
				}
			} finally {
				if (rsTableIndexes != null) {
					rsTableIndexes.close();
				}
				if (pStatement != null) {
					pStatement.close();
				}
			}
		}

		/**
		 * Copies storage settings onto tables found by the earlier passes; rows for tables not yet
		 * in the schema are ignored, not created.
		 */
		private void fillTableAttributes(Schema schema, Connection connection, List<String> batch) throws SQLException {
			List<String> condition = new ArrayList<>();
			for (String b : batch) {
				condition.add(String.format("C.TABLE_NAME = '%s'", StringUtils.replace(b, "'", "''")));
			}
			String whereClause = StringUtils.join(condition, " OR ");

			PreparedStatement pStatement = null;
			ResultSet rsTableAttributes = null;

			try {
				String query = String.format(QueryPropertiesUtility.getQuery("TABLE_ATTRIBUTES_QUERY"), whereClause);

				LOGGER.log(LogType.TRACE,
						String.format("DATABASE:%s, TABLE_ATTRIBUTES_QUERY: \n %s ", connection.getMetaData().getUserName(),
								query));

				pStatement = connection.prepareStatement(query);
				rsTableAttributes = pStatement.executeQuery();
				while (rsTableAttributes.next()) {
					String table = rsTableAttributes.getString(TABLE_NAME);
					Table current = schema.findTableBy(table);
					if (current != null) {
						// A new TableAttributes replaces any earlier one, so if a table has
						// several rows the last row wins.
						TableAttributes attributes = new TableAttributes();
						attributes.setPctFree(rsTableAttributes.getLong("PCT_FREE"));
						attributes.setPctUsed(rsTableAttributes.getLong("PCT_USED"));
						attributes.setIniTrans(rsTableAttributes.getLong("INI_TRANS"));
						attributes.setMaxTrans(rsTableAttributes.getLong("MAX_TRANS"));
						attributes.setInitialExtent(rsTableAttributes.getLong("INITIAL_EXTENT"));
						attributes.setNextExtent(rsTableAttributes.getLong("NEXT_EXTENT"));
						attributes.setMinExtent(rsTableAttributes.getLong("MIN_EXTENTS"));
						attributes.setMaxExtent(rsTableAttributes.getLong("MAX_EXTENTS"));
						attributes.setPctIncrease(rsTableAttributes.getLong("PCT_INCREASE"));
						current.setAttributes(attributes);
					}
				}
			} finally {
				if (rsTableAttributes != null) {
					rsTableAttributes.close();
				}
				if (pStatement != null) {
					pStatement.close();
				}
			}
		}
	}

	/**
	 * Collects the NAME column of every row in row order; a null result set yields an empty list
	 * rather than null.
	 */
	public class ListResultSetProcessor implements ResultSetProcessor<List<String>> {
		@Override
		public List<String> process(ResultSet rs) throws SQLException {
			List<String> list = new ArrayList<>();
			if (rs != null) {
				while (rs.next()) {
					list.add(rs.getString("NAME"));
				}
				return list;
			} else {
				return list;
			}
		}
	}

	/**
	 * Joins the TEXT rows of each named object into one SqlCode, in row order. The TreeMap finds
	 * the object already started for a name, while the list keeps objects in order of first
	 * appearance, e.g. rows (A,x), (B,y), (A,z) give A with xz followed by B with y.
	 */
	public class SqlSourceCodeResultSetProcessor implements ResultSetProcessor<List<SqlCode>> {
		@Override
		public List<SqlCode> process(ResultSet rs) throws SQLException {
			List<SqlCode> code = new ArrayList<>();
			Map<String, SqlCode> map = new TreeMap<>();
			if (rs != null) {
				while (rs.next()) {
					String key = rs.getString("NAME");
					SqlCode probed = map.get(key);
					// A name seen for the first time gets a new SqlCode that goes into both the
					// map and the result list, so the list never holds two entries for one name.
					if (!map.containsKey(key)) {
						probed = new SqlCode();
						probed.setName(key);
						map.put(key, probed);
						code.add(probed);
					}
					// Text pieces are appended with nothing between them, so any line breaks must
					// already be part of each TEXT value.
					probed.getCode().append(rs.getString("TEXT"));
				}
				return code;
			} else {
				return code;
			}
		}
	}

	/**
	 * Set once by the constructor and never null afterwards; every query in the class runs through
	 * it.
	 */
	private Database database = null;
	/**
	 * Batch size fillTables hands to partition, i.e. the most table names put into one OR-joined
	 * condition.
	 */
	private static final int MAXIMUM_EXPRESSIONS_ALLOWED_IN_LIST = 1000;

	public DatabaseSchemaProvider(Database database) {
		if (database == null) {
			throw new IllegalArgumentException("Provide database");
		}

		this.database = database;
	}

	/**
	 * Passes a new processor to database.fillMetaData and returns whatever schema that call
	 * produces.
	 */
	@Override
	public Schema build() throws SQLException {
		DBMetaDataProcessor processor = new DBMetaDataProcessor();
		return database.fillMetaData(processor);
	}

	@Override
	public Schema build(List<String> tables) throws SQLException {
		DBMetaDataProcessor processor = new DBMetaDataProcessor();
		return database.fillMetaData(processor, tables);
	}

	/**
	 * Instance field although named like a constant; the inner processors log through their
	 * enclosing instance's copy.
	 */
	private final ILogger LOGGER = LoggerFactory.getLogger(DatabaseSchemaProvider.class);

	/**
	 * Splits a list into consecutive batches of at most batchSize names, e.g. 5 names with size 2
	 * give [a,b], [c,d], [e]. A null or empty list gives no batches, and a size of zero or less
	 * gives one batch copying the whole list.
	 */
	public static List<List<String>> partition(List<String> collection, int batchSize) {
		List<List<String>> batches = new ArrayList<>();

		if ((collection == null) || (collection.isEmpty())) {
			return batches;
		}

		if (batchSize <= 0) {
			batches.add(new ArrayList<>(collection));
			return batches;
		}

		int i = 0;
		while (i < collection.size()) {
			int nextInc = Math.min(collection.size() - i, batchSize);
			// subList returns views backed by the input, so the caller's list must not be
			// structurally changed while the batches are in use.
			List<String> batch = collection.subList(i, i + nextInc);
			// Stepping by batchSize instead of nextInc is the same here, because only the final
			// batch is shorter and the loop ends after it.
			i = i + batchSize;
			batches.add(batch);
		}

		return batches;
	}

	@Override
	public List<String> getTypes() throws SQLException {
		// The four list methods share one shape: load a named query, log it with the connection's
		// user, and read the NAME column of each row into a list.
		String listTypeQuery = QueryPropertiesUtility.getQuery("LIST_TYPE_QUERY");
		LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, LIST_TYPE_QUERY: \n %s ", database.getConnectionInfo().getUser(), listTypeQuery));
		return database.executeQuery(listTypeQuery, new ListResultSetProcessor(), null);
	}

	@Override
	public List<String> getViews() throws SQLException {
		String listViewQuery = QueryPropertiesUtility.getQuery("LIST_VIEW_QUERY");
		LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, LIST_VIEW_QUERY: \n %s ", database.getConnectionInfo().getUser(), listViewQuery));
		return database.executeQuery(listViewQuery, new ListResultSetProcessor(), null);
	}

	@Override
	public List<String> getPackages() throws SQLException {
		String listPackageQuery = QueryPropertiesUtility.getQuery("LIST_PACKAGE_QUERY");
		LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, LIST_PACKAGE_QUERY: \n %s ", database.getConnectionInfo().getUser(), listPackageQuery));
		return database.executeQuery(listPackageQuery, new ListResultSetProcessor(), null);
	}

	@Override
	public List<String> getTriggers() throws SQLException {
		String listTriggerQuery = QueryPropertiesUtility.getQuery("LIST_TRIGGER_QUERY");
		LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, LIST_TRIGGER_QUERY: \n %s ", database.getConnectionInfo().getUser(), listTriggerQuery));
		return database.executeQuery(listTriggerQuery, new ListResultSetProcessor(), null);
	}

	@Override
	public List<SqlCode> buildTypeHead(List<String> types) throws SQLException {
		List<SqlCode> code = new ArrayList<>();
		if (types == null || types.isEmpty()) {
			return code;
		}
		List<String> condition = new ArrayList<>();
		for (String b : types) {
			// These conditions match the query's NAME column, and quotes are doubled as in the
			// table passes.
			condition.add(String.format("NAME = '%s'", StringUtils.replace(b, "'", "''")));
		}
		String whereClause = StringUtils.join(condition, " OR ");

		String declaredTypeHeadQuery = String.format(QueryPropertiesUtility.getQuery("DECLARED_TYPES_HEAD_QUERY"), whereClause);
		LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, DECLARED_TYPES_HEAD_QUERY: \n %s ", database.getConnectionInfo().getUser(),
						declaredTypeHeadQuery));
		code = database.executeQuery(declaredTypeHeadQuery, new SqlSourceCodeResultSetProcessor(), null);
		for (SqlCode sCode : code) {
			// Inserting at index 0 puts the prefix in front of the joined source text, so each
			// entry reads as a full CREATE OR REPLACE statement.
			sCode.getCode().insert(0, "CREATE OR REPLACE ");
		}

		return code;
	}

	@Override
	public List<SqlCode> buildTypeBody(List<String> types) throws SQLException {
		List<SqlCode> code = new ArrayList<>();
		if (types == null || types.isEmpty()) {
			return code;
		}
		List<String> condition = new ArrayList<>();
		for (String b : types) {
			condition.add(String.format("NAME = '%s'", StringUtils.replace(b, "'", "''")));
		}
		String whereClause = StringUtils.join(condition, " OR ");

		String declaredTypeBodyQuery = String.format(QueryPropertiesUtility.getQuery("DECLARED_TYPES_BODY_QUERY"), whereClause);
		LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, DECLARED_TYPES_BODY_QUERY: \n %s ", database.getConnectionInfo().getUser(),
						declaredTypeBodyQuery));
		code = database.executeQuery(declaredTypeBodyQuery, new SqlSourceCodeResultSetProcessor(), null);

		for (SqlCode sCode : code) {
			sCode.getCode().insert(0, "CREATE OR REPLACE ");
		}
		return code;
	}

	@Override
	public List<SqlCode> buildPackageHead(List<String> packages) throws SQLException {
		List<SqlCode> code = new ArrayList<>();
		if (packages == null || packages.isEmpty()) {
			return code;
		}
		List<String> condition = new ArrayList<>();
		for (String b : packages) {
			condition.add(String.format("NAME = '%s'", StringUtils.replace(b, "'", "''")));
		}
		String whereClause = StringUtils.join(condition, " OR ");

		String pacakgeHeadQuery = String.format(QueryPropertiesUtility.getQuery("PACKAGE_HEAD_QUERY"), whereClause);
		LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, PACKAGE_HEAD_QUERY: \n %s ", database.getConnectionInfo().getUser(), pacakgeHeadQuery));
		code = database.executeQuery(pacakgeHeadQuery, new SqlSourceCodeResultSetProcessor(), null);

		for (SqlCode sCode : code) {
			sCode.getCode().insert(0, "CREATE OR REPLACE ");
		}
		return code;
	}

	@Override
	public List<SqlCode> buildPackageBody(List<String> packages) throws SQLException {
		List<SqlCode> code = new ArrayList<>();
		if (packages == null || packages.isEmpty()) {
			return code;
		}
		List<String> condition = new ArrayList<>();
		for (String b : packages) {
			condition.add(String.format("NAME = '%s'", StringUtils.replace(b, "'", "''")));
		}
		String whereClause = StringUtils.join(condition, " OR ");

		String pacakgeBodyQuery = String.format(QueryPropertiesUtility.getQuery("PACKAGE_BODY_QUERY"), whereClause);
		LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, PACKAGE_BODY_QUERY: \n %s ", database.getConnectionInfo().getUser(), pacakgeBodyQuery));
		code = database.executeQuery(pacakgeBodyQuery, new SqlSourceCodeResultSetProcessor(), null);
		for (SqlCode sCode : code) {
			sCode.getCode().insert(0, "CREATE OR REPLACE ");
		}
		return code;
	}

	@Override
	public List<SqlCode> buildTrigger(List<String> triggers) throws SQLException {
		List<SqlCode> code = new ArrayList<>();
		if (triggers == null || triggers.isEmpty()) {
			return code;
		}
		List<String> condition = new ArrayList<>();
		for (String b : triggers) {
			condition.add(String.format("TRIGGER_NAME = '%s'", StringUtils.replace(b, "'", "''")));
		}
		String whereClause = StringUtils.join(condition, " OR ");

		String triggerQuery = String.format(QueryPropertiesUtility.getQuery("TRIGGER_QUERY"), whereClause);
		LOGGER.log(LogType.TRACE,
				String.format("DATABASE:%s, TRIGGER_QUERY: \n %s ", database.getConnectionInfo().getUser(), triggerQuery));
		code = database.executeQuery(triggerQuery, new SqlSourceCodeResultSetProcessor(), null);
		return code;
	}

	@Override
	public List<SqlCode> buildView(List<String> views) throws SQLException {
		List<SqlCode> code = new ArrayList<>();
		if (views == null || views.isEmpty()) {
			return code;
		}
		List<String> condition = new ArrayList<>();
		for (String b : views) {
			condition.add(String.format("VIEW_NAME = '%s'", StringUtils.replace(b, "'", "''")));
		}
		String whereClause = StringUtils.join(condition, " OR ");

		String viewQuery = String.format(QueryPropertiesUtility.getQuery("VIEW_QUERY"), whereClause);
		LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, VIEW_QUERY: \n %s ", database.getConnectionInfo().getUser(), viewQuery));
		code = database.executeQuery(viewQuery, new SqlSourceCodeResultSetProcessor(), null);
		return code;
	}
}
