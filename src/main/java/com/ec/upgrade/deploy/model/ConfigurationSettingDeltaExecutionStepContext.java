/*
 * Builds one SQL statement, as text plus an ordered list of bind values, for a single
 * configuration delta item. getQueryToExecuteNParams picks DELETE, UPDATE or INSERT from
 * deltaIntent, and the table name is always taken from the item's "T" key. Properties become
 * columns and keys become WHERE conditions through fillWhereConditionNValues. Per-table audit
 * flags from auditColsMap decide whether deltaFolderName, a system-date expression and revText are
 * added. Object-id, callable and date audit columns are written into the SQL text, while other
 * values are bound as "?", so the parameter list must follow placeholder order. All setters must
 * be called before the query is requested.
 */
package com.ec.upgrade.deploy.model;

import com.ec.upgrade.ecconfig.PropertyUtilUpgradeModeIgnoreColumn;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.ecconfig.model.ConfigurationSetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ConfigurationSettingDeltaExecutionStepContext extends AbstractDeltaExecutionStepContext {

    /**
     * Written verbatim into the SQL as an expression rather than bound, because the date audit
     * columns always take the literal branch when statements are built.
     */
    private static final String CURRENTSYSDATE = "ECDP_DATE_TIME.GETCURRENTSYSDATE";

    private ConfigurationItemStatus deltaIntent;
    private ConfigurationItem deltaConfigurationItem;
    private ConfigurationSetting configurationSetting;
    /**
     * Keyed by table name exactly as the "T" key's toString gives it, and looked up
     * case-sensitively; it may be replaced with null through setAuditCols.
     */
    private Map<String, AuditColumnsStatus> auditColsMap = new HashMap<String, AuditColumnsStatus>();
    /**
     * Used as the value of CREATED_BY on insert and LAST_UPDATED_BY on update.
     */
    private String deltaFolderName;
    private String revText;
    /**
     * Only UPGRADE_MODE changes behaviour, and only in prepareUpdateStatement, where it drops the
     * table's ignore-listed columns.
     */
    private DeployModeStatus runAsMode = DeployModeStatus.CONFIGURATION_MANAGEMENT_MODE;

    private static final String OBJECT_VIEW = "OV_";
    private static final String OBJECT_VIEW_DAYTIME = "DAYTIME";
    private static final String OBJECT_VIEW_CODE = "CODE";
    private static final String OBJECT_VIEW_START_DATE = "OBJECT_START_DATE";

    private static final String CREATED_DATE = "CREATED_DATE";
    private static final String CREATED_BY = "CREATED_BY";

    private static final String LAST_UPDATED_DATE = "LAST_UPDATED_DATE";
    private static final String LAST_UPDATED_BY = "LAST_UPDATED_BY";

    private static final String REV_TEXT = "REV_TEXT";
    private static final String REV_NO = "REV_NO";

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

    public void setAuditCols(Map<String, AuditColumnsStatus> auditColsMap) {
        this.auditColsMap = auditColsMap;
    }

    public String getDeltaFolderName() {
        return deltaFolderName;
    }

    public void setDeltaFolderName(final String deltaFolderName) {
        this.deltaFolderName = deltaFolderName;
    }

    public String getRevText() {
        return revText;
    }

    public void setRevText(final String revText) {
        this.revText = revText;
    }

    public DeployModeStatus getRunAsMode() {
        return runAsMode;
    }

    public void setRunAsMode(final DeployModeStatus runAsMode) {
        this.runAsMode = runAsMode;
    }

    /**
     * Returns null when deltaIntent is null or any status other than DELETED, MODIFIED or ADDED,
     * so callers must handle a null pair.
     */
    public Pair<String, List<Object>> getQueryToExecuteNParams() {
        if (this.deltaIntent == ConfigurationItemStatus.DELETED) {
            return prepareDeleteStatement();
        } else if (this.deltaIntent == ConfigurationItemStatus.MODIFIED) {
            return prepareUpdateStatement();
        } else if (this.deltaIntent == ConfigurationItemStatus.ADDED) {
            return prepareInsertStatement();
        }
        return null;
    }

    private Pair<String, List<Object>> prepareInsertStatement() {

        String tableName = deltaConfigurationItem.getKeyValue("T").toString();

        // A table starting with "OV_" in any case is handled as an object view, which must carry a
        // DAYTIME key and an OBJECT_START_DATE property.
        boolean isObjectView = StringUtils.startsWithIgnoreCase(tableName, OBJECT_VIEW);

        if (!isObjectView) {
            return prepareConfigInsertStatement();
        } else {
            Date objectDayTime = (Date) deltaConfigurationItem.getKeyValue(OBJECT_VIEW_DAYTIME);
            Date startDayTime = (Date) deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_START_DATE);

            // DAYTIME must be non-null here. When it equals OBJECT_START_DATE, the row is the
            // object's first version and a plain insert is built; otherwise an UPDATE of the
            // preceding version is built instead.
            if (!objectDayTime.equals(startDayTime)) {
                return prepareNewObjectVersionStatement();
            } else {
                return prepareConfigInsertStatement();
            }
        }
    }

    /**
     * Builds an UPDATE of the row with the same CODE and the greatest DAYTIME strictly before the
     * new daytime. It sets every property and moves that row's DAYTIME to the new version's
     * daytime.
     */
    private Pair<String, List<Object>> prepareNewObjectVersionStatement() {

        // TreeMap sorts column names, so the SET clause order, and with it the order of bound
        // values, is stable.
        SortedMap<String, Object> properties = new TreeMap<String, Object>();

        String tableName = deltaConfigurationItem.getKeyValue("T").toString();
        if (deltaConfigurationItem.hasProperties()) {
            properties.putAll(deltaConfigurationItem.getActualProperties());
        }

        Object code = deltaConfigurationItem.getKeyValue(OBJECT_VIEW_CODE);
        Date objectDayTime = (Date) deltaConfigurationItem.getKeyValue(OBJECT_VIEW_DAYTIME);

        AuditColumnsStatus auditCols = getConfigItemAuditColumnStatus();

        if (auditCols != null) {
            if (auditCols.isLastUpdatedByExist()) {
                properties.put(LAST_UPDATED_BY, this.getDeltaFolderName());
            }
            if (auditCols.isLastUpdatedDateExist()) {
                properties.put(LAST_UPDATED_DATE, CURRENTSYSDATE);
            }
            if (auditCols.isRevTextExist() && !StringUtils.isBlank(this.revText)) {
                properties.put(REV_TEXT, this.revText);
            }
        }

        // The key columns are removed so CODE only appears in the WHERE clause. DAYTIME is then
        // re-added with the key value, which makes it a SET target.
        properties.remove(OBJECT_VIEW_CODE);
        properties.remove(OBJECT_VIEW_DAYTIME);
        properties.remove(OBJECT_VIEW_START_DATE);

        properties.put(OBJECT_VIEW_DAYTIME, objectDayTime);

        List<String> toUpdate = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();

        for (Map.Entry<String, Object> prop : properties.entrySet()) {
            String columnName = prop.getKey();
            Object columnValue = prop.getValue();

            // The value goes into the SQL text as it stands, for example LAST_UPDATED_DATE =
            // ECDP_DATE_TIME.GETCURRENTSYSDATE; a null value becomes the literal NULL.
            if (configurationSetting.hasObjectIdColumn(columnName) || configurationSetting.hasCallableColumn(columnName)
                    || StringUtils.equalsIgnoreCase(LAST_UPDATED_DATE, columnName)) {
                if (columnValue == null) {
                    toUpdate.add(String.format("%s = %s", columnName, "NULL"));
                } else {
                    toUpdate.add(String.format("%s = %s", columnName, columnValue));
                }
            } else {
                // REV_NO is never taken from the item; it always becomes an increment of the
                // stored value.
                if (StringUtils.equalsIgnoreCase(REV_NO, columnName)) {
                    toUpdate.add(String.format("%s = %s + 1", columnName, columnName));
                } else {
                    toUpdate.add(String.format("%s = %s", columnName, "?"));
                    params.add(columnValue);
                }
            }
        }

        // A table flagged with REV_NO still gets its increment when the item itself has no REV_NO
        // property.
        if (!properties.containsKey(REV_NO) && auditCols != null && auditCols.isRevNoExist()) {
            toUpdate.add(String.format("%s = %s + 1", REV_NO, REV_NO));
        }

        String updateSetClause = StringUtils.join(toUpdate, ", ");

        StringBuilder sbUpdate = new StringBuilder();

        // For example, properties {DAYTIME, NAME} give "DAYTIME = ?, NAME = ?" with params [day,
        // name, code, code, day]. SET values come first, then the three WHERE placeholders in
        // order.
        sbUpdate.append(String.format(
                "UPDATE %s SET %s WHERE CODE=? AND DAYTIME = ( SELECT MAX (DAYTIME) FROM %s WHERE CODE = ? AND DAYTIME < ? ) ",
                tableName, updateSetClause, tableName));

        params.add(code);
        params.add(code);
        params.add(objectDayTime);

        return Pair.<String, List<Object>>of(sbUpdate.toString(), params);
    }

    /**
     * Inserts every property of the item plus the creation audit columns; last-updated columns are
     * never added on insert.
     */
    private Pair<String, List<Object>> prepareConfigInsertStatement() {

        SortedMap<String, Object> properties = new TreeMap<String, Object>();
        if (deltaConfigurationItem.hasProperties()) {
            properties.putAll(deltaConfigurationItem.getActualProperties());
        }

        AuditColumnsStatus auditCols = getConfigItemAuditColumnStatus();

        if (auditCols != null) {
            if (auditCols.isCreatedByExist()) {
                properties.put(CREATED_BY, this.getDeltaFolderName());
            }
            if (auditCols.isCreatedDateExist()) {
                properties.put(CREATED_DATE, CURRENTSYSDATE);
            }
            if (auditCols.isRevTextExist() && !StringUtils.isBlank(this.revText)) {
                properties.put(REV_TEXT, this.revText);
            }
        }

        List<String> columns = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        List<String> placeholder = new ArrayList<String>();

        for (Map.Entry<String, Object> prop : properties.entrySet()) {
            String columnName = prop.getKey();
            Object columnValue = prop.getValue();

            columns.add(columnName);

            // A self-referencing column is always inserted as a bound NULL, whatever value the
            // item holds.
            if (configurationSetting.isSelfReferencingColumn(columnName)) {
                params.add(null);
                placeholder.add("?");
            } else {
                if (configurationSetting.hasObjectIdColumn(columnName) || configurationSetting.hasCallableColumn(columnName)
                        || StringUtils.equalsIgnoreCase(CREATED_DATE, columnName)) {
                    // A null literal-type value is still bound as "?" with a null param, so
                    // placeholders and params stay aligned.
                    if (columnValue == null) {
                        params.add(columnValue);
                        placeholder.add("?");
                    } else {
                        // the value is an SQL expression placed directly into the statement
                        placeholder.add(columnValue.toString());
                    }
                } else {
                    params.add(columnValue);
                    placeholder.add("?");
                }
            }
        }

        StringBuilder sbInsert = new StringBuilder();

        // For example, columns {CODE, NAME} with plain values give " INSERT INTO X ( CODE, NAME )
        // VALUES ( ?, ? ) " and params [code, name].
        sbInsert.append(String.format(" INSERT INTO %s ( %s ) ", deltaConfigurationItem.getKeyValue("T"), StringUtils.join(columns, ", ")));
        sbInsert.append(String.format(" VALUES ( %s ) ", StringUtils.join(placeholder, ", ")));

        return Pair.<String, List<Object>>of(sbInsert.toString(), params);
    }

    /**
     * Returns null when the map is null or has no entry for the table; every builder then adds no
     * audit columns at all.
     */
    private AuditColumnsStatus getConfigItemAuditColumnStatus() {
        if (auditColsMap != null) {
            return auditColsMap.get(deltaConfigurationItem.getKeyValue("T").toString());
        }
        return null;
    }

    private Pair<String, List<Object>> prepareUpdateStatement() {
        SortedMap<String, Object> properties = new TreeMap<String, Object>();
        String tableName = deltaConfigurationItem.getKeyValue("T").toString();

        if (deltaConfigurationItem.hasProperties()) {
            properties.putAll(deltaConfigurationItem.getActualProperties());
        }

        DeployModeStatus mode = this.runAsMode;

        // The ignore list is fetched in every mode but applied only in UPGRADE_MODE, matching
        // column names exactly.
        List<String> upgradeModeIgnoreProps = PropertyUtilUpgradeModeIgnoreColumn.getUpgradeModeIgnoreColumns(tableName);

        if (mode == DeployModeStatus.UPGRADE_MODE) {
            for (String ignoreProp : upgradeModeIgnoreProps) {
                properties.remove(ignoreProp);
            }
        }

        // This check runs before audit columns are added, so an item whose changes were all
        // ignored yields empty SQL and no params, never an audit-only update. Callers must treat
        // "" as nothing to run.
        if (properties.isEmpty()) {
            List<Object> ret = new ArrayList<Object>();
            return Pair.<String, List<Object>>of("", ret);
        }

        AuditColumnsStatus auditCols = getConfigItemAuditColumnStatus();

        if (auditCols != null) {
            if (auditCols.isLastUpdatedByExist()) {
                properties.put(LAST_UPDATED_BY, this.getDeltaFolderName());
            }
            if (auditCols.isLastUpdatedDateExist()) {
                properties.put(LAST_UPDATED_DATE, CURRENTSYSDATE);
            }
            if (auditCols.isRevTextExist() && !StringUtils.isBlank(this.revText)) {
                properties.put(REV_TEXT, this.revText);
            }
        }

        List<String> toUpdate = new ArrayList<String>();
        // to contain modified values in properties
        List<Object> updatedcolumnvalues = new ArrayList<Object>();
        for (Map.Entry<String, Object> prop : properties.entrySet()) {
            String columnName = prop.getKey();
            Object columnValue = prop.getValue();
            if (configurationSetting.hasObjectIdColumn(columnName) || configurationSetting.hasCallableColumn(columnName)
                    || StringUtils.equalsIgnoreCase(LAST_UPDATED_DATE, columnName)) {
                if (columnValue == null) {
                    toUpdate.add(String.format("%s = %s", columnName, "NULL"));
                } else {
                    toUpdate.add(String.format("%s = %s", columnName, columnValue));
                }
            } else {
                if (StringUtils.equalsIgnoreCase(REV_NO, columnName)) {
                    toUpdate.add(String.format("%s = %s + 1", columnName, columnName));
                } else {
                    toUpdate.add(String.format("%s = %s", columnName, "?"));
                    // set value for ? place holder
                    updatedcolumnvalues.add(columnValue);
                }
            }
        }

        if (!properties.containsKey(REV_NO) && auditCols != null && auditCols.isRevNoExist()) {
            toUpdate.add(String.format("%s = %s + 1", REV_NO, REV_NO));
        }

        StringBuilder sbUpdate = new StringBuilder();

        // Non-REV_NO literal columns and REV_NO increments add text only, so updatedcolumnvalues
        // holds exactly one value per "?" in the SET clause.
        sbUpdate.append(String.format(" UPDATE %s ", tableName));
        sbUpdate.append(String.format(" SET  %s ", StringUtils.join(toUpdate, ", ")));
        // to contain where conditions
        List<String> whereconditions = new ArrayList<String>();
        // to contain the where condition column values.
        List<Object> whereconditionvalues = new ArrayList<Object>();

        // The item's keys, except "T", become the WHERE conditions and their bound values.
        fillWhereConditionNValues(whereconditions, whereconditionvalues);
        if (whereconditions != null && !whereconditions.isEmpty()) {
            sbUpdate.append(String.format(" WHERE %s ", StringUtils.join(whereconditions, " AND  ")));
        }

        // pass the query, with proper order of columns with their values.
        if (whereconditions != null && !whereconditions.isEmpty()) {
            List<Object> params = new ArrayList<Object>();
            params.addAll(updatedcolumnvalues);
            params.addAll(whereconditionvalues);
            return Pair.<String, List<Object>>of(sbUpdate.toString(), params);
        }
        // When the item has no keys besides "T", no WHERE clause is appended and only the SET
        // values are returned.
        return Pair.<String, List<Object>>of(sbUpdate.toString(), updatedcolumnvalues);
    }

    private Pair<String, List<Object>> prepareDeleteStatement() {

        // to contain where conditions
        List<String> whereConditions = new ArrayList<String>();
        // to contain the where condition column values.
        List<Object> whereConditionValues = new ArrayList<Object>();

        // Uses the same key conditions as the update, joined with " AND "; the bound values are
        // returned unchanged as the params.
        fillWhereConditionNValues(whereConditions, whereConditionValues);

        StringBuilder sbDelete = new StringBuilder();

        sbDelete.append(String.format(" DELETE FROM %s ", deltaConfigurationItem.getKeyValue("T")));
        sbDelete.append(String.format(" WHERE  %s ", StringUtils.join(whereConditions, " AND ")));

        return Pair.<String, List<Object>>of(sbDelete.toString(), whereConditionValues);
    }

    /**
     * Fills the two lists together: each key adds one condition, and it adds one value only when
     * it is bound. For example, keys {T: X, CODE: A, PARENT: null} give " CODE = ? " and " PARENT
     * IS NULL " with values [A].
     */
    private void fillWhereConditionNValues(List<String> whereConditions, List<Object> whereConditionValues) {
        for (Map.Entry<String, Object> key : deltaConfigurationItem.getActualKeys().entrySet()) {
            String column = key.getKey();
            if (StringUtils.equalsIgnoreCase(column, "T")) {
                continue;
            }
            Object value = key.getValue();

            if (configurationSetting.hasObjectIdColumn(column) || configurationSetting.hasCallableColumn(column)) {
                if (value == null) {
                    whereConditions.add(String.format(" %s IS NULL ", column));
                } else if ("NULL".equals(StringUtils.upperCase(StringUtils.trim(value.toString())))) {
                    whereConditions.add(String.format(" %s IS NULL ", column));
                } else {
                    // The key value is written into the condition text as it stands, as for SET
                    // values of the same column kinds.
                    whereConditions.add(String.format(" %s = %s ", column, value));
                }
            } else {
                if (value == null) {
                    whereConditions.add(String.format(" %s IS NULL ", column));
                } else {
                    whereConditions.add(String.format(" %s = %s ", column, "?"));
                    whereConditionValues.add(value);
                }
            }
        }
    }

    @Override
    public String toString() {
        return String.format("ConfigurationSettingDeltaExecutionStepContext [deltaIntent=%s, deltaConfigurationItem=%s]", deltaIntent,
                deltaConfigurationItem);
    }

}
