/*
 * Turns one configuration item change into a parameterised SQL statement plus its ordered bind
 * values. The caller fills the context through its setters (delta item, intent, audit column map,
 * folder name, revision text, run mode and table) and then calls getQueryToExecuteNParams, which
 * picks the delete, update or insert builder from the intent. Each builder reads the table name
 * from the delta item's key "T" and walks the item's properties in sorted order. Each returns a
 * Pair whose list holds one value for each "?" in the SQL, in the same order.
 */
package com.ec.upgrade.deploy.model;

import com.ec.upgrade.deploy.StaticPresentationSyntaxResolver;
import com.ec.upgrade.ecconfig.PropertyUtilUpgradeModeIgnoreColumn;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DeltaExecutionStepContext extends AbstractDeltaExecutionStepContext {

    /**
     * Written into the SQL text literally rather than bound, so the database evaluates it as a
     * function call when the statement runs.
     */
    private static final String CURRENTSYSDATE = "ECDP_DATE_TIME.GETCURRENTSYSDATE";
    private static final String CREATED_DATE = "CREATED_DATE";
    private static final String CREATED_BY = "CREATED_BY";
    private static final String LAST_UPDATED_DATE = "LAST_UPDATED_DATE";
    private static final String LAST_UPDATED_BY = "LAST_UPDATED_BY";
    private static final String REV_TEXT = "REV_TEXT";
    private static final String REV_NO = "REV_NO";
    private static final String STATIC_PRESENTATION_SYNTAX = "STATIC_PRESENTATION_SYNTAX";

    /**
     * One resolver instance is shared by all contexts; it merges the delta and target presentation
     * syntax values during upgrade-mode updates.
     */
    private static final StaticPresentationSyntaxResolver PRESENTATIONSYNTAX_RESOLVER = new StaticPresentationSyntaxResolver();

    /**
     * Selects the statement kind; only DELETED, MODIFIED and ADDED produce a statement.
     */
    private ConfigurationItemStatus deltaIntent;
    private ConfigurationItem deltaConfigurationItem;
    private ConfigurationItem targetConfigurationItem;

    /**
     * Keyed by table name, the value under the item's "T" key; a missing entry, an empty map or
     * null means no audit columns are added.
     */
    private Map<String, AuditColumnsStatus> auditCols = new HashMap<>();
    private String deltaFolderName;
    private String revText;
    /**
     * Defaults to configuration management mode, so the update builder's upgrade-mode column
     * filtering and presentation syntax merge run only after this is set to UPGRADE_MODE.
     */
    private DeployModeStatus runAsMode = DeployModeStatus.CONFIGURATION_MANAGEMENT_MODE;
    /**
     * Only used to find self-referencing foreign key columns for inserts; null means there are
     * none.
     */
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
        return String.format("Step [ description=%s, delta intent=%s, delta configuration item=%s, target configuration item=%s ]",
                getDescription(), this.deltaIntent, this.deltaConfigurationItem, this.targetConfigurationItem);
    }

    /**
     * @return the auditCols
     */
    public Map<String, AuditColumnsStatus> getAuditCols() {
        return auditCols;
    }

    /**
     * @param auditCols the auditCols to set
     */
    public void setAuditCols(Map<String, AuditColumnsStatus> auditCols) {
        this.auditCols = auditCols;
    }

    /**
     * @return the deltaFolderName
     */
    public String getDeltaFolderName() {
        return deltaFolderName;
    }

    /**
     * @param deltaFolderName the deltaFolderName to set
     */
    public void setDeltaFolderName(String deltaFolderName) {
        this.deltaFolderName = deltaFolderName;
    }

    /**
     * @return the revText
     */
    public String getRevText() {
        return revText;
    }

    /**
     * @param revText the revText to set
     */
    public void setRevText(String revText) {
        this.revText = revText;
    }

    /**
     * @return the runAsMode
     */
    public DeployModeStatus getRunAsMode() {
        return runAsMode;
    }

    /**
     * @param runAsMode the runAsMode to set
     */
    public void setRunAsMode(DeployModeStatus runAsMode) {
        this.runAsMode = runAsMode;
    }

    /**
     * @return the table
     */
    public Table getTable() {
        return table;
    }

    /**
     * @param table the table to set
     */
    public void setTable(Table table) {
        this.table = table;
    }

    /**
     * Dispatches on the intent; any other intent, including null, yields null, so callers must
     * check before executing. The delta item must be set for the three handled intents, since
     * every builder dereferences it.
     */
    public Pair<String, List<Object>> getQueryToExecuteNParams() {

        if (deltaIntent == ConfigurationItemStatus.DELETED) {
            return prepareDeleteStatement();
        } else if (deltaIntent == ConfigurationItemStatus.MODIFIED) {
            return prepareUpdateStatement();
        } else if (deltaIntent == ConfigurationItemStatus.ADDED) {
            return prepareInsertStatement();
        }

        return null;
    }

    private Pair<String, List<Object>> prepareInsertStatement() {
        // Lists to hold columns and their values
        List<String> columns = new ArrayList<>();
        List<Object> columnvalues = new ArrayList<>();
        List<String> placeholder = new ArrayList<>();

        Map<String, AuditColumnsStatus> auditColsMap = getAuditCols();
        final String deltaFolderName = getDeltaFolderName();
        final String revText = getRevText();

        // Copying into a TreeMap orders the columns by name, so for properties NAME and CODE the
        // statement lists CODE before NAME and the values follow the same order.
        SortedMap<String, Object> properties = new TreeMap<String, Object>();
        properties.putAll(deltaConfigurationItem.getActualProperties());

        AuditColumnsStatus auditCols = null;
        if (auditColsMap != null && !auditColsMap.isEmpty()) {
            auditCols = auditColsMap.get(deltaConfigurationItem.getKeyValue("T"));
        }

        // Audit values are put into the copy and override any value the item carried under the
        // same column; REV_TEXT is only set when the revision text is non-blank.
        if (auditCols != null) {
            if (auditCols.isCreatedByExist()) {
                properties.put(CREATED_BY, deltaFolderName);
            }

            if (auditCols.isCreatedDateExist()) {
                properties.put(CREATED_DATE, CURRENTSYSDATE);
            }

            if (auditCols.isRevTextExist() && !StringUtils.isBlank(revText)) {
                properties.put(REV_TEXT, revText);
            }
        }

        List<String> selfRefColumns = getSelfReferingColumns(getTable());

        for (Map.Entry<String, Object> prop : properties.entrySet()) {
            String columnName = prop.getKey();
            Object columnValue = prop.getValue();

            columns.add(columnName);
            // Example: with CODE, CREATED_BY and CREATED_DATE holding the sysdate call, the
            // placeholders become "?, ?, ECDP_DATE_TIME.GETCURRENTSYSDATE" and only two values are
            // bound, so the value list can be shorter than the column list.
            if (StringUtils.equalsIgnoreCase(CREATED_DATE, columnName)) {
                // a non-null created date is written into the statement as is, e.g. the sysdate function call
                if (columnValue == null) {
                    // A null created date stays a bound parameter, so the column is set to NULL.
                    columnvalues.add(columnValue);
                    placeholder.add("?");
                } else {
                    placeholder.add(columnValue.toString());
                }
            } else {
                // Columns of a self-referencing foreign key are bound as null whatever the item
                // holds; the match is a case-sensitive list lookup.
                columnvalues.add(selfRefColumns.contains(columnName) ? null : columnValue);
                placeholder.add("?");
            }
        }

        // Build insert query
        StringBuilder sbInsert = new StringBuilder();
        // The table and column names go into the SQL text directly; only values pass through
        // placeholders.
        sbInsert.append(String.format(" INSERT INTO %s ( %s ) ", deltaConfigurationItem.getKeyValue("T"), StringUtils.join(columns, ", ")));
        sbInsert.append(String.format(" VALUES ( %s ) ", StringUtils.join(placeholder, ", ")));

        return Pair.of(sbInsert.toString(), columnvalues);
    }

    /**
     * Collects the columns of every self-referencing foreign key on the table, giving an empty
     * list for a null table or one without foreign keys. A column in two such constraints appears
     * twice, which does not change the contains check in the insert builder.
     */
    private List<String> getSelfReferingColumns(Table table) {
        List<String> r = new ArrayList<>();
        if (table == null) {
            return r;
        }

        if (table.hasForeignKeyConstraint()) {
            for (ForeignKeyConstraint cnst : table.getForeignKeyConstraints()) {
                if (cnst.isSelfReferencing()) {
                    r.addAll(cnst.getColumns().keySet());
                }
            }
        } else {
            return r;
        }

        return r;
    }

    private Pair<String, List<Object>> prepareUpdateStatement() {

        // Lists to hold columns and their values
        List<String> updatedcolumns = new ArrayList<>();
        List<Object> updatedcolumnvalues = new ArrayList<>();

        final SortedMap<String, Object> properties = new TreeMap<String, Object>();
        final String deltaFolderName = getDeltaFolderName();
        final String revText = getRevText();
        final DeployModeStatus mode = getRunAsMode();

        final List<String> upgradeModeIgnoreProps = PropertyUtilUpgradeModeIgnoreColumn.getUpgradeModeIgnoreColumns((String) deltaConfigurationItem.getKeyValue("T"));

        properties.putAll(deltaConfigurationItem.getActualProperties());
        if (mode == DeployModeStatus.UPGRADE_MODE) {
            for (String ignoreProp : upgradeModeIgnoreProps) {
                // Removing these before the emptiness check means an update whose only changes are
                // ignored columns produces no statement.
                properties.remove(ignoreProp);
            }

            // In upgrade mode the new STATIC_PRESENTATION_SYNTAX is not written as is but merged
            // with the target item's current value; either side may be passed as null.
            if (properties.containsKey(STATIC_PRESENTATION_SYNTAX) && targetConfigurationItem != null) {
                SortedMap<String, Object> targetProperties = targetConfigurationItem.getActualProperties();
                String delta = properties.get(STATIC_PRESENTATION_SYNTAX) != null ? properties.get(STATIC_PRESENTATION_SYNTAX).toString() : null;
                String target = targetProperties.get(STATIC_PRESENTATION_SYNTAX) != null ? targetProperties.get(STATIC_PRESENTATION_SYNTAX).toString() : null;

                properties.put(STATIC_PRESENTATION_SYNTAX, PRESENTATIONSYNTAX_RESOLVER.mergePresentationSyntax(delta, target));
            }
        }

        // Checked before the audit columns are added, so audit columns alone never cause an
        // update; the empty SQL string with no values marks a step with nothing to run.
        if (properties.isEmpty()) {
            List<Object> ret = new ArrayList<>();
            return Pair.of("", ret);
        }

        Map<String, AuditColumnsStatus> auditColsMap = getAuditCols();
        AuditColumnsStatus auditCols = null;
        if (auditColsMap != null && !auditColsMap.isEmpty()) {
            auditCols = auditColsMap.get(deltaConfigurationItem.getKeyValue("T"));
        }
        if (auditCols != null) {
            if (auditCols.isLastUpdatedByExist()) {
                properties.put(LAST_UPDATED_BY, deltaFolderName);
            }
            if (auditCols.isLastUpdatedDateExist()) {
                properties.put(LAST_UPDATED_DATE, CURRENTSYSDATE);
            }
            if (auditCols.isRevTextExist() && !StringUtils.isBlank(revText)) {
                properties.put(REV_TEXT, revText);
            }
        }

        for (Map.Entry<String, Object> prop : properties.entrySet()) {
            String columnName = prop.getKey();
            Object columnValue = prop.getValue();

            // REV_NO is always incremented in place; any value the item carries for it is dropped
            // and nothing is bound.
            if (StringUtils.equalsIgnoreCase(REV_NO, columnName)) {
                updatedcolumns.add(String.format("%s = %s + 1", columnName, columnName));
            } else if (StringUtils.equalsIgnoreCase(LAST_UPDATED_DATE, columnName)) {
                // the last updated date is written into the statement as is, e.g. the sysdate function call
                if (columnValue == null) {
                    updatedcolumns.add(String.format(" %s = NULL ", columnName));
                } else {
                    // The value's text goes straight into the SQL, e.g. " LAST_UPDATED_DATE =
                    // ECDP_DATE_TIME.GETCURRENTSYSDATE ", with no bound value.
                    updatedcolumns.add(String.format(" %s = %s ", columnName, columnValue));
                }
            } else {
                updatedcolumns.add(String.format(" %s = %s ", columnName, "?"));
                updatedcolumnvalues.add(columnValue);
            }
        }

        // When the table has REV_NO but the item did not touch it, the increment is still added,
        // as the last SET entry.
        if (!properties.containsKey(REV_NO) && auditCols != null && auditCols.isRevNoExist()) {
            updatedcolumns.add(String.format("%s = %s + 1", REV_NO, REV_NO));
        }

        StringBuilder sbUpdate = new StringBuilder();
        sbUpdate.append(String.format(" UPDATE %s ", deltaConfigurationItem.getKeyValue("T")));
        sbUpdate.append(String.format(" SET  %s ", StringUtils.join(updatedcolumns, ", ")));
        // where conditions

        List<String> whereconditions = new ArrayList<>();
        List<Object> whereconditionvalues = new ArrayList<>();

        // Every key except "T" becomes a condition; the "T" entry only names the table.
        for (Map.Entry<String, Object> key : deltaConfigurationItem.getActualKeys().entrySet()) {
            if (StringUtils.equalsIgnoreCase(key.getKey(), "T")) {
                continue;
            }

            if (key.getValue() != null) {
                whereconditions.add(String.format(" %s = %s ", key.getKey(), "?"));
                whereconditionvalues.add(key.getValue());
            } else {
                // A null key value becomes IS NULL with no bound value, since "= ?" bound to NULL
                // matches no row in SQL.
                whereconditions.add(String.format(" %s IS NULL ", key.getKey()));
            }
        }

        if (whereconditions != null && !whereconditions.isEmpty()) {
            sbUpdate.append(String.format(" WHERE %s ", StringUtils.join(whereconditions, " AND  ")));
        }

        // SET values come before WHERE values to match the placeholder order; e.g. properties
        // CODE=5 and NAME="x" with key ID=7 give "SET CODE = ?, NAME = ? WHERE ID = ?" and values
        // [5, "x", 7].
        if (whereconditions != null && !whereconditions.isEmpty()) {
            List<Object> params = new ArrayList<>();
            params.addAll(updatedcolumnvalues);
            params.addAll(whereconditionvalues);
            return Pair.of(sbUpdate.toString(), params);
        }

        return Pair.of(sbUpdate.toString(), updatedcolumnvalues);
    }

    /**
     * Builds a DELETE matching the item's keys; the value list holds only the non-null key values,
     * in key order.
     */
    private Pair<String, List<Object>> prepareDeleteStatement() {
        List<String> whereconditions = new ArrayList<>();
        List<Object> whereconditionvalues = new ArrayList<>();

        for (Map.Entry<String, Object> key : deltaConfigurationItem.getActualKeys().entrySet()) {
            if (StringUtils.equalsIgnoreCase(key.getKey(), "T")) {
                continue;
            }

            if (key.getValue() != null) {
                whereconditions.add(String.format(" %s = %s ", key.getKey(), "?"));
                whereconditionvalues.add(key.getValue());
            } else {
                // Null keys are matched with IS NULL and bind nothing, so the value list stays
                // aligned with the remaining placeholders.
                whereconditions.add(String.format(" %s IS NULL", key.getKey()));
            }
        }

        StringBuilder sbDelete = new StringBuilder();
        sbDelete.append(String.format(" DELETE FROM %s ", deltaConfigurationItem.getKeyValue("T")));
        sbDelete.append(String.format(" WHERE  %s ", StringUtils.join(whereconditions, " AND ")));

        return Pair.of(sbDelete.toString(), whereconditionvalues);
    }

}
