/*
 * Runs the CLASS_CONFIGURATION_TABLELIST_PROVIDER_QUERY from the query properties and reads its
 * PARENT_TABLE and CHILD_TABLE columns. One entry point returns the raw parent/child pairs and the
 * other returns the de-duplicated table names. Both log the query at trace level with the
 * connection user before executing it through the database with no parameters.
 */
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

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class ClassConfigurationTableListProvider {
	private Database database;
	private static final String PARENT_TABLE = "PARENT_TABLE";
	private static final String CHILD_TABLE = "CHILD_TABLE";
	
	

	/**
	 * Keeps every row as a (parent, child) pair, duplicates included, in result-set order.
	 */
	private final class TableLinksResultSetProcessor implements ResultSetProcessor<List<Pair<String,String>>>{

		@Override
		public List<Pair<String,String>> process(ResultSet rs) throws SQLException {
			List<Pair<String,String>> result = new ArrayList<>();
			// A null result set yields an empty list.
			while(rs != null && rs.next()){
				result.add(new ImmutablePair<>(rs.getString(PARENT_TABLE),rs.getString(CHILD_TABLE)));
			}
			return result;
		}
		
	}
	/**
	 * Collects each parent and then its child, keeping only the first occurrence. Rows (A,B) and
	 * (B,C) give [A,B,C].
	 */
	private final class TableListProviderResultProcessor implements ResultSetProcessor<List<String>>{

		@Override
		public List<String> process(ResultSet rs) throws SQLException {
			List<String> result  = new ArrayList<>();
			while(rs != null && rs.next()){
				String parent = rs.getString(PARENT_TABLE);
				String child = rs.getString(CHILD_TABLE);
				if(!result.contains(parent)){
					result.add(parent);	
				}
				if(!result.contains(child)){
					result.add(child);	
				}
			}
			return result;
		}
		
	}
	private static final ILogger LOGGER = LoggerFactory.getLogger(ClassConfigurationTableListProvider.class);
	public ClassConfigurationTableListProvider(Database database){
		if(database == null){
			throw new IllegalArgumentException("Provide database");
		}
		this.database = database;
		
	}
	
	/**
	 * Returns the unique table names; same query as getRelatedTableLinks.
	 */
	public List<String> getRelatedTables() throws SQLException{
		String query = QueryPropertiesUtility.getQuery("CLASS_CONFIGURATION_TABLELIST_PROVIDER_QUERY");
		LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, CLASS_CONFIGURATION_TABLELIST_PROVIDER_QUERY: \n %s ",
				this.database.getConnectionInfo().getUser(),
				query));
		return this.database.executeQuery(query, new TableListProviderResultProcessor(), null);		
	}

	/**
	 * Returns the pairs; ClassConfigurationDataProvider depends on their order to decide which
	 * tables are processed first.
	 */
	public List<Pair<String,String>> getRelatedTableLinks() throws SQLException{
		String query = QueryPropertiesUtility.getQuery("CLASS_CONFIGURATION_TABLELIST_PROVIDER_QUERY");
		LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, CLASS_CONFIGURATION_TABLELIST_PROVIDER_QUERY: \n %s ",
				this.database.getConnectionInfo().getUser(),
				query));
		return this.database.executeQuery(query, new TableLinksResultSetProcessor(), null);		
	}

}
