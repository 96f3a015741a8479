/*
 * Turns one configuration-item delta into a single literal SQL statement string: an INSERT guarded
 * by NOT EXISTS for added items, an UPDATE for modified items and a DELETE for deleted items.
 * Callers fill the context through its setters (intent, delta and target items, table,
 * audit-column map, folder name, revision text, run mode) and then call getQueryToExecuteNParams,
 * which chooses the builder from the intent. Every value is written inline as an SQL literal by
 * addColumnValuetoQuery or replaceColumnValue. The table name is the delta item's key "T", and the
 * remaining keys form the row-matching conditions. Audit columns come from the per-table
 * AuditColumnsStatus, and in upgrade mode the UPDATE drops the configured ignore columns and
 * merges STATIC_PRESENTATION_SYNTAX with the target item.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.deploy.StaticPresentationSyntaxResolver;
import com.ec.upgrade.deploy.model.AbstractDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.AuditColumnsStatus;
import com.ec.upgrade.deploy.model.DeployModeStatus;
import com.ec.upgrade.ecconfig.PropertyUtilUpgradeModeIgnoreColumn;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Table;

import java.sql.Blob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * The context for a single unit of delta work. This includes building the statements necessary to execute the
 * step.
 */
@SuppressWarnings(value={"rawtypes"})
public class SQLDeltaStepExecutionContext extends AbstractDeltaExecutionStepContext{

	// Written unquoted into the SQL, so the database evaluates it when the statement runs. Both
	// value formatters recognise a String exactly equal to this constant and leave it unquoted.
	private static final String CURRENTSYSDATE = "ECDP_DATE_TIME.GETCURRENTSYSDATE";
	private static final String CREATED_DATE = "CREATED_DATE";
	private static final String CREATED_BY = "CREATED_BY";
	private static final String LAST_UPDATED_DATE = "LAST_UPDATED_DATE";
	private static final String LAST_UPDATED_BY = "LAST_UPDATED_BY";
	private static final String REV_TEXT = "REV_TEXT";
	private static final String REV_NO = "REV_NO";
	private static final String STATIC_PRESENTATION_SYNTAX = "STATIC_PRESENTATION_SYNTAX";
	// One shared resolver, used only by the upgrade-mode UPDATE to merge the delta and target
	// STATIC_PRESENTATION_SYNTAX values.
	private static final StaticPresentationSyntaxResolver PRESENTATIONSYNTAX_RESOLVER = new StaticPresentationSyntaxResolver();

	// Selects the statement getQueryToExecuteNParams builds; any other value, including null,
	// makes it return null.
	private ConfigurationItemStatus deltaIntent;
	private ConfigurationItem deltaConfigurationItem;
	// Read only by the upgrade-mode merge in prepareUpdateStatement; when it is null the delta's
	// presentation syntax is used unmerged.
	private ConfigurationItem targetConfigurationItem;

	// Keyed by the delta item's "T" key value. A null or empty map, or a missing entry for the
	// table, means no audit columns are added.
	private Map<String, AuditColumnsStatus> auditCols = new HashMap<String,AuditColumnsStatus>();
	// Written into CREATED_BY on insert and LAST_UPDATED_BY on update when the table has those
	// audit columns.
	private String deltaFolderName;
	// Written to REV_TEXT only when the table has that column and the text is not blank; null,
	// empty or whitespace-only text is skipped.
	private String revText;
	// Only UPGRADE_MODE changes what prepareUpdateStatement emits; the default leaves every delta
	// property in place.
	private DeployModeStatus runAsMode = DeployModeStatus.CONFIGURATION_MANAGEMENT_MODE;
	// Used only to find self-referencing foreign key columns for INSERT; null means there are
	// none.
	private Table table;

	public ConfigurationItem getDeltaConfigurationItem() {
		return deltaConfigurationItem;
	}

	public void setDeltaConfigurationItem(ConfigurationItem deltaConfigurationItem) {
		this.deltaConfigurationItem = deltaConfigurationItem;
	}

	public ConfigurationItem getTargetConfigurationItem() {
		return targetConfigurationItem;
	}

	public void setTargetConfigurationItem(ConfigurationItem targetConfigurationItem) {
		this.targetConfigurationItem = targetConfigurationItem;
	}

	public ConfigurationItemStatus getDeltaIntent() {
		return deltaIntent;
	}

	public void setDeltaIntent(ConfigurationItemStatus deltaIntent) {
		this.deltaIntent = deltaIntent;
	}

	@Override
	public String toString() {
		// Includes the base-class description, so a failing step can be identified from log
		// output.
		return String.format("Step [ description=%s, delta intent=%s, delta configuration item=%s, target configuration item=%s ]", getDescription(), deltaIntent,
				deltaConfigurationItem, targetConfigurationItem);
	}

	public Map<String, AuditColumnsStatus> getAuditCols() {
		return auditCols;
	}

	public void setAuditCols(Map<String, AuditColumnsStatus> auditCols) {
		this.auditCols = auditCols;
	}
	
	public String getDeltaFolderName() {
		return deltaFolderName;
	}

	public void setDeltaFolderName(String deltaFolderName) {
		this.deltaFolderName = deltaFolderName;
	}

	public String getRevText() {
		return revText;
	}

	public void setRevText(String revText) {
		this.revText = revText;
	}

	public DeployModeStatus getRunAsMode() {
		return runAsMode;
	}

	public void setRunAsMode(DeployModeStatus runAsMode) {
		this.runAsMode = runAsMode;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	/**
	 * Builds the SQL statement matching the delta intent, or null for any other intent.
	 */
	public String getQueryToExecuteNParams() {
		
		if(deltaIntent == ConfigurationItemStatus.DELETED){
			return prepareDeleteStatement();
		}else if(deltaIntent == ConfigurationItemStatus.MODIFIED){
			return prepareUpdateStatement();
		}else if(deltaIntent == ConfigurationItemStatus.ADDED){
			return prepareInsertStatement();
		}
		return null;
	}

	private String prepareInsertStatement() {
		
		// Hold all the column names
		List<String> columns = new ArrayList<String>();
		// Hold all the place values
		List<String> placeholder = new ArrayList<String>();
		// Retrieve enabled audit columns
		Map<String, AuditColumnsStatus> auditColsMap = getAuditCols();
		//Delta folder name 
		String deltaFolderName = getDeltaFolderName();
		//Delta revText
	    String revText = getRevText();
		// Resolve the properties from the delta item, explicitly reordering so that we can ensure that the same order will be used each time
		SortedMap<String, Object> properties = new TreeMap<String, Object>();
		// The TreeMap orders column names by case-sensitive String order, so the column list and
		// the value list always come out in the same order; properties B and A give ( A, B ).
		properties.putAll(deltaConfigurationItem.getActualProperties());
		AuditColumnsStatus auditCols = (auditColsMap !=null && !auditColsMap.isEmpty()) ? auditColsMap.get(deltaConfigurationItem.getKeyValue("T")) : null;
		if(auditCols != null){
		// Audit values are put after the delta properties, so they overwrite a delta value stored
		// under the same column name.
		if(auditCols.isCreatedByExist())
			properties.put(CREATED_BY, deltaFolderName);
		if(auditCols.isCreatedDateExist())
			properties.put(CREATED_DATE, CURRENTSYSDATE);
		if(auditCols.isRevTextExist() && !StringUtils.isBlank(revText))
			properties.put(REV_TEXT, revText);
		}
		List<String> selfRefColumns = getSelfReferingColumns(getTable());
		for (Entry<String, Object> prop : properties.entrySet()) {
			String columnName = prop.getKey();
			Object columnValue = prop.getValue();
			columns.add(columnName);
			// CREATED_DATE is checked before the self-reference test, so it keeps its value,
			// normally the unquoted current-date call, even when it is also a self-referencing
			// column.
			if(StringUtils.equalsIgnoreCase(CREATED_DATE,columnName))
			{
				addColumnValuetoQuery(placeholder, columnValue);
				
				continue;
			}
			
			// Self referencing columns are inserted as null
			if(selfRefColumns.contains(columnName))
			{
				// The column name was already added above, so columns and placeholders stay
				// aligned one for one.
				addColumnValuetoQuery(placeholder, null); 
				continue;
			}
			
			addColumnValuetoQuery(placeholder, columnValue); 
		}

		StringBuilder sbInsert = new StringBuilder();
		// Oracle-style INSERT ... SELECT ... FROM DUAL, which lets a WHERE NOT EXISTS guard follow
		// the values.
		sbInsert.append(String.format(" INSERT INTO %s ( %s ) ", deltaConfigurationItem.getKeyValue("T"), StringUtils.join(columns, ", ")));
		sbInsert.append(String.format(" SELECT  %s  ", StringUtils.join(placeholder, ", ")));
		
		//Where clause conditions
		List<String> whereconditions = new ArrayList<String>();
		List<Object> whereconditionvalues = new ArrayList<Object>();

		// Each key other than "T" becomes an equality or IS NULL test. Keys T, CODE=5 and
		// PARENT=null give " CODE = '5' " and " PARENT IS NULL ", joined by " AND  ".
		for (Entry<String, Object> key : deltaConfigurationItem.getActualKeys().entrySet()) {
			//If its table column then ignore
			if(StringUtils.equalsIgnoreCase(key.getKey(), "T"))
				continue;
			if(key.getValue() != null){
				whereconditions.add(String.format(" %s = %s ", key.getKey(),replaceColumnValue(key.getValue())));
				whereconditionvalues.add(key.getValue());
			}else{
				whereconditions.add(String.format(" %s IS NULL ", key.getKey()));
			}
		}
		// The NOT EXISTS subquery makes the insert add nothing when a row matching every key
		// condition already exists, so running the same step twice inserts at most one row.
		sbInsert.append(String.format(" FROM DUAL WHERE NOT EXISTS (SELECT %s FROM %s ", StringUtils.join(columns, ", "),deltaConfigurationItem.getKeyValue("T")));
		sbInsert.append(String.format(" WHERE %s )", StringUtils.join(whereconditions, " AND  ")));
		return sbInsert.toString();
	}

	// Collects the columns of every foreign key on the table that references the table itself.
	// Returns an empty list for a null table or for a table with no foreign keys.
	private List<String> getSelfReferingColumns(Table table) {
	
		List<String> r = new ArrayList<String>();
		if(table==null)
			return r;
		if(table.hasForeignKeyConstraint())
		{
			for (ForeignKeyConstraint cnst : table.getForeignKeyConstraints()) 
			{
		      if(cnst.isSelfReferencing())
		      {
		    	  r.addAll(cnst.getColumns().keySet());
		      }		
			}
		}
		return r;
	}

	// Builds a SET list from the sorted delta properties plus audit columns, then a WHERE clause
	// from the keys. Returns an empty string when no properties remain after filtering.
	private String prepareUpdateStatement() {

		// Hold all the updated column 
		List<String> updatedcolumns = new ArrayList<String>();
		// Hold all the updated column values
		List<Object> updatedcolumnvalues = new ArrayList<Object>();
		// Resolve the properties from the delta item, explicitly reordering so that we can ensure that the same order will be used each time
		SortedMap<String, Object> properties = new TreeMap<String, Object>();
		//delta folder name
		String deltaFolderName = getDeltaFolderName();
		//Rev text
		String revText = getRevText();
		//Run mode
		DeployModeStatus mode = getRunAsMode();
		// upgrade mode ignore columns
		List<String> upgradeModeIgnoreProps = PropertyUtilUpgradeModeIgnoreColumn.getUpgradeModeIgnoreColumns((String) deltaConfigurationItem.getKeyValue("T"));
		properties.putAll(deltaConfigurationItem.getActualProperties());
		// In upgrade mode the columns that PropertyUtilUpgradeModeIgnoreColumn lists for this
		// table are removed first, so they keep their current database values.
		if(DeployModeStatus.UPGRADE_MODE == mode){
			for (String ignoreProp : upgradeModeIgnoreProps) {
				properties.remove(ignoreProp);
			}
			// A null value on either side reaches the resolver as null, and the merged result
			// replaces the delta value in place.
			if(properties.containsKey(STATIC_PRESENTATION_SYNTAX) && targetConfigurationItem != null){
				SortedMap<String, Object> targetProperties = targetConfigurationItem.getActualProperties();
				String delta = (properties.get(STATIC_PRESENTATION_SYNTAX) != null) ? properties.get(STATIC_PRESENTATION_SYNTAX).toString() : null;
				String target = (targetProperties.get(STATIC_PRESENTATION_SYNTAX) != null) ? targetProperties.get(STATIC_PRESENTATION_SYNTAX).toString() : null;
				properties.put(STATIC_PRESENTATION_SYNTAX,PRESENTATIONSYNTAX_RESOLVER.mergePresentationSyntax(delta, target));
			}
		}
		// Checked before audit columns are added, so a delta whose properties were all ignored
		// yields "" rather than an UPDATE that changes only audit columns and REV_NO.
		if(properties.isEmpty()) 
			return "";
		//Audit columns
		Map<String, AuditColumnsStatus> auditColsMap = getAuditCols();
		AuditColumnsStatus auditCols = (auditColsMap != null && !auditColsMap.isEmpty()) ? auditColsMap.get(deltaConfigurationItem.getKeyValue("T")) : null;
		if(auditCols != null){
			if(auditCols.isLastUpdatedByExist())
				properties.put(LAST_UPDATED_BY, deltaFolderName);
			if(auditCols.isLastUpdatedDateExist())
				properties.put(LAST_UPDATED_DATE, CURRENTSYSDATE);
			if(auditCols.isRevTextExist() && !StringUtils.isBlank(revText))
				properties.put(REV_TEXT, revText);
		}
	
		// Columns are visited in sorted order, so the SET list order matches the INSERT column
		// order for the same item.
		for (Entry<String, Object> prop : properties.entrySet()) {
			String columnName = prop.getKey();
			Object columnValue = prop.getValue();
			
			
				// REV_NO is always incremented in place and the delta value is ignored, producing
				// "REV_NO = REV_NO + 1".
				if(StringUtils.equalsIgnoreCase(REV_NO, columnName)){
					updatedcolumns.add(String.format("%s = %s + 1", columnName,columnName));
				}else if(StringUtils.equalsIgnoreCase(LAST_UPDATED_DATE, columnName)){
					// A null date gives " LAST_UPDATED_DATE = NULL ". Otherwise replaceColumnValue
					// passes the current-date constant through unquoted, so the database time is
					// stored.
					if(columnValue == null){
						updatedcolumns.add(String.format(" %s = NULL ",columnName));
					}else{
						updatedcolumns.add(String.format(" %s = %s ", columnName, replaceColumnValue(columnValue)));
					}
				}else{
					// A null value here becomes the literal null through replaceColumnValue, for
					// example " DESCRIPTION = null ".
					updatedcolumns.add(String.format(" %s = %s ", columnName, replaceColumnValue(columnValue)));
				}
		}
			
		//Rev No not updated in above logic when REV_NO property is absent
		if(!properties.containsKey(REV_NO) && (auditCols != null && auditCols.isRevNoExist())){
			// REV_NO is therefore bumped exactly once whenever the table has it, whether or not
			// the delta carried the column.
			updatedcolumns.add(String.format("%s = %s + 1",REV_NO, REV_NO));
		}
		StringBuilder sbUpdate = new StringBuilder();
		sbUpdate.append(String.format(" UPDATE %s ", deltaConfigurationItem.getKeyValue("T")));
		sbUpdate.append(String.format(" SET  %s ", StringUtils.join(updatedcolumns, ", ")));
		
		//Where clause conditions
		List<String> whereconditions = new ArrayList<String>();
		//Where clause values
		List<Object> whereconditionvalues = new ArrayList<Object>();
		
		for (Entry<String, Object> key : deltaConfigurationItem.getActualKeys().entrySet()) {
			//If its table column then ignore
			if(StringUtils.equalsIgnoreCase(key.getKey(), "T"))
				continue;
			if(key.getValue() != null){
				whereconditions.add(String.format(" %s = %s ", key.getKey(), replaceColumnValue(key.getValue())));
				whereconditionvalues.add(key.getValue());
			}else{
				whereconditions.add(String.format(" %s IS NULL ",key.getKey()));
			}
		}
		//Prepare where clause
		if(whereconditions !=null && !whereconditions.isEmpty()){
			// The WHERE clause is added only when at least one key other than "T" exists; the
			// conditions are built exactly as in INSERT and DELETE.
			sbUpdate.append(String.format(" WHERE %s ", StringUtils.join(whereconditions, " AND  ")));
		}
		//Add where clause values to updatecolumn values
		if(whereconditions !=null && !whereconditions.isEmpty()){
			List<Object> params = new ArrayList<Object>();
			params.addAll(updatedcolumnvalues);
			params.addAll(whereconditionvalues);
			return sbUpdate.toString();
		}
		return sbUpdate.toString();
	}

	// Deletes the rows matching every key condition other than "T", using the same equality and IS
	// NULL tests as UPDATE.
	private String prepareDeleteStatement() {

		List<String> whereconditions = new ArrayList<String>();
		List<Object> whereconditionvalues = new ArrayList<Object>();

		for (Entry<String, Object> key : deltaConfigurationItem.getActualKeys().entrySet()) {
			//If its table column then ignore
			if(StringUtils.equalsIgnoreCase(key.getKey(), "T"))
				continue;
			if(key.getValue() != null){
				whereconditions.add(String.format(" %s = %s ", key.getKey(), replaceColumnValue(key.getValue())));
				whereconditionvalues.add(key.getValue());
			}else{
				whereconditions.add(String.format(" %s IS NULL", key.getKey()));
			}
		}
		
		StringBuilder sbDelete = new StringBuilder();
		sbDelete.append(String.format(" DELETE FROM %s ", deltaConfigurationItem.getKeyValue("T")));
		sbDelete.append(String.format(" WHERE  %s ", StringUtils.join(whereconditions, " AND ")));

		return sbDelete.toString();
	}
	
	// Appends the SQL literal for one value and formats exactly as replaceColumnValue does. Dates
	// and calendars become TO_DATE calls, byte arrays and Blobs become quoted uppercase hex
	// ({0x0A, 0xFF} gives '0AFF'), strings are quoted with inner quotes doubled, other objects
	// become their quoted toString (Integer 5 gives '5'), and null becomes null.
	private void addColumnValuetoQuery(List<String> placeholder, Object param){
		if(param != null){
			if(param instanceof Date){
				// The Java pattern and the TO_DATE mask describe the same layout. The formatter
				// uses the JVM default time zone and is created per call, so no formatter state is
				// shared.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				placeholder.add( new StringBuilder("TO_DATE('").append(sdf.format((Date)param)).append("'").append(", 'yyyy/mm/dd hh24:mi:ss')").toString());
			}else if( param instanceof GregorianCalendar){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				placeholder.add( new StringBuilder("TO_DATE('").append(sdf.format(((GregorianCalendar)param).getTime())).append("'").append(", 'yyyy/mm/dd hh24:mi:ss')").toString());
			}else if(param instanceof Calendar){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				placeholder.add( new StringBuilder("TO_DATE('").append(sdf.format(((Calendar)param).getTime())).append("'").append(", 'yyyy/mm/dd hh24:mi:ss')").toString());
			}else if(param instanceof byte[] || param instanceof Blob){
				if(param instanceof byte[]){
					placeholder.add( new StringBuilder("'").append(Hex.encodeHexString((byte[])param, false)).append("'").toString());
				}else{
					placeholder.add( new StringBuilder("'").append(Hex.encodeHexString(blobBytes((Blob)param), false)).append("'").toString());
				}
			}else{
				if(param instanceof String){
					// Exact, case-sensitive match; any other spelling is quoted as ordinary text.
					if(CURRENTSYSDATE.equals(((String)param))){
						placeholder.add(param.toString());
					}else if((param instanceof String && String.valueOf(param).contains("'"))){
						// Each single quote is doubled inside the literal, so O'Brien becomes
						// 'O''Brien'.
						placeholder.add( new StringBuilder("'").append((String.valueOf(param)).replaceAll("'", "''")).append("'").toString());
					}else{
						placeholder.add( new StringBuilder("'").append(String.valueOf(param)).append("'").toString());
					}
				}else{
					placeholder.add( new StringBuilder("'").append(String.valueOf(param)).append("'").toString());
				}

			}
		}else{
			placeholder.add("null");
		}
	
	}
	
	// Returns the literal that addColumnValuetoQuery would append, for use in SET assignments and
	// WHERE equality tests.
	private String replaceColumnValue(Object param){
		if(param != null){
			if(param instanceof Date){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				return new StringBuilder("TO_DATE('").append(sdf.format((Date)param)).append("'").append(", 'yyyy/mm/dd hh24:mi:ss')").toString();
			}else if( param instanceof GregorianCalendar){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				return new StringBuilder("TO_DATE('").append(sdf.format(((GregorianCalendar)param).getTime())).append("'").append(", 'yyyy/mm/dd hh24:mi:ss')").toString();
			}else if(param instanceof Calendar){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				return new StringBuilder("TO_DATE('").append(sdf.format(((Calendar)param).getTime())).append("'").append(", 'yyyy/mm/dd hh24:mi:ss')").toString();
			}else if(param instanceof byte[] || param instanceof Blob){
				if(param instanceof byte[]){
					return new StringBuilder("'").append(Hex.encodeHexString((byte[]) param, false)).append("'").toString();
					
				}else{
					return new StringBuilder("'").append(Hex.encodeHexString(blobBytes((Blob)param), false)).append("'").toString();
				}
			}else{
				if(param instanceof String){
					// The current-date constant is returned bare, so SET LAST_UPDATED_DATE stores
					// the database time rather than a text value.
					if(CURRENTSYSDATE.equals((String.valueOf(param)))){
						return String.valueOf(param);
					}else if((param instanceof String && String.valueOf(param).contains("'"))){
						return new StringBuilder("'").append((String.valueOf(param)).replaceAll("'", "''")).append("'").toString();
					}else{
						return new StringBuilder("'").append(String.valueOf(param)).append("'").toString();
					}
				}else{
					return new StringBuilder("'").append(String.valueOf(param)).append("'").toString();
				}

			}
		}else{
			// A null value yields "null", so assignments set the column to NULL. WHERE tests never
			// reach this, because null keys are turned into IS NULL before the call.
			return "null";
		}

}

	// Reads the whole Blob, since JDBC Blob positions start at 1.
	private static byte[] blobBytes(Blob blob){
		try {
			return blob.getBytes(1, (int) blob.length());
		} catch (SQLException e) {
			// An SQLException is wrapped in an unchecked IllegalStateException, so a failed read
			// stops building the statement and propagates to the caller.
			throw new IllegalStateException(e);
		}
	}
}
