/*
 * Turns one changed configuration row into the SQL text that repeats that change on a target
 * schema. For an ordinary row this is a DELETE, an UPDATE or an INSERT guarded by NOT EXISTS. For
 * an object-view row whose DAYTIME differs from its OBJECT_START_DATE, it is instead an UPDATE of
 * the preceding version row. A caller fills the context through its setters and then calls
 * getQueryToExecuteNParams, which dispatches on the intent. Every builder reads the table name
 * from the item's "T" key, turns the remaining keys into WHERE conditions, and looks up column
 * data types in the source database. Binary values and CLOB text are then written by PL/SQL blocks
 * appended after the main statement, separated from it by "/" lines, so they run once the row
 * exists.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.deploy.model.AbstractDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.AuditColumnsStatus;
import com.ec.upgrade.deploy.model.DeployModeStatus;
import com.ec.upgrade.ecconfig.PropertyUtilUpgradeModeIgnoreColumn;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.ecconfig.model.ConfigurationSetting;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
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

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import javax.sql.rowset.serial.SerialException;

import org.apache.commons.lang3.StringUtils;

/**
 * All builders read the fields set through the setters rather than taking arguments, so every
 * setter they depend on must be called before getQueryToExecuteNParams; no field is reset between
 * calls.
 */
public class
ConfigurationSettingSQLDeltaExecutionStepContext extends AbstractDeltaExecutionStepContext {

/*
 * The "ECDP_DATE_TIME.GETCURRENTSYSDATE" string
 * must be used where ever java.util.Date LAST_UPDATED_DATE property is set
 */
private static final String CURRENTSYSDATE = "ECDP_DATE_TIME.GETCURRENTSYSDATE";

/**
 * Selects which statement getQueryToExecuteNParams builds; only DELETED, MODIFIED and ADDED
 * produce SQL.
 */
private ConfigurationItemStatus deltaIntent;
/**
 * Its keys, including the table-name key "T", drive the WHERE conditions, and its actual
 * properties become the SET or INSERT columns.
 */
private ConfigurationItem deltaConfigurationItem;
/**
 * Queried for the USER_TAB_COLUMNS data types of the target table; it must be set before an
 * insert, update or new-version statement is built.
 */
private Database sourceDatabase;

/**
 * Collects COLUMN_NAME to DATA_TYPE pairs from the data-type query. A repeated column name keeps
 * the last type read, and an empty result gives an empty map, so no column is treated as CLOB.
 */
private class ConfigColumnResultSetProcessor implements ResultSetProcessor<Map<String, String>> {

    @Override
    public Map<String, String> process(ResultSet rs) throws SQLException {
        Map<String, String> coulumnTypes = new HashMap<String, String>();
        while (rs.next()) {
            coulumnTypes.put(rs.getString("COLUMN_NAME"), rs.getString("DATA_TYPE"));
        }
        return coulumnTypes;
    }

}

/**
 * Supplies the per-column rules (object-id, callable and self-referencing columns) that decide
 * whether a value is quoted, passed through raw or replaced by null.
 */
private ConfigurationSetting configurationSetting;

/**
 * Keyed by table name; a missing table entry or a null map means no audit columns are added to the
 * statement.
 */
private Map<String, AuditColumnsStatus> auditColsMap = new HashMap<String, AuditColumnsStatus>();

/**
 * Written into CREATED_BY or LAST_UPDATED_BY when the table has those audit columns.
 */
private String deltaFolderName;

/**
 * Written into REV_TEXT only when it is not blank and the table has that column.
 */
private String revText;

/**
 * Only UPGRADE_MODE changes behaviour: updates then drop the columns that
 * PropertyUtilUpgradeModeIgnoreColumn lists for the table.
 */
private DeployModeStatus runAsMode = DeployModeStatus.CONFIGURATION_MANAGEMENT_MODE;

/**
 * Table-name prefix for object views, compared ignoring case; the next three names are the key and
 * property columns that mark object versions.
 */
private static final String OBJECT_VIEW = "OV_";
private static final String OBJECT_VIEW_DAYTIME = "DAYTIME";
private static final String OBJECT_VIEW_CODE = "CODE";
private static final String OBJECT_VIEW_START_DATE = "OBJECT_START_DATE";
/**
 * Audit column names; the builders put these into the property map, after which they are handled
 * like any other column.
 */
private static final String CREATED_DATE = "CREATED_DATE";
private static final String CREATED_BY = "CREATED_BY";
private static final String LAST_UPDATED_DATE = "LAST_UPDATED_DATE";
private static final String LAST_UPDATED_BY = "LAST_UPDATED_BY";
private static final String REV_TEXT = "REV_TEXT";
private static final String REV_NO = "REV_NO";
/**
 * Both placeholders are filled by String.format; the second one receives an already quoted,
 * comma-separated list such as 'A','B'.
 */
private static final String CONFIG_COLUMN_DATATYPR_QUERY = "SELECT COLUMN_NAME, DATA_TYPE FROM USER_TAB_COLUMNS WHERE TABLE_NAME='%s' AND COLUMN_NAME IN (%s)";
/**
 * replaceColumnValue emits values of these columns without quotes, so they reach SQL as numbers or
 * expressions. The list is built once, in an instance initializer of an anonymous ArrayList
 * subclass.
 */
private static final List<String> ignoreQuotecolumnsList = new ArrayList<String>() {

    // Needed because the anonymous subclass inherits Serializable from ArrayList.
    private static final long serialVersionUID = 1L;
    {
        add("T_BASIS_ACCESS_ID");
        add("OBJECT_ID");
        add("SCHEDULE_NO");
        add("BUSINESS_ACTION_NO");
        add("ACTION_INSTANCE_NO");
        add("SCHEDULE_NO");
        add("ACTION_PARAMETER_NO");
        add("BF_COMPONENT_NO");
        add("BUSINESS_FUNCTION_NO");
        add("BF_COMPONENT_ACTION_NO");
        add("BUSINESS_ACTION_NO");
        add("BF_NO_REF");
        add("REPORT_RUNABLE_NO");
        add("COMPONENT_ID");
        add("WINDOW_ID");
        add("CALC_CONTEXT_ID");
        add("CALC_LIBRARY_ID");
        add("MAIN_CALCULATION_ID");
        add("IMPL_CALCULATION_ID");
        add("FUNCTIONAL_AREA_ID");
        add("SCHEDULE_GROUP");

    }
};

public ConfigurationItemStatus getDeltaIntent() {
    return deltaIntent;
}

public void setDeltaIntent(ConfigurationItemStatus deltaIntent) {
    this.deltaIntent = deltaIntent;
}


public ConfigurationItem getDeltaConfigurationItem() {
    return deltaConfigurationItem;
}

public void setDeltaConfigurationItem(ConfigurationItem deltaConfigurationItem) {
    this.deltaConfigurationItem = deltaConfigurationItem;
}

public ConfigurationSetting getConfigurationSetting() {
    return configurationSetting;
}


public void setConfigurationSetting(ConfigurationSetting configurationSetting) {
    this.configurationSetting = configurationSetting;
}

public Map<String, AuditColumnsStatus> getAuditCols() {
    return auditColsMap;
}

/**
 * Accepts null; getConfigItemAuditColumnStatus then returns null, and no audit columns are
 * written.
 */
public void setAuditCols(Map<String, AuditColumnsStatus> auditColsMap) {
    this.auditColsMap = auditColsMap;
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

public Database getSourceDatabase() {
    return sourceDatabase;
}

public void setSourceDatabase(Database sourceDatabase) {
    this.sourceDatabase = sourceDatabase;
}

/**
 * Dispatches on the intent; a null intent, or any other status, returns null rather than SQL.
 * SerialException and SQLException come from wrapping binary or CLOB values for the load scripts.
 */
public String getQueryToExecuteNParams() throws SerialException, SQLException {
    if(this.deltaIntent == ConfigurationItemStatus.DELETED)
        return prepareDeleteStatement();
    else if(this.deltaIntent == ConfigurationItemStatus.MODIFIED)
        return prepareUpdateStatement();
    else if(this.deltaIntent == ConfigurationItemStatus.ADDED)
        return prepareInsertStatement();
    else{
        return null;
    }

}

private String prepareInsertStatement() throws SerialException, SQLException {
    Boolean isObjectView;
    // The table name comes from the reserved key "T"; fillWhereConditionNValues skips that key, so
    // it never becomes a WHERE condition.
    String tableName = this.deltaConfigurationItem.getKeyValue("T").toString();
    // Names such as "ov_x" and "OV_X" both count as object views, because the prefix test ignores
    // case.
    isObjectView = StringUtils.startsWithIgnoreCase(tableName, OBJECT_VIEW);
    if(!isObjectView)
        return prepareConfigInsertStatement();
    else{
        /*
         * An object view row whose DAYTIME differs from OBJECT_START_DATE is a new object version.
         */
        if(deltaConfigurationItem.getKeyValue(OBJECT_VIEW_DAYTIME) instanceof GregorianCalendar
            && deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_START_DATE)   instanceof  GregorianCalendar) {
           // Both values are calendars here. GregorianCalendar.equals compares calendar settings
           // such as time zone as well as the instant, so two calendars for the same moment can
           // still take the new-version path.
           GregorianCalendar objectDayTime =  (GregorianCalendar) deltaConfigurationItem.getKeyValue(OBJECT_VIEW_DAYTIME);
           GregorianCalendar startDayTime =  (GregorianCalendar) deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_START_DATE);
           if(!objectDayTime.equals(startDayTime)){
                return prepareNewObjectVersionStatement();
            }
            else return prepareConfigInsertStatement();
        }
        else {
           // Otherwise both values are cast to Date and compared by their millisecond instants, so
           // equal instants lead to a plain insert.
           Date objectDayTime =  (Date) deltaConfigurationItem.getKeyValue(OBJECT_VIEW_DAYTIME);
        	   Date startDayTime =  (Date) deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_START_DATE);
        	   if(!objectDayTime.equals(startDayTime)){
        		   return prepareNewObjectVersionStatement();
        	   }
        	   else return prepareConfigInsertStatement();
        }
        
    }
}

/**
 * Prepare additional update statement where object day time is lower than configured day time.
 *
 * @return update statement if daytime is less then configured day time.
 * @throws SerialException
 * @throws SQLException
 */
private String prepareNewObjectVersionStatement() throws SerialException, SQLException {

    // Ordered by column name, so the SET clause and the data-type IN list follow the sorted key
    // order, whatever order the item keeps its properties in.
    SortedMap<String, Object> properties = new TreeMap<String, Object>();
    String tableName = this.deltaConfigurationItem.getKeyValue("T").toString();

    if(deltaConfigurationItem.hasProperties()) {
        properties.putAll(deltaConfigurationItem.getActualProperties());
    }

    // CODE and DAYTIME come from the item's keys; they locate the earlier version through the
    // WHERE clause built below.
    Object code = deltaConfigurationItem.getKeyValue(OBJECT_VIEW_CODE);
    Object dayTimeValue = deltaConfigurationItem.getKeyValue(OBJECT_VIEW_DAYTIME);
    // DAYTIME may arrive as a Calendar or as a Date; both are reduced to a Date for formatting
    // into TO_DATE.
    Date objectDayTime = dayTimeValue instanceof Calendar ? ((Calendar) dayTimeValue).getTime() : (Date) dayTimeValue;

    // Audit values are put after the item's own properties, so they replace any value the item
    // carried for those columns.
    AuditColumnsStatus auditCols = getConfigItemAuditColumnStatus();

    if(auditCols != null) {
        if(auditCols.isLastUpdatedByExist())
            properties.put(LAST_UPDATED_BY, getDeltaFolderName());
        if(auditCols.isLastUpdatedDateExist())
            properties.put(LAST_UPDATED_DATE, CURRENTSYSDATE);
        if(auditCols.isRevTextExist() && !StringUtils.isBlank(revText))
            properties.put(REV_TEXT, revText);
    }

    // CODE, DAYTIME and OBJECT_START_DATE are removed so none of them is written as the item
    // carried it; DAYTIME is then put back as a plain Date taken from the key.
    properties.remove(OBJECT_VIEW_CODE);
    properties.remove(OBJECT_VIEW_DAYTIME);
    properties.remove(OBJECT_VIEW_START_DATE);
    properties.put(OBJECT_VIEW_DAYTIME, objectDayTime);

    List<String> toUpdate = new ArrayList<String>();
    String columnValue;
    /* clob load start */
    List<String> whereconditions = new ArrayList<String>();
    // Built from every item key except "T"; in this method the conditions feed only the LOB load
    // scripts, not the UPDATE itself.
    fillWhereConditionNValues(whereconditions);
    StringBuilder sql = new StringBuilder();
    
   // Builds the IN list. Keys A, B, C join to A','B','C; the left pad adds one leading quote and
   // the right pad one trailing quote, giving 'A','B','C'.
   String columnNamesJoined = StringUtils.join(properties.keySet(), "','");
   Map<String, String> coulumnTypes = getSourceDatabase().executeQuery(String.format(CONFIG_COLUMN_DATATYPR_QUERY, tableName,  StringUtils.rightPad(StringUtils.leftPad( columnNamesJoined , columnNamesJoined.length() + 1,"'"),columnNamesJoined.length() + 2,"'")), new ConfigColumnResultSetProcessor(), null);
    
    for(Entry<String, Object> prop: properties.entrySet()) {
        String columnName = prop.getKey();
        Object columnValueObj = prop.getValue();
        // Object-id columns, callable columns and LAST_UPDATED_DATE skip quoting and go to the raw
        // branch below, so CURRENTSYSDATE lands in SQL as a function call rather than a string
        // literal.
        if(   ! (configurationSetting.hasObjectIdColumn(columnName)             ||
                configurationSetting.hasCallableColumn(columnName)              ||
                StringUtils.equalsIgnoreCase(LAST_UPDATED_DATE, columnName))) {

            // REV_NO is always incremented in place; any value the item carries for it is ignored.
            if(StringUtils.equalsIgnoreCase(REV_NO, columnName))
                toUpdate.add(String.format("%s = %s + 1", columnName, columnName));
            else if(columnValueObj instanceof byte[] || columnValueObj instanceof Blob) {
                // Raw bytes are not inlined in the UPDATE. A PL/SQL block loads them afterwards,
                // selecting the row through the key conditions. A Blob object is instead quoted
                // inline through replaceColumnValue.
                if (columnValueObj instanceof byte[]) {
                    Blob blob = new SerialBlob((byte[]) columnValueObj);

                    StringBuilder sqlString = new StringBuilder();

                    buildBlobLoadScript(sqlString, tableName,
                            columnName,
                            String.format(" %s ", StringUtils.join(whereconditions, " AND  ")),
                            blob);
                    if(StringUtils.isNotBlank(sqlString)) {
                        sql.append("--Script for updating blob field --"+System.lineSeparator());
                        sql.append(sqlString);
                    }
                }
                else {
                    columnValue = replaceColumnValue(columnName, columnValueObj);
                    toUpdate.add(String.format("%s = %s", columnName, columnValue));
                }
            }else if(columnValueObj instanceof String){
            	// A string goes to a CLOB load script only when the source column's type is CLOB
            	// and the text is not empty. The script receives the quoted, quote-doubled literal
            	// from replaceColumnValue, and buildClobLoadScript strips the outer quotes off
            	// again.
            	if(coulumnTypes.containsKey(columnName) && coulumnTypes.get(columnName).toString().equalsIgnoreCase("CLOB") && !columnValueObj.toString().isEmpty() && columnValueObj.toString() != null){
            		System.out.println("found clob.. wait " + tableName + ": "+ columnName + ", ");
            		Clob clob = new SerialClob(replaceColumnValue(columnName, columnValueObj).toCharArray());

                    StringBuilder sqlString = new StringBuilder();

                    buildClobLoadScript(sqlString, tableName,
                            columnName,
                            String.format(" %s ", StringUtils.join(whereconditions, " AND  ")),
                            clob);
                    if(StringUtils.isNotBlank(sqlString)) {
                        sql.append("--Script for updating clob field for "+ tableName +": "+ columnName+System.lineSeparator());
                        sql.append(sqlString);
                    }
            	}
            	else{
	            	columnValue = replaceColumnValue(columnName, columnValueObj);
	                toUpdate.add(String.format("%s = %s", columnName, columnValue));
            	}
            }
            // other values are not part of the update
        }
        else {
            // In the raw branch null becomes NULL, and anything else is written by its toString
            // without quotes.
            if(columnValueObj == null)
                toUpdate.add(String.format("%s = NULL", columnName));
            else{          
                toUpdate.add(String.format("%s = %s", columnName, columnValueObj));
            }
        }
    }
    // If the item did not carry REV_NO but the table has that column, the revision is still
    // incremented.
    if(!properties.containsKey(REV_NO))
        if(auditCols != null && auditCols.isRevNoExist())
            toUpdate.add(String.format("%s = %s + 1", REV_NO, REV_NO));

    String updateSetClause = StringUtils.join(toUpdate, ", ");

    StringBuilder sbUpdate;

    sbUpdate = new StringBuilder();

    // SimpleDateFormat uses the JVM default time zone; its pattern matches the TO_DATE mask
    // yyyy/mm/dd hh24:mi:ss.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    // Targets the latest row of the same CODE whose DAYTIME is strictly earlier than the new
    // version's DAYTIME. With rows for one CODE on day 1 and day 5 and a new DAYTIME of day 3,
    // only the day-1 row changes. If no earlier row exists, the subquery yields null and no row
    // matches.
    sbUpdate.append(String.format("UPDATE %s SET %s WHERE %s=%s AND %s = (" +
            " SELECT MAX (%s) FROM %s WHERE %s = %s AND %s < %s ) ",
            tableName, updateSetClause,
            OBJECT_VIEW_CODE, new StringBuilder("'").append(code).append("'").toString(),
            OBJECT_VIEW_DAYTIME, OBJECT_VIEW_DAYTIME, tableName,
            OBJECT_VIEW_CODE, new StringBuilder("'").append(code).append("'").toString(),
            OBJECT_VIEW_DAYTIME,  new StringBuilder("TO_DATE('").append(sdf.format(objectDayTime)).append("'")
                              .append(",'yyyy/mm/dd hh24:mi:ss')").toString()));

    // When LOB scripts exist, the UPDATE is closed with ";" and "/" so the scripts run as separate
    // blocks after it; without them the statement carries no terminator.
    if(StringUtils.isNotBlank(sql)) {
        sbUpdate.append(System.lineSeparator()+";"+System.lineSeparator());
        sbUpdate.append("/"+System.lineSeparator());
        sbUpdate.append(sql);
        sbUpdate.append(System.lineSeparator()+"/"+System.lineSeparator()+System.lineSeparator());
    }
    return sbUpdate.toString();
}

/**
 * Builds INSERT ... SELECT ... FROM DUAL WHERE NOT EXISTS, keyed on the item's key conditions, so
 * running it when a row already matches those keys inserts nothing. Raw-byte and CLOB columns are
 * left out of the column list and loaded afterwards by PL/SQL blocks, which find the inserted row
 * through the same conditions.
 */
private String prepareConfigInsertStatement() throws SerialException, SQLException {
    SortedMap<String, Object> properties = new TreeMap<String, Object>();
    String tableName = this.deltaConfigurationItem.getKeyValue("T").toString();
    StringBuilder sbInsert = new StringBuilder();
    if(deltaConfigurationItem.hasProperties()) {
        properties.putAll(deltaConfigurationItem.getActualProperties());
    }

    AuditColumnsStatus auditCols = getConfigItemAuditColumnStatus();

    // CREATED_BY and CREATED_DATE are set from the folder name and from CURRENTSYSDATE.
    // LAST_UPDATED columns and REV_NO are not touched on insert.
    if(auditCols != null) {
        if(auditCols.isCreatedByExist())
            properties.put(CREATED_BY, getDeltaFolderName());
        if(auditCols.isCreatedDateExist())
            properties.put(CREATED_DATE, CURRENTSYSDATE);
        if(auditCols.isRevTextExist() && !StringUtils.isBlank(revText))
            properties.put(REV_TEXT, revText);
    }

    List<String> columns = new ArrayList<String>();
    List<String> placeholder = new ArrayList<String>();
    String columnValue;

    /* clob load start */
    List<String> whereconditions = new ArrayList<String>();
    fillWhereConditionNValues(whereconditions);
    StringBuilder sql = new StringBuilder();
   // Same quoted IN list as in the update builders; if the map is still empty, the list is '' and
   // no column is classed as CLOB.
   String columnNamesJoined = StringUtils.join(properties.keySet(), "','");
   Map<String, String> coulumnTypes = sourceDatabase.executeQuery(String.format(CONFIG_COLUMN_DATATYPR_QUERY, tableName,  StringUtils.rightPad(StringUtils.leftPad( columnNamesJoined , columnNamesJoined.length() + 1,"'"),columnNamesJoined.length() + 2,"'")), new ConfigColumnResultSetProcessor(), null);

    for(Entry<String, Object> prop: properties.entrySet()) {
        String columnName = prop.getKey();
        Object columnValueObj = prop.getValue();
        // Self-referencing columns are checked first, so they get null even when the configuration
        // also lists them as object-id or callable columns.
        if(configurationSetting.isSelfReferencingColumn(columnName)) {
            //add selfreferencing columns in place of null Instead of actual value.
            columns.add(columnName);
            placeholder.add("null");
        }
        else if(!(configurationSetting.hasObjectIdColumn(columnName)                ||
                configurationSetting.hasCallableColumn(columnName)                  ||
                StringUtils.equalsIgnoreCase(CREATED_DATE, columnName))) {

            // byte[] values go to a load script and are left out of the INSERT column list; a Blob
            // object is inlined as a quoted string.
            if(columnValueObj instanceof byte[] || columnValueObj instanceof Blob) {

                if (columnValueObj instanceof byte[]) {
                    Blob blob = new SerialBlob((byte[]) columnValueObj);

                    StringBuilder sqlString = new StringBuilder();

                    buildBlobLoadScript(sqlString, tableName,
                            columnName,
                            String.format(" %s ", StringUtils.join(whereconditions, " AND  ")),
                            blob);
                    if(StringUtils.isNotBlank(sqlString)) {
                        sql.append("--Script for updating blob field --"+System.lineSeparator());
                        sql.append(sqlString);
                    }
                }
                else {
                    columns.add(columnName);
                    columnValue = replaceColumnValue(columnName, columnValueObj);
                    placeholder.add(columnValue);
                }
            }
            else if(coulumnTypes.containsKey(columnName) && coulumnTypes.get(columnName).toString().equalsIgnoreCase("CLOB") && columnValueObj != null && !columnValueObj.toString().isEmpty()){
            		System.out.println("found clob.. wait " + tableName + ": "+ columnName + ", ");
            		Clob clob = new SerialClob(replaceColumnValue(columnName, columnValueObj).toCharArray());

                    StringBuilder sqlString = new StringBuilder();

                    buildClobLoadScript(sqlString, tableName,
                            columnName,
                            String.format(" %s ", StringUtils.join(whereconditions, " AND  ")),
                            clob);
                    if(StringUtils.isNotBlank(sqlString)) {
                        sql.append("--Script for updating clob field for "+ tableName +": "+ columnName+System.lineSeparator());
                        sql.append(sqlString);
                    }
            }
            else{
                columns.add(columnName);
                columnValue = replaceColumnValue(columnName, columnValueObj);
                placeholder.add(columnValue);
            }
        }
        else {
            // Object-id, callable and CREATED_DATE values are passed as text. replaceColumnValue
            // still quotes them, unless they equal CURRENTSYSDATE or the column is in
            // ignoreQuotecolumnsList; null becomes null.
            if(columnValueObj == null){
                columns.add(columnName);
                columnValue = replaceColumnValue(columnName, columnValueObj);
                placeholder.add(columnValue);
            }
            else{
                columns.add(columnName);
                columnValue = replaceColumnValue(columnName, columnValueObj.toString());
                placeholder.add(columnValue);
            }
                
        }
    }
    sbInsert = new StringBuilder();
    // For example, columns A and B with values "x" and Integer 1 on table T, with key K = "k",
    // give roughly INSERT INTO T ( A, B ) SELECT 'x', '1' FROM DUAL WHERE NOT EXISTS (SELECT A, B
    // FROM T WHERE K = 'k' ).
    sbInsert.append(String.format(" INSERT INTO %s ( %s ) ", tableName, StringUtils.join(columns, ", ")));
    sbInsert.append(String.format(" SELECT  %s  ", StringUtils.join(placeholder, ", ")));
    sbInsert.append(String.format(" FROM DUAL WHERE NOT EXISTS (SELECT %s FROM %s ", StringUtils.join(columns, ", \n"), tableName));
    sbInsert.append(String.format(" WHERE %s )", StringUtils.join(whereconditions, " AND  ")));
    
    // LOB scripts are appended only after the INSERT is terminated with ";" and "/", so the insert
    // runs first and the load second.
    if(StringUtils.isNotBlank(sql)) {
    	sbInsert.append(';'+System.lineSeparator()+"/"+System.lineSeparator()+sql+System.lineSeparator()+"/"+System.lineSeparator()+System.lineSeparator());
    }
    return sbInsert.toString();
}

/**
 * Writes content to directory/fileName, creating missing parent directories and replacing any
 * existing file. The result of mkdirs is not checked, so a failure to create a directory shows up
 * as an IOException from the write.
 */
public void writeToDisk(String directory, String fileName, byte[] content) throws IOException {
	Path aPath = Paths.get(directory, fileName);

	aPath.toFile().getParentFile().mkdirs();

	Files.deleteIfExists(aPath);
	Files.write(aPath, content);
}

/**
 * Looks up the audit-column flags by the item's table name; returns null when the map is null or
 * has no entry for that table.
 */
private AuditColumnsStatus getConfigItemAuditColumnStatus() {
    if(auditColsMap != null) {
        return auditColsMap.get(this.deltaConfigurationItem.getKeyValue("T").toString());
    }
    else
        return null;
}

/**
 * Builds UPDATE ... SET ... WHERE keys for a modified item, plus any LOB load scripts; returns an
 * empty string when nothing is left to change.
 */
private String prepareUpdateStatement() throws SerialException, SQLException {

    SortedMap<String, Object> properties = new TreeMap<String, Object>();
    String tableName = this.deltaConfigurationItem.getKeyValue("T").toString();

    if(deltaConfigurationItem.hasProperties()) {
        properties.putAll(deltaConfigurationItem.getActualProperties());
    }
    DeployModeStatus mode = runAsMode;
    List<String> upgradeModeIgnoreProps = PropertyUtilUpgradeModeIgnoreColumn.getUpgradeModeIgnoreColumns(tableName);

    // In upgrade mode the table's ignore columns are removed first, so they neither appear in SET
    // nor count toward the emptiness test below.
    if(mode == DeployModeStatus.UPGRADE_MODE) {
        for(String ignoreProp:upgradeModeIgnoreProps) {
            properties.remove(ignoreProp);
        }
    }

    // Checked before the audit columns are added, so an item whose only changes were ignored
    // columns yields "" instead of an update that touches audit columns alone.
    if(properties.isEmpty())
        return "";

    AuditColumnsStatus auditCols = getConfigItemAuditColumnStatus();

    if(auditCols != null) {
        if(auditCols.isLastUpdatedByExist())
            properties.put(LAST_UPDATED_BY, getDeltaFolderName());
        if(auditCols.isLastUpdatedDateExist())
            properties.put(LAST_UPDATED_DATE, CURRENTSYSDATE);
        if(auditCols.isRevTextExist() && !StringUtils.isBlank(revText))
            properties.put(REV_TEXT, revText);
    }

    List<String> toUpdate = new ArrayList<String>();
    String columnValue;

    /* clob load start */
    List<String> whereconditions = new ArrayList<String>();
    fillWhereConditionNValues(whereconditions);
    StringBuilder sql = new StringBuilder();
    
   String columnNamesJoined = StringUtils.join(properties.keySet(), "','");
   Map<String, String> coulumnTypes = sourceDatabase.executeQuery(String.format(CONFIG_COLUMN_DATATYPR_QUERY, tableName,  StringUtils.rightPad(StringUtils.leftPad( columnNamesJoined , columnNamesJoined.length() + 1,"'"),columnNamesJoined.length() + 2,"'")), new ConfigColumnResultSetProcessor(), null);
    
    for(Entry<String, Object> prop: properties.entrySet()) {
        String columnName = prop.getKey();
        Object columnValueObj = prop.getValue();
        if( !  ( configurationSetting.hasObjectIdColumn(columnName) ||
                configurationSetting.hasCallableColumn(columnName) ||
                StringUtils.equalsIgnoreCase(LAST_UPDATED_DATE, columnName))) {
            if(StringUtils.equalsIgnoreCase(REV_NO, columnName) )
                toUpdate.add(String.format("%s = %s + 1", columnName, columnName));
            else if(columnValueObj instanceof byte[] || columnValueObj instanceof Blob) {

                if (columnValueObj instanceof byte[]) {
                    Blob blob = new SerialBlob((byte[]) columnValueObj);

                    StringBuilder sqlString = new StringBuilder();

                    buildBlobLoadScript(sqlString, tableName,
                            columnName,
                            String.format(" %s ", StringUtils.join(whereconditions, " AND  ")),
                            blob);
                    if(StringUtils.isNotBlank(sqlString)) {
                        sql.append("--Script for updating blob field --"+System.lineSeparator());
                        sql.append(sqlString);
                    }
                }
                else {
                    columnValue = replaceColumnValue(columnName, columnValueObj);
                    toUpdate.add(String.format("%s = %s", columnName, columnValue));
                }
            }else if(columnValueObj instanceof String){
            	if(coulumnTypes.containsKey(columnName) && coulumnTypes.get(columnName).toString().equalsIgnoreCase("CLOB") && !columnValueObj.toString().isEmpty() && columnValueObj.toString() != null){
            		System.out.println("found clob.. wait " + tableName + ": "+ columnName + ", ");
            		Clob clob = new SerialClob(replaceColumnValue(columnName, columnValueObj).toCharArray());

                    StringBuilder sqlString = new StringBuilder();

                    buildClobLoadScript(sqlString, tableName,
                            columnName,
                            String.format(" %s ", StringUtils.join(whereconditions, " AND  ")),
                            clob);
                    if(StringUtils.isNotBlank(sqlString)) {
                        sql.append("--Script for updating clob field for "+ tableName +": "+ columnName+System.lineSeparator());
                        sql.append(sqlString);
                    }
            	}
            	else{
	                columnValue = replaceColumnValue(columnName, columnValueObj);
	                toUpdate.add(String.format("%s = %s", columnName, columnValue));
            	}
            	
            }
            // other values are not part of the update
        }
        else {
            // Object-id, callable and LAST_UPDATED_DATE values are written raw, so CURRENTSYSDATE
            // becomes a call and a numeric id stays unquoted.
            if(columnValueObj == null)
                toUpdate.add(String.format("%s = NULL", columnName));
            else
                toUpdate.add(String.format("%s = %s", columnName, columnValueObj));
        }
    }
    if(!properties.containsKey(REV_NO))
        if(auditCols != null && auditCols.isRevNoExist())
            toUpdate.add(String.format("%s = %s + 1", REV_NO, REV_NO));

    StringBuilder sbUpdate = new StringBuilder();
    // With nothing to set, no UPDATE is emitted, though LOB scripts may still be returned on their
    // own.
    if(!toUpdate.isEmpty()) {
        sbUpdate.append(String.format(" UPDATE %s ", tableName));
        sbUpdate.append(String.format(" SET  %s ", StringUtils.join(toUpdate, ", ")));
        // Without key conditions the UPDATE has no WHERE clause and applies to every row of the
        // table.
        if(whereconditions != null && !whereconditions.isEmpty())
            sbUpdate.append(String.format(" WHERE %s ", StringUtils.join(whereconditions, " AND  ")));
    }

    // The ";" and "/" separator is added only when an UPDATE precedes the scripts.
    if(StringUtils.isNotBlank(sql)) {
        if(sbUpdate.length() > 0) {
            sbUpdate.append(";"+System.lineSeparator());
            sbUpdate.append("/"+System.lineSeparator());
        }
        sbUpdate.append(sql);
        sbUpdate.append(System.lineSeparator()+"/"+System.lineSeparator()+System.lineSeparator());
    }
    return sbUpdate.toString();
}

/**
 * Renders a Java value as a SQL literal. null becomes null; Date and Calendar become
 * TO_DATE('yyyy/MM/dd HH:mm:ss', 'yyyy/mm/dd hh24:mi:ss'); bytes become quoted uppercase hex;
 * strings are quoted with embedded quotes doubled, so it's becomes 'it''s'. Other objects are
 * quoted by their toString, so an Integer 42 becomes '42'.
 */
private String replaceColumnValue(String paramName, Object param) {
    String paramValue;
    if(param != null){
        if(param instanceof Date ) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            return new StringBuilder("TO_DATE('").append(sdf.format(param)).append("'")
                    .append(", 'yyyy/mm/dd hh24:mi:ss')").toString();
        }
        if(param instanceof GregorianCalendar ) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            return new StringBuilder("TO_DATE('").append(sdf.format(((GregorianCalendar) param).getTime())).append("'")
                    .append(", 'yyyy/mm/dd hh24:mi:ss')").toString();
        }
        if(param instanceof Calendar ) {
        	 SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
             return new StringBuilder("TO_DATE('").append(sdf.format(((Calendar) param).getTime())).append("'")
                     .append(", 'yyyy/mm/dd hh24:mi:ss')").toString();
        }
        else if(param instanceof byte[] || param instanceof Blob) {
            // The hex digits are placed inside quotes, so bytes 0x0A and 0xFF give '0AFF'.
            if(param instanceof byte[])
                return new StringBuilder("'").append(hexEncode((byte[])param)).append("'").toString();
            else
                return new StringBuilder("'").append(String.valueOf(param)).append("'").toString();
        }
        else if(param instanceof String){
            paramValue = String.valueOf(param);
            // CURRENTSYSDATE, and values of columns in ignoreQuotecolumnsList, are returned
            // unquoted, so they reach SQL as a function call or a number.
            if("ECDP_DATE_TIME.GETCURRENTSYSDATE".equals(paramValue) ||
                    ignoreQuotecolumnsList.contains(paramName))
                return paramValue;
            else{
            	if(paramValue.contains("'")){

                    // replaceAll treats "'" as a literal, because a quote has no special regex
                    // meaning.
                    return new StringBuilder("'").append(paramValue.replaceAll("'", "''").toString()).append("'").toString();
            	}
                else{
                	return new StringBuilder("'").append(paramValue).append("'").toString();
              	}
            }
        }
        else{
            return new StringBuilder("'").append(String.valueOf(param)).append("'").toString();
        }
    }
    else
        return "null";
}

/**
 * Deletes by all key conditions joined with AND; the table comes from key "T".
 */
private String prepareDeleteStatement() {
    List<String> whereConditions = new ArrayList<String>();
    fillWhereConditionNValues(whereConditions);
    StringBuilder sbDelete = new StringBuilder();
    sbDelete.append(String.format(" DELETE FROM %s ", this.deltaConfigurationItem.getKeyValue("T")));
    sbDelete.append(String.format(" WHERE  %s ", StringUtils.join(whereConditions, " AND ")));

    return sbDelete.toString();
}

/**
 * Appends one space-padded condition per item key other than "T" (matched ignoring case).
 * Object-id and callable columns compare against their raw text, and a value that trims to "null"
 * in any case becomes IS NULL. Other columns go through replaceColumnValue, so a Date key compares
 * against TO_DATE(...) and a string key against a quoted literal.
 */
private void fillWhereConditionNValues(List<String> whereConditions){
    String column;
    Object value;
    for(Entry<String, Object> key : this.deltaConfigurationItem.getActualKeys().entrySet()) {
        column = key.getKey();
        if(StringUtils.equalsIgnoreCase(column, "T"))
            continue;
        value = key.getValue();
        if(configurationSetting.hasObjectIdColumn(column) || configurationSetting.hasCallableColumn(column)) {
            if(value == null)
                whereConditions.add(String.format(" %s IS NULL ", column));
            else{
               if("NULL".equals(StringUtils.upperCase(StringUtils.trim(value.toString()))))
                    whereConditions.add(String.format(" %s IS NULL ", column));
               else
                    whereConditions.add(String.format(" %s = %s ", column, value));
            }
        }
        else {
            // A null value yields IS NULL, because = null never matches in SQL.
            if(value == null)
                whereConditions.add(String.format(" %s IS NULL ", column));
            else
                whereConditions.add(String.format(" %s = %s ", column, replaceColumnValue(column, value)));
        }
    }
}

/**
 *
 * Writes PL/SQL block that loads the content referenced by {@code blob} into the {@code column}
 * column of the rows matched by {@code where}.
 *
 */
private void buildBlobLoadScript(final StringBuilder output,
        final String table, final String column,
        final String where,
        final Blob blob) throws SQLException {

    // Each writeappend call carries at most 512 bytes, and each PL/SQL block holds at most 500
    // such calls. A 1200-byte blob yields calls of 512, 512 and 176 bytes, all in one block.
    int maxBytesPerLine = 512;
    int maxLinesPerBlock = 500;

    output.append(String.format("\r\n-- Loading %s.%s with where condition %s\r\n", table, column, where));

    output.append("DECLARE\r\n");
    output.append("   lob        BLOB;\r\n");
    output.append("BEGIN\r\n");

    // temporary LOB and empty one
    output.append("   dbms_lob.createtemporary(lob,true,dbms_lob.session);\r\n");
    // The column is first set to an empty temporary LOB and then read back into the variable, so
    // the appends that follow build the stored value from empty rather than adding to the old
    // content.
    output.append(String.format("   update %s set %s=lob where %s;\r\n", table, column, where));
    output.append("\r\n");

    // read LOB
    output.append(String.format("   select %s into lob from %s where %s;\r\n", column, table, where));
    output.append("   dbms_lob.open(lob, dbms_lob.lob_readwrite);\r\n");

    output.append("\r\n");

    int pos = 1;
    int lineNo = 1;

    // pos is 1-based, as Blob.getBytes requires, and advances by 512 per call.
    while(pos <= blob.length()) {
        byte[] line = blob.getBytes(pos, maxBytesPerLine);

        // account for the end of the blob having less bytes than maxBytesPerLine
        int realLen = line.length;

        // divide PL/SQL block to blocks of maxLinesPerBlock lines each - we don't want a PL/SQL block that is too big
        if (realLen > 0 && lineNo > maxLinesPerBlock) {
            // After 500 calls the block is closed, and a new one reopens the stored LOB without
            // clearing it, so later chunks append to what earlier blocks wrote. A 300000-byte blob
            // needs 586 calls: 500 in the first block and 86 in the second.
            output.append("\r\n");
            output.append("   dbms_lob.close(lob);\r\n");
            output.append("END;\r\n");
            output.append("/\r\n");
            output.append("DECLARE\r\n");
            output.append("   lob        BLOB;\r\n");
            output.append("BEGIN\r\n");

            // read LOB
            output.append(String.format("   select %s into lob from %s where %s;\r\n", column, table, where));
            output.append("   dbms_lob.open(lob, dbms_lob.lob_readwrite);\r\n");

            output.append("\r\n");

            lineNo=1;
        }

        // The hex string carries the bytes, and realLen is their count, half the string's length.
        output.append(String.format("   dbms_lob.writeappend(lob, %s, \'%s\');\r\n", realLen, hexEncode(line)));

        lineNo++;
        pos = pos + maxBytesPerLine;
    }

    output.append("\r\n");
    output.append("   dbms_lob.close(lob);\r\n");
    output.append("END;\r\n/\r\n");
}
/**
*
* @param data byte[] to hex encode.
*
* @return {@code data} encoded into a uppercase hex string.
*/
String hexEncode(byte[] data) {
 // Each byte is split into its high and low four bits, each mapped to one of the sixteen digits.
 // Masking with 0xff first stops negative bytes from sign-extending, so -1 becomes FF instead of a
 // negative index.
 StringBuffer hexData = new StringBuffer(data.length * 2);

 for (int i = 0; i < data.length; i++) {
     int b = data[i] & 0xff;
     hexData.append("0123456789ABCDEF".charAt(b >> 4));
     hexData.append("0123456789ABCDEF".charAt(b & 0x0f));
 }

 return hexData.toString();
}


/**
 *
 * Writes PL/SQL block that loads the content referenced by {@code clob} into the {@code column}
 * column of the rows matched by {@code where}.
 *
 */
private void buildClobLoadScript(final StringBuilder output,
        final String table, final String column,
        final String where,
        final Clob clob) throws SQLException {

  

    output.append(String.format("\r\n-- Loading %s.%s with where condition %s\r\n", table, column, where));

    output.append("DECLARE\r\n");
    output.append("   lob        CLOB;\r\n");
    output.append("BEGIN\r\n");

    // temporary LOB and empty one
    output.append("   dbms_lob.createtemporary(lob,true,dbms_lob.session);\r\n");
    output.append(String.format("   update %s set %s=lob where %s;\r\n", table, column, where));
    output.append("\r\n");

    // read LOB
    output.append(String.format("   select %s into lob from %s where %s;\r\n", column, table, where));
    output.append("   dbms_lob.open(lob, dbms_lob.lob_readwrite);\r\n");
    output.append("\r\n");

    
    // The whole CLOB is read as one string, so its length must fit in an int. When the text is the
    // quoted literal from replaceColumnValue, the outer quotes are removed and the body is
    // appended in pieces of about 512 characters, each quoted again.
    String line = clob.getSubString(1, (int) clob.length());
    if (line.length() >= 2 && line.startsWith("'") && line.endsWith("'")) {
        // append the quoted text in pieces, keeping doubled quotes and surrogate pairs together
        String body = line.substring(1, line.length() - 1);
        int maxCharsPerLine = 512;
        int start = 0;
        int i = 0;
        while (i < body.length()) {
            char c = body.charAt(i);
            // A quote in the body is one half of a doubled pair, and a high surrogate is followed
            // by its low half, so both advance two characters and are never split across pieces; a
            // piece can therefore reach 513 characters. For it''s the scan visits i, t, the
            // doubled quote and s, then emits it''s in one call.
            i += (c == '\'' || Character.isHighSurrogate(c)) ? 2 : 1;
            if (i - start >= maxCharsPerLine || i >= body.length()) {
                output.append(String.format("   dbms_lob.append(lob, '%s');\r\n", body.substring(start, Math.min(i, body.length()))));
                start = i;
            }
        }
    } else {
        // Unquoted text, such as CURRENTSYSDATE or a TO_DATE call, is appended as a SQL
        // expression.
        output.append(String.format("   dbms_lob.append(lob, %s);\r\n", line));
    }
    output.append("\r\n");

    output.append("   dbms_lob.close(lob);\r\n");
    output.append("END;\r\n/\r\n");
}

/**
 * Reports only the intent and the item; the other context fields are left out.
 */
@Override
public String toString() {
    return String.format("ConfigurationSettingDeltaExecutionStepContext [deltaIntent=%s, deltaConfigurationItem=%s]",
            deltaIntent, deltaConfigurationItem);
}

}
