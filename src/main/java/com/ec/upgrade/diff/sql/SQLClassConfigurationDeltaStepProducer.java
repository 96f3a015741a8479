/*
 * Turns a configuration delta for the class configuration tables into ordered lists of SQL step
 * contexts, one list for inserts, one for updates and one for deletes. Each step in a list gets a
 * readable description. Each public method handles the class table first, then walks the other
 * tables in the order they first appear in the parent–child relation pairs, choosing rows by group
 * status and, below group level, by row status. Rows come from the source configuration for added
 * groups, from the target configuration for deleted groups, and from the delta itself otherwise.
 * In the insert and delete plans, tables with self-referencing foreign keys get an extra update
 * step per row, collected separately and appended after the main steps. No state is kept between
 * calls, and each call builds its lists and steps fresh.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.commons.UpgradeConstants;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Produces delta steps for the class configuration tables.
 * <p>
 * ADD: the class entries are inserted first, then the related tables in processing sequence,
 * followed by updates of self-referencing columns.
 * DELETE: the same steps with self-referencing columns set to null, in reversed order.
 */
public class SQLClassConfigurationDeltaStepProducer {

    /**
     * Table names compared, ignoring case, with a step's table key to choose the wording of its
     * description; setDescription is the only place these names are used.
     */
    private static final String CLASS_ATTRIBUTE = "CLASS_ATTRIBUTE";
    private static final String CLASS_ATTR_DB_MAPPING = "CLASS_ATTR_DB_MAPPING";
    private static final String CLASS_ATTR_EDITABLE = "CLASS_ATTR_EDITABLE";
    private static final String CLASS_ATTR_PRESENTATION = "CLASS_ATTR_PRESENTATION";
    private static final String CLASS_ATTR_VALIDATION = "CLASS_ATTR_VALIDATION";
    private static final String CLASS_DB_MAPPING = "CLASS_DB_MAPPING";
    private static final String CLASS_DEPENDENCY = "CLASS_DEPENDENCY";
    private static final String CLASS_METHOD = "CLASS_METHOD";
    private static final String CLASS_METHOD_DEF = "CLASS_METHOD_DEF";
    private static final String CLASS_RELATION = "CLASS_RELATION";
    private static final String CLASS_REL_DB_MAPPING = "CLASS_REL_DB_MAPPING";
    private static final String CLASS_REL_PRESENTATION = "CLASS_REL_PRESENTATION";
    private static final String CLASS_TRIGGER_ACTION = "CLASS_TRIGGER_ACTION";
    /**
     * Column keys read from a row to name it in its description, such as its class, attribute,
     * relation ends or trigger.
     */
    private static final String CLASS_NAME = "CLASS_NAME";
    private static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
    private static final String PARENT_CLASS = "PARENT_CLASS";
    private static final String CHILD_CLASS = "CHILD_CLASS";
    private static final String FROM_CLASS_NAME = "FROM_CLASS_NAME";
    private static final String TO_CLASS_NAME = "TO_CLASS_NAME";
    private static final String TRIGGERING_EVENT = "TRIGGERING_EVENT";
    private static final String TRIGGER_TYPE = "TRIGGER_TYPE";

    /**
     * @param delta        the configuration delta
     * @param relations    the table relations as parent - children list
     * @param schema       the schema model for the class configuration tables
     * @param sourceConfig source configuration to collect configuration
     */
    public List<SQLDeltaStepExecutionContext> getAddedSteps(Map<String, ConfigurationItemGroupExtended> delta, List<Pair<String, String>> relations, Schema schema, Map<String, ConfigurationItemGroup> sourceConfig) {
        // Insert steps collect here in run order, while self-reference updates are held in
        // updatedSteps so that all of them can be appended after every insert.
        List<SQLDeltaStepExecutionContext> addedSteps = new ArrayList<SQLDeltaStepExecutionContext>();
        List<SQLDeltaStepExecutionContext> updatedSteps = new ArrayList<SQLDeltaStepExecutionContext>();
        // A null or empty delta or relation list returns the empty list without setting any
        // description. Past this check schema is dereferenced at once, and sourceConfig is
        // dereferenced as soon as a group is ADDED.
        if (delta != null && !delta.isEmpty() && relations != null && !relations.isEmpty()) {
            Table classTable = schema.findTableBy(UpgradeConstants.CLASS_CONFIG_TABLE);
            // inserting all class entries - root elements
            for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
                ConfigurationItemStatus status = deltaEntry.getValue().getStatus();
                if (status == ConfigurationItemStatus.ADDED) {
                    // The insert uses the whole group from the source configuration as the class
                    // row, not the delta entry. An ADDED group with no source counterpart is
                    // skipped silently.
                    ConfigurationItem source = sourceConfig.get(deltaEntry.getKey());
                    if (source != null) {
                        addedSteps.add(prepareStepContext(status, source, null, classTable));
                        // If the class table has self-referencing foreign keys, an update is
                        // queued that carries those column values from the source row, and the
                        // source row itself serves as its target item.
                        ConfigurationItem selfRef = getSelfRefConfigurationItem(source, classTable, false);
                        if (selfRef != null) {
                            updatedSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRef, source, classTable));
                        }
                    }
                }
            }

            // inserting all others
            List<String> processingSequence = getTableProcessingSequence(relations);
            // The class table was handled above, so it is dropped from the sequence. List.remove
            // with a String removes by equals, which is case-sensitive.
            processingSequence.remove(UpgradeConstants.CLASS_CONFIG_TABLE);
            for (String inSequenceTableName : processingSequence) {
                List<ConfigurationItem> toAdd = new ArrayList<ConfigurationItem>();
                // collecting to add
                for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
                    ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();
                    if (deltaGroupStatus != ConfigurationItemStatus.DELETED) {
                        if (deltaGroupStatus == ConfigurationItemStatus.ADDED) {
                            ConfigurationItemGroup sourceGroup = sourceConfig.get(deltaEntry.getKey());
                            List<ConfigurationItem> related = sourceGroup != null ? sourceGroup.getRelatedByTableName(inSequenceTableName) : null;
                            if (related != null && !related.isEmpty()) {
                                toAdd.addAll(related);
                            }
                        } else {
                            List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
                            if (related != null && !related.isEmpty()) {
                                for (ConfigurationItem cItem : related) {
                                    // Each related row of a delta group that is not added must be
                                    // a ConfigurationItemExtended, or this cast throws
                                    // ClassCastException.
                                    ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
                                    if (eItem.getStatus() == ConfigurationItemStatus.ADDED) {
                                        toAdd.add(cItem);
                                    }
                                }
                            }
                        }
                    }
                }
                // Rows are inserted table by table, so every row of an earlier table in the
                // sequence comes before those of a later table, whatever group they came from.
                for (ConfigurationItem configurationItem : toAdd) {
                    Table currentTable = schema.findTableBy(inSequenceTableName);
                    addedSteps.add(prepareStepContext(ConfigurationItemStatus.ADDED, configurationItem, null, currentTable));
                    ConfigurationItem selfRef = getSelfRefConfigurationItem(configurationItem, currentTable, false);
                    if (selfRef != null) {
                        updatedSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRef, configurationItem, currentTable));
                    }
                }
            }
            // Appending here puts every self-reference update after all inserts. Example: class A
            // and attribute x are added and only the class table references itself, so the list
            // becomes insert A, insert x, update A.
            if (!updatedSteps.isEmpty()) {
                addedSteps.addAll(updatedSteps);
            }

            setDeltaExecutionStepDescription(addedSteps);
            return addedSteps;
        } else {
            return addedSteps;
        }
    }

    /**
     * Builds update steps only. First it adds one per MODIFIED group for its class row, paired
     * with the target group under the same key. Then, table by table, it adds one per MODIFIED
     * related row of each MODIFIED or UNDEFINED group, paired with its target row. No
     * self-reference steps are added and the order is not reversed.
     */
    public List<SQLDeltaStepExecutionContext> getModifiedSteps(Map<String, ConfigurationItemGroupExtended> delta, Map<String, ConfigurationItemGroup> target, List<Pair<String, String>> relations, Schema schema, Map<String, ConfigurationItemGroup> sourceConfig) {
        List<SQLDeltaStepExecutionContext> modifiedSteps = new ArrayList<SQLDeltaStepExecutionContext>();
        if (delta != null && !delta.isEmpty()) {
            if (relations != null && !relations.isEmpty()) {
                Table classTable = schema.findTableBy(UpgradeConstants.CLASS_CONFIG_TABLE);
                for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
                    ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
                    if (deltaGroup.getStatus() == ConfigurationItemStatus.MODIFIED) {
                        // When target has no entry for the key, target.get returns null and the
                        // step carries a null target item.
                        modifiedSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, deltaGroup, target.get(deltaEntry.getKey()), classTable));
                    }
                }
                List<String> processingSequence = getTableProcessingSequence(relations);
                processingSequence.remove(UpgradeConstants.CLASS_CONFIG_TABLE);
                // iterating all in sequence tables and prepare all modify steps for each delta group
                for (String inSequenceTableName : processingSequence) {
                    Table currentTable = schema.findTableBy(inSequenceTableName);
                    for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
                        ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();
                        // UNDEFINED groups are included, so modified rows under a group whose
                        // class row has no change of its own still produce steps. ADDED and
                        // DELETED groups are left to the other two methods.
                        if (deltaGroupStatus == ConfigurationItemStatus.MODIFIED || deltaGroupStatus == ConfigurationItemStatus.UNDEFINED) {
                            List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
                            if (related != null && !related.isEmpty()) {
                                for (ConfigurationItem cItem : related) {
                                    ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
                                    if (eItem.getStatus() == ConfigurationItemStatus.MODIFIED) {
                                        // getTargetConfigurationItem needs a non-null target
                                        // group, so each MODIFIED or UNDEFINED group that has
                                        // modified rows must have an entry in target under the
                                        // same key. The target row is matched by actual keys and
                                        // is null when none matches.
                                        modifiedSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, eItem, getTargetConfigurationItem(target.get(deltaEntry.getKey()), inSequenceTableName, eItem), currentTable));
                                    }
                                }
                            }
                        }
                    }
                }
                setDeltaExecutionStepDescription(modifiedSteps);
                return modifiedSteps;
            } else {
                return modifiedSteps;
            }
        } else {
            return modifiedSteps;
        }
    }

    /**
     * Follows getAddedSteps with three differences: deleted groups' rows come from the target
     * configuration, self-referencing columns are set to null instead of copied, and the finished
     * list is reversed.
     */
    public List<SQLDeltaStepExecutionContext> getDeletedSteps(Map<String, ConfigurationItemGroupExtended> delta, Map<String, ConfigurationItemGroup> target, List<Pair<String, String>> relations, Schema schema, Map<String, ConfigurationItemGroup> sourceConfig) {
        List<SQLDeltaStepExecutionContext> deletedSteps = new ArrayList<SQLDeltaStepExecutionContext>();
        List<SQLDeltaStepExecutionContext> updatedSteps = new ArrayList<SQLDeltaStepExecutionContext>();
        if (delta != null && !delta.isEmpty()) {
            if (relations != null && !relations.isEmpty()) {
                Table classTable = schema.findTableBy(UpgradeConstants.CLASS_CONFIG_TABLE);
                // delete all class entries - root elements
                for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
                    ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
                    if (deltaGroup.getStatus() == ConfigurationItemStatus.DELETED) {
                        // Rows to delete are taken from the target group, and groups that are
                        // missing from target are skipped.
                        ConfigurationItemGroup targetGroup = target.get(deltaEntry.getKey());
                        if (targetGroup != null) {
                            deletedSteps.add(prepareStepContext(ConfigurationItemStatus.DELETED, targetGroup, null, classTable));
                            // With deleteFlag true the update sets each self-referencing column
                            // the row holds to null, so once the list is reversed those references
                            // are cleared before any row is deleted.
                            ConfigurationItem selfRef = getSelfRefConfigurationItem(targetGroup, classTable, true);
                            if (selfRef != null) {
                                updatedSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRef, targetGroup, classTable));
                            }
                        }
                    }
                }
                // delete remaining tables
                List<String> processingSequence = getTableProcessingSequence(relations);
                processingSequence.remove(UpgradeConstants.CLASS_CONFIG_TABLE);
                for (String inSequenceTableName : processingSequence) {
                    Table currentTable = schema.findTableBy(inSequenceTableName);
                    // collecting to delete
                    List<ConfigurationItem> toDelete = new ArrayList<ConfigurationItem>();
                    for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
                        ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();
                        // Deleted groups contribute every related row of this table from target.
                        // All other groups, ADDED ones included, contribute their own rows marked
                        // DELETED.
                        if (deltaGroupStatus == ConfigurationItemStatus.DELETED) {
                            ConfigurationItemGroup targetGroup = target.get(deltaEntry.getKey());
                            List<ConfigurationItem> related = targetGroup != null ? targetGroup.getRelatedByTableName(inSequenceTableName) : null;
                            if (related != null && !related.isEmpty()) {
                                toDelete.addAll(related);
                            }
                        } else {
                            List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
                            if (related != null && !related.isEmpty()) {
                                for (ConfigurationItem cItem : related) {
                                    ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
                                    if (eItem.getStatus() == ConfigurationItemStatus.DELETED) {
                                        toDelete.add(cItem);
                                    }
                                }
                            }
                        }
                    }
                    for (ConfigurationItem configurationItem : toDelete) {
                        // Here the row is also passed as its own target item, unlike the class-row
                        // delete above, which passes null.
                        deletedSteps.add(prepareStepContext(ConfigurationItemStatus.DELETED, configurationItem, configurationItem, currentTable));
                        ConfigurationItem selfRef = getSelfRefConfigurationItem(configurationItem, currentTable, true);
                        if (selfRef != null) {
                            updatedSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRef, configurationItem, currentTable));
                        }
                    }
                }
                if (!updatedSteps.isEmpty()) {
                    deletedSteps.addAll(updatedSteps);
                }
                // Reversing puts all null-setting updates first, deletes rows of later tables in
                // the sequence before earlier ones, and leaves class rows for last. Example: when
                // both tables reference themselves, [delete A, delete x, clear A, clear x] becomes
                // [clear x, clear A, delete x, delete A].
                Collections.reverse(deletedSteps);
                setDeltaExecutionStepDescription(deletedSteps);
                return deletedSteps;
            } else {
                return deletedSteps;
            }
        } else {
            return deletedSteps;
        }
    }

    /**
     * Returns the first related row of the target table whose actual keys equal those of
     * toSearch. Returns null when the group has no related rows, toSearch is null, or the table is
     * absent. targetGroup must not be null.
     */
    private ConfigurationItem getTargetConfigurationItem(ConfigurationItemGroup targetGroup, String relatedTableName, ConfigurationItem toSearch) {
        if (targetGroup.hasRelated() && toSearch != null) {
            SortedMap<String, List<ConfigurationItem>> related = targetGroup.getRelated();
            if (related.containsKey(relatedTableName)) {
                for (ConfigurationItem element : related.get(relatedTableName)) {
                    if (element.getActualKeys().equals(toSearch.getActualKeys())) {
                        return element;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null steps are skipped, and every other step has its description overwritten.
     */
    private void setDeltaExecutionStepDescription(List<SQLDeltaStepExecutionContext> steps) {
        if (steps != null && !steps.isEmpty()) {
            for (SQLDeltaStepExecutionContext step : steps) {
                if (step != null) {
                    setDescription(step);
                }
            }
        }
    }

    private void setDescription(SQLDeltaStepExecutionContext step) {
        ConfigurationItem item = step.getDeltaConfigurationItem();
        // The table name is read from the row's "T" key. The values cast here and below must be
        // String or null, or the cast throws ClassCastException.
        String tableName = (String) item.getKeyValue("T");
        StringBuilder sb = new StringBuilder();
        ConfigurationItemStatus status = step.getDeltaIntent();
        // Any intent other than these three, such as UNDEFINED, adds no verb.
        if (status == ConfigurationItemStatus.ADDED) {
            sb.append("Inserting ");
        } else if (status == ConfigurationItemStatus.MODIFIED) {
            sb.append("Updating ");
        } else if (status == ConfigurationItemStatus.DELETED) {
            sb.append("Deleting ");
        }
        // A table that matches none of these branches gets only the verb, for example "Deleting ".
        if (StringUtils.equalsIgnoreCase(tableName, UpgradeConstants.CLASS_CONFIG_TABLE)) {
            sb.append(String.format("class %s ", item.getKeyValue(CLASS_NAME)));
        } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_ATTRIBUTE) || StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_DB_MAPPING)
                || StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_EDITABLE) || StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_PRESENTATION)
                || StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_VALIDATION)) {
            // For an added CLASS_ATTR_EDITABLE row with CLASS_NAME WELL and ATTRIBUTE_NAME DEPTH,
            // the text becomes "Inserting class attribute editable for class WELL, attribute DEPTH
            // ".
            if (StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_DB_MAPPING)) {
                sb.append("class attribute db mapping for ");
            } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_EDITABLE)) {
                sb.append("class attribute editable for ");
            } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_PRESENTATION)) {
                sb.append("class attribute presentation for ");
            } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_VALIDATION)) {
                sb.append("class attribute validation for ");
            } else {
                sb.append("class attribute for ");
            }
            sb.append(String.format("class %s, ", item.getKeyValue(CLASS_NAME)));
            sb.append(String.format("attribute %s ", item.getKeyValue(ATTRIBUTE_NAME)));
        } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_DB_MAPPING)) {
            sb.append(String.format("class db mapping for %s ", item.getKeyValue(CLASS_NAME)));
        } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_DEPENDENCY)) {
            sb.append(String.format("class dependency  for parent %s ", item.getKeyValue(PARENT_CLASS)));
            sb.append(String.format("and child %s ", item.getKeyValue(CHILD_CLASS) ));
        } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_METHOD)) {
            sb.append(String.format("class method for %s", item.getKeyValue(CLASS_NAME)));
        } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_METHOD_DEF)) {
            sb.append(String.format("class method definition for %s", item.getKeyValue(CLASS_NAME) ));
        } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_RELATION) || StringUtils.equalsIgnoreCase(tableName, CLASS_REL_DB_MAPPING) ||
                    StringUtils.equalsIgnoreCase(tableName, CLASS_REL_PRESENTATION)) {
            // Relation rows are named by their from and to class names. The outer condition
            // already limits tableName to these three, so exactly one of the checks below appends.
            String parent = (String) item.getKeyValue(FROM_CLASS_NAME);
            String child = (String) item.getKeyValue(TO_CLASS_NAME);
            if (StringUtils.equalsIgnoreCase(tableName, CLASS_RELATION)) {
                sb.append(String.format("%s from class  %s  to  %s", "class relation", parent, child));
            }
            if (StringUtils.equalsIgnoreCase(tableName, CLASS_REL_DB_MAPPING)) {
                sb.append(String.format("%s from class %s  to  %s", "class relation mapping", parent, child));
            }
            if (StringUtils.equalsIgnoreCase(tableName, CLASS_REL_PRESENTATION)) {
                sb.append(String.format("%s from class  %s  to  %s", "class relation presentation", parent, child));
            }
        } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_TRIGGER_ACTION)) {
            // String.format prints any null value as "null", so a trigger row that lacks a key
            // still gets a description.
            String parent = (String) item.getKeyValue(CLASS_NAME);
            String event = (String) item.getKeyValue(TRIGGERING_EVENT);
            String type = (String) item.getKeyValue(TRIGGER_TYPE);
            sb.append(String.format("%s for class  %s, event  %s, type %s", "class trigger", parent, event,type));
        }
        step.setDescription(sb.toString());
    }

    /**
     * Collects the tables of the parent - child relations in order of first appearance.
     *
     * @param relations the parent - child tables relations
     * @return list of distinct table names in order of first appearance
     */
    private List<String> getTableProcessingSequence(List<Pair<String, String>> relations) {
        List<String> sequence = new ArrayList<String>();
        // Example: the pairs (A,B), (B,C), (A,D) give [A, B, C, D]. The order follows the list and
        // is not a dependency sort, so a child comes before its parent only if it appears first in
        // the pairs.
        for (Pair<String, String> pair : relations) {
            if (!sequence.contains(pair.getLeft())) {
                sequence.add(pair.getLeft());
            }
            if (!sequence.contains(pair.getRight())) {
                sequence.add(pair.getRight());
            }
        }
        return sequence;
    }

    /**
     * The target item means something different for each caller: null for inserts and class-row
     * deletes, the full row for self-reference updates, the matching target row for modifications,
     * and the row itself for related-row deletes.
     */
    private SQLDeltaStepExecutionContext prepareStepContext(ConfigurationItemStatus deltaIntent, ConfigurationItem deltaItem, ConfigurationItem targetItem, Table table) {
        SQLDeltaStepExecutionContext ctx = new SQLDeltaStepExecutionContext();
        ctx.setDeltaIntent(deltaIntent);
        ctx.setDeltaConfigurationItem(deltaItem);
        ctx.setTargetConfigurationItem(targetItem);
        ctx.setTable(table);
        return ctx;
    }

    /**
     * Returns null only when the table has no self-referencing foreign key columns, a null table
     * included. Otherwise it builds a partial row with the same keys and parent keys and only
     * those self-referencing columns found in the row's properties. If the row holds none of them,
     * the result has keys and no properties.
     */
    private ConfigurationItem getSelfRefConfigurationItem(ConfigurationItem item, Table table, boolean deleteFlag) {
        List<String> selfReferencingColumns = getSelfReferingColumns(table);
        if (selfReferencingColumns.isEmpty()) {
            return null;
        } else {
            ConfigurationItem result = new ConfigurationItem();
            result.setKeys(item.getKeys());
            result.setParentKeys(item.getParentKeys());
            SortedMap<String, Object> props = item.getProperties();
            for (String column: selfReferencingColumns) {
                if (props.containsKey(column)) {
                    // Example: for a self-referencing column P with value 7, an insert plan's
                    // update sets P to 7 and a delete plan's update sets P to null.
                    if (deleteFlag) {
                        result.addPropertyItem(column, null);
                    } else {
                        result.addPropertyItem(column, props.get(column));
                    }
                }
            }
            return result;
        }
    }

    /**
     * Collects the keys of the column map of every self-referencing foreign key constraint. A
     * column shared by two such constraints appears twice in the result.
     */
    private List<String> getSelfReferingColumns(Table table) {
        List<String> r = new ArrayList<String>();
        if (table != null) {
            if (table.hasForeignKeyConstraint()) {
                for (ForeignKeyConstraint cnst : table.getForeignKeyConstraints()) {
                    if (cnst.isSelfReferencing()) {
                        r.addAll(cnst.getColumns().keySet());
                    }
                }
            }
        }
        return r;
    }
}
