/*
 * Builds a map from class name to configuration group by reading the tables linked to class
 * configuration in the database. The table list provider supplies parent/child table pairs, which
 * are flattened into a list of unique table names. Each table is looked up in the schema, queried
 * through the column-filtering query provider, and its rows are turned into items. Rows from the
 * class config table become the root groups. Rows from every other table are attached as related
 * items to the group whose class name they carry.
 */
package com.ec.upgrade.ecconfig;

import com.ec.upgrade.commons.UpgradeConstants;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * ClassConfigurationDataProvider provides fetch capability for CLASS -related configuration information. 
 */
public final class ClassConfigurationDataProvider implements ConfigurationDataProvider {
	private static final String CHILD_CLASS = "CHILD_CLASS";
	private static final String TO_CLASS_NAME = "TO_CLASS_NAME";
	private static final String CLASS_NAME = "CLASS_NAME";
	/**
	 * Logs under the interface's logger name rather than this class's name.
	 */
	private final ILogger LOGGER = LoggerFactory.getLogger(ConfigurationDataProvider.class);
	
	private Database database;
	private Schema schema;

	ClassConfigurationDataProvider(final Database database, Schema schema){
		this.database = database;
		this.schema = schema;		
	}
	
		
	/* (non-Javadoc)
	 * @see com.ec.upgrade.ecconfig.ConfigurationDataProvider#fetchConfigurationData()
	 */
	@Override
	public Map<String, ConfigurationItemGroup> fetchConfigurationData() throws SQLException {		
		Map<String, ConfigurationItemGroup> result = new HashMap<>();
		// A missing database, a missing schema or an empty schema yields an empty map rather than
		// an exception.
		if(database == null || schema == null || !schema.hasTables()){
			return result;
		}
		ClassConfigurationTableListProvider tlProvider = new ClassConfigurationTableListProvider(this.database);
		List<Pair<String,String>> links = tlProvider.getRelatedTableLinks();
		// Table order follows the order in which names first appear in the link pairs. Related
		// rows can only attach to groups that already exist, so the class config table must come
		// before its related tables in this list.
		List<String> tables = getTables(links);
		SafeSelectQueryProvider qProvider = new SafeSelectQueryProvider(this.database);
		for(String tableName: tables){
			Table table = this.schema.findTableBy(tableName);
			// Tables named in the links but absent from the schema are skipped silently.
			if(table == null) continue;
			
			// The column list comes from the schema. The property utility supplies the columns to
			// exclude for this table.
			String query = qProvider.getQuery(tableName, table.getColumnNames(), 
					PropertyUtil.getBlacklistColumn(tableName));			
			LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, FETCH CLASS CONFIGURATION DATA QUERY: \n %s ",
					this.database.getConnectionInfo().getUser(),
					query));
			List<SortedMap<String, Object>> records = 
					new SelectQueryExecutor(this.database).execute(query);
			
			// Empty or null results contribute nothing.
			if(records == null || records.isEmpty()) continue;
			
			if(StringUtils.equalsIgnoreCase(tableName,UpgradeConstants.CLASS_CONFIG_TABLE)){
				for(SortedMap<String, Object> record: records){					
					ConfigurationItemGroup group = new ConfigurationItemGroup();
					String className = fillConfigurationItem(group,record,table);
					// A later row with the same class name replaces the earlier group. If no
					// class-name column is present, the key is null, which a HashMap accepts.
					result.put(className, group);
				}
			}
			else{
				for(SortedMap<String, Object> record: records){
					ConfigurationItem item = new ConfigurationItem();					
					String className = fillConfigurationItem(item,record,table);					
					// Related rows whose class has no root group yet are dropped.
					ConfigurationItemGroup root = result.get(className);
					if(root != null){
						root.addRelated(tableName, item);
					}
				}
			}
			
		}
		return result;
	}

	/**
	 * Fills the item's properties, its own key and its parent keys from one row, then returns the
	 * class name. It accepts groups as well, since ConfigurationItemGroup is passed here as a
	 * ConfigurationItem.
	 */
	private String fillConfigurationItem(ConfigurationItem item, SortedMap<String, Object> record, Table table) {
		item.setProperties(record);
		// The table name is stored under key "T" next to the primary key values, so it identifies
		// which table the key belongs to.
		item.addKeyItem("T", table.getName());
		if(table.hasPrimaryKeyConstraint() ){
			for(String pkColumn: table.getPrimaryKeyConstraint().getColumns()){				
				item.addKeyItem(pkColumn, record.get(pkColumn));
			}		
		}
		if(table.hasForeignKeyConstraint()){
			for(ForeignKeyConstraint fkCnst: table.getForeignKeyConstraints()){
				// Self-referencing foreign keys are ignored, so only links to other tables become
				// parent keys. Each parent key is recorded as the primary table, the referenced
				// column and this row's value for the referencing column.
				if(fkCnst.isSelfReferencing()) continue;
				for(Map.Entry<String, String> cols: fkCnst.getColumns().entrySet()){
					item.addParentKeyItem(fkCnst.getPrimaryTable(), cols.getValue(), record.get(cols.getKey()));					
				}
			}
		}
		// The first matching column wins: CLASS_NAME, then TO_CLASS_NAME, then CHILD_CLASS. If
		// none is present, the result is null.
		String className = null;
		if(record.containsKey(ClassConfigurationDataProvider.CLASS_NAME)){
			className = record.get(ClassConfigurationDataProvider.CLASS_NAME).toString();
		}
		else if(record.containsKey(ClassConfigurationDataProvider.TO_CLASS_NAME)){
			className = record.get(ClassConfigurationDataProvider.TO_CLASS_NAME).toString();
		}
		else if(record.containsKey(ClassConfigurationDataProvider.CHILD_CLASS)){
			className = record.get(ClassConfigurationDataProvider.CHILD_CLASS).toString();
		}
		return className;
	}


	/**
	 * Flattens the pairs into unique names in first-seen order, left before right. For example,
	 * [(A,B),(A,C),(B,C)] gives [A,B,C].
	 */
	private List<String> getTables(final List<Pair<String, String>> links) {
		List<String> result  = new ArrayList<>();
		for(Pair<String, String> pair: links){
			if(!result.contains(pair.getLeft())){
				result.add(pair.getLeft());	
			}
			if(!result.contains(pair.getRight())){
				result.add(pair.getRight());	
			}		
		}
		return result;
	}

}
