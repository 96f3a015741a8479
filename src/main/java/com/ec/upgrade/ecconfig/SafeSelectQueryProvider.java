package com.ec.upgrade.ecconfig;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SafeSelectQueryProvider {
	
	private Database database = null;
	/**
	 * Entries from this class are logged under the Database logger name.
	 */
	private final ILogger LOGGER = LoggerFactory.getLogger(Database.class);

	public SafeSelectQueryProvider(final Database database){
		super();
		if(database == null)
			throw new IllegalArgumentException("Provide database instance");
		
		this.database = database;
	}
	
	/**
	 * Create a safe query with exclude columns if any.
	 * @param tableName
	 * @param columns
	 * @param excludeColumns
	 * @return query
	 * @throws SQLException 
	 */
	public String getQuery(String tableName, List<String> columns, List<String> excludeColumns) throws SQLException{
		if (StringUtils.isBlank(tableName)) {
            throw new IllegalArgumentException("Table name is missing");
        }

	    List<String> databaseColumns = this.getDatabaseColumns(tableName);
	    
	    // Column lookup failures are swallowed below, so a missing table or a failed query
	    // surfaces here as this exception.
	    if(databaseColumns == null || databaseColumns.isEmpty() ){
	    	throw new SQLException("Database columns are missing");
	    }
	    
	    // exclude the columns if any.
	    if(excludeColumns != null && !excludeColumns.isEmpty()){
	    	// Removing exclusions here as well means an excluded column can never be selected,
	    	// even when it is requested.
	    	databaseColumns.removeAll(excludeColumns);
	    }
	    
		List<String> requestedColumns = new ArrayList<String>();

	    
	    // A null or empty request selects every remaining table column in table order.
	    if(columns == null || columns.isEmpty()){
	    	requestedColumns.addAll(databaseColumns);
	       return this.getSafeQuery(requestedColumns, databaseColumns, tableName);
	    }
    	requestedColumns.addAll(columns);

    	
       // exclude the columns if any.
	    if(excludeColumns != null && !excludeColumns.isEmpty()){
	    	// Without this, an excluded requested column would be emitted as NULL AS column.
	    	requestedColumns.removeAll(excludeColumns);
	    }
	    
	    return this.getSafeQuery(requestedColumns, databaseColumns, tableName);
	    
		
	}
	
	/**
	 * Create a safe query. Requested columns missing from the table are
	 * selected as NULL.
	 * @param requestedColumns
	 * @param databaseColumns
	 * @param tableName
	 * @return select query
	 */
    protected String getSafeQuery(final List<String> requestedColumns, final List<String> databaseColumns, final String tableName){
    	// Every requested name yields one output column. For example, request [ID, OLD] against
    	// table columns [ID, NAME] gives "SELECT ID , NULL AS OLD FROM T".
    	List<String> safe = new ArrayList<String>();
    	
    	for(String column: requestedColumns){
			if(databaseColumns.contains(column)){
				safe.add(column);
			}else{
				safe.add(String.format("NULL AS %s", column));
			}
		}
		
		return String.format("SELECT %s FROM %s", StringUtils.join(safe ," , "), tableName);
    }
    
	/**
	 * Get the database columns.
	 * @param tableName
	 * @return columns of the table, empty list when none are found
	 */
	private List<String> getDatabaseColumns(String tableName) {

		List<String> columns = null;

		try {
			String query = String.format(QueryPropertiesUtility.getQuery("COLUMNSQUERY"), tableName);
			LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, COLUMNSQUERY: \n %s ", this.database.getConnectionInfo().getUser(), query));
			// An SQLException is swallowed and replaced by the empty list below.
			columns = this.database.executeQuery(query, new ColumnsResultSetProcessor(), null);
		} catch (SQLException exception) {
			// Query failed so do nothing.
		}

		// If table does not exists then do following
		if (columns == null) {
			// Initialize to empty list
			columns = new ArrayList<String>();
		}

		return columns;
	}

	/**
	 * Result set processor to process the result.
	 */
	private class ColumnsResultSetProcessor implements
			ResultSetProcessor<List<String>> {
		@Override
		public List<String> process(ResultSet rs) throws SQLException {
			List<String> columns = new ArrayList<String>();

			if (rs != null) {
				// For each row containing column in result set
				while (rs.next()) {
					// Add column to column list
					columns.add(rs.getString("COLUMN_NAME"));
				}

				return columns;
			} else {
				return columns;
			}
		}
	}

}
