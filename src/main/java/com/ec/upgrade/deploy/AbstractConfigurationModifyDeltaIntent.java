package com.ec.upgrade.deploy;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * An abstract class that provides the basic functionality for modifying the
 * intent of the delta configuration in order to exclude table records that are
 * not existing.
 *
 */
public abstract class AbstractConfigurationModifyDeltaIntent {

    /**
     * A reference to the {@link ConfigurationDeltaContentProvider} for accessing
     * items from source configuration XML files.
     */
    private ConfigurationDeltaContentProvider provider;

    /**
     * Creates a new active instance of the implementing class by providing the
     * {@link ConfigurationDeltaContentProvider} that will be used for accessing the
     * source and target configurations.
     *
     * @param contentProvider
     *            a reference to {@link ConfigurationDeltaContentProvider} instance
     *            to be used.
     */
    public AbstractConfigurationModifyDeltaIntent(ConfigurationDeltaContentProvider contentProvider) {
        super();

        // Every later pass reads source groups through the provider, so a missing provider is
        // rejected here rather than failing part-way through a delta.
        if (contentProvider == null) {
            throw new IllegalArgumentException("Missing delta content provider");
        }

        this.provider = contentProvider;
    }

    /**
     * Getter implementation for the {@link ConfigurationDeltaContentProvider} to be
     * used by the implementing class.
     *
     * @return a reference to {@link ConfigurationDeltaContentProvider}
     */
    public final ConfigurationDeltaContentProvider getContentProvider() {
        return provider;
    }

    /**
     * Modifies the delta intent for the actions to be taken for the
     * {@link ConfigurationItemGroup} items.
     *
     * @param delta
     *            the delta configuration groups, keyed by group name
     * @param target
     *            the target configuration groups, keyed by group name
     * @param relations
     *            an optional relationships map
     * @param targetSchema
     *            the current schema object for the target database
     */
    public void modifyDeltaIntent(Map<String, ConfigurationItemGroupExtended> delta,
            Map<String, ConfigurationItemGroup> target, List<Pair<String, String>> relations, Schema targetSchema) {
        // A null or empty delta has nothing to adjust and is returned untouched.
        if (delta == null || delta.isEmpty()) {
            return;
        }

        // Without target tables, getImmediateParent cannot resolve foreign keys, so the delta is
        // left exactly as produced.
        if (targetSchema == null || !targetSchema.hasTables()) {
            return;
        }

        // Group keys are only collected during both passes and removed at the end, because
        // removing from delta while iterating its entry set would break the iteration.
        List<String> groupsToRemove = new ArrayList<String>();

        // pass 1
        for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
            // A DELETED group missing from target has nothing to delete, so it is dropped. When
            // target is null this test fails, and the entry goes to modifyGroupIntent with no
            // target group.
            if ((deltaEntry.getValue().getStatus() == ConfigurationItemStatus.DELETED)
                    && (target != null && !target.containsKey(deltaEntry.getKey()))) {
                // a delete delta entry which is not existing in target, remove from delta
                groupsToRemove.add(deltaEntry.getKey());
            } else {
                modifyGroupIntent(deltaEntry, target);
            }
        }

        // pass 2
        for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
            ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
            ConfigurationItemStatus status = deltaGroup.getStatus();
            ConfigurationItemGroup targetGroup = (target != null) ? target.get(deltaEntry.getKey()) : null;

            // This runs after pass 1 has recomputed every status. Groups turned into ADDED there,
            // whose related items were cleared, are skipped because their status no longer
            // matches.
            if (targetGroup != null && (status == ConfigurationItemStatus.MODIFIED || status == ConfigurationItemStatus.UNDEFINED)) {
                modifyRelatedIntent(deltaEntry.getKey(), deltaGroup, targetGroup, relations, targetSchema);
            }

            // Checked after modifyRelatedIntent, which may have emptied the related tables. An
            // UNDEFINED group with no related items left carries no action.
            if (deltaGroup.getStatus() == ConfigurationItemStatus.UNDEFINED && !deltaGroup.hasRelated()) {
                groupsToRemove.add(deltaEntry.getKey());
            }
        }

        for (String remove : groupsToRemove) {
            delta.remove(remove);
        }
    }

    /**
     * Modifies the action intended to be executed for the {@link ConfigurationItemGroup}
     * items specified in the delta.
     *
     * @param deltaGroupEntry
     *            the delta to be modified.
     * @param target
     *            the target reference.
     */
    private void modifyGroupIntent(Map.Entry<String, ConfigurationItemGroupExtended> deltaGroupEntry,
            Map<String, ConfigurationItemGroup> target) {
        ConfigurationItemGroupExtended deltaGroup = deltaGroupEntry.getValue();
        ConfigurationItemStatus status = deltaGroup.getStatus();
        ConfigurationItemGroup targetGroup = (target != null) ? target.get(deltaGroupEntry.getKey()) : null;
        // The source group is dereferenced without a null check in the branches below. The
        // provider must therefore return a group for every ADDED, MODIFIED or UNDEFINED key that
        // also exists in target.
        ConfigurationItemGroup sourceGroup = provider.getSourceConfiguration(deltaGroupEntry.getKey());

        // A group marked ADDED that already exists in target cannot be inserted. It becomes
        // MODIFIED when the hash codes of the actual properties differ, and UNDEFINED when they
        // are equal.
        if (status == ConfigurationItemStatus.ADDED) {
            // target is the target database
            if (targetGroup != null) {
                if (sourceGroup.getActualProperties().hashCode() != targetGroup.getActualProperties().hashCode()) {
                    deltaGroup.setStatus(ConfigurationItemStatus.MODIFIED);

                    // The delta takes the complete source property set, not only the differing
                    // values.
                    deltaGroup.setProperties(sourceGroup.getProperties());
                } else {
                    deltaGroup.setStatus(ConfigurationItemStatus.UNDEFINED);
                    // Properties are cleared for UNDEFINED, so only related items can still carry
                    // actions for this group.
                    deltaGroup.setProperties(null);
                }

                // compare sub-tables
                convertToAddedDeltaRelated(sourceGroup.getRelated(), deltaGroup);
            }
        } else if (status == ConfigurationItemStatus.MODIFIED || status == ConfigurationItemStatus.UNDEFINED) {
            // A group expected to exist but missing in target turns into a plain ADDED group, with
            // properties and related items cleared.
            if (targetGroup == null) {
                // current logic is not valid - table is not existing in target and must be converted to ADDED
                deltaGroup.setProperties(null);
                deltaGroup.setRelated(null);
                deltaGroup.setStatus(ConfigurationItemStatus.ADDED);
            } else {
                // compare hash keys and modified keys
                if (sourceGroup.getActualProperties().hashCode() != targetGroup.getActualProperties().hashCode()) {
                    deltaGroup.setStatus(ConfigurationItemStatus.MODIFIED);
                } else {
                    deltaGroup.setStatus(ConfigurationItemStatus.UNDEFINED);
                    deltaGroup.setProperties(null);
                }
            }
        }
    }

    /**
     * Modifies the delta configuration items for any modifications intended to be
     * applied to the related configuration items defined.
     *
     * @param groupName
     *         the key of the processed group object
     * @param deltaGroup
     *            the group of configuration items in the delta
     * @param targetGroup
     *            the group of configuration items in target
     * @param relations
     *            an optional relationships map
     * @param targetSchema
     *            the current schema object for the target database
     */
    private void modifyRelatedIntent(String groupName, ConfigurationItemGroupExtended deltaGroup,
            ConfigurationItemGroup targetGroup, List<Pair<String, String>> relations, Schema targetSchema) {
        SortedMap<String, List<ConfigurationItem>> deltaGroupRelated = deltaGroup.getRelated();
        SortedMap<String, List<ConfigurationItem>> targetGroupRelated = targetGroup.getRelated();
        ConfigurationItemGroup sourceGroup = provider.getSourceConfiguration(groupName);

        // The source group is fetched before this check, but it is only used when the delta has
        // related items.
        if (!deltaGroup.hasRelated()) {
            return;
        }

        // The target has no related rows at all, so the delta's related items are replaced by
        // ADDED copies of every source related table.
        if (!targetGroup.hasRelated()) {
            // all related are added to delta as ADDED
            convertToAddedDeltaRelated(sourceGroup.getRelated(), deltaGroup);

        } else {
            // Related tables are handled in the order returned for the relations. A delta table
            // absent from that sequence is not touched here.
            List<String> processingSequence = UtilityMethods.getSequence(relations);

            // remove the current tables from the list
            processingSequence.remove(this.getGroupTableName());

            // (1) we will check if the related records are present in the target
            for (String currentRelatedTable : processingSequence) {
                List<ConfigurationItem> deltaRelatedEntries = deltaGroupRelated.get(currentRelatedTable);
                List<ConfigurationItem> targetRelatedEntries = targetGroupRelated.get(currentRelatedTable);

                if (deltaRelatedEntries == null || deltaRelatedEntries.isEmpty()) {
                    continue;
                }

                // When the target holds no rows for this table, the delta's own items are
                // discarded in favour of ADDED copies of all source rows.
                if (targetRelatedEntries == null || targetRelatedEntries.isEmpty()) {
                    // not present in target - the complete delta must be replaced with the whole
                    // source set

                    List<ConfigurationItemExtended> sourceRelatedEntries = convertToAddedExtendedList(sourceGroup
                            .getRelated().get(currentRelatedTable));

                    if (sourceRelatedEntries == null || sourceRelatedEntries.isEmpty()) {
                        // There are no source rows to add either, so the table entry is dropped
                        // from the delta.
                        deltaGroup.removeRelated(currentRelatedTable);
                    } else {
                        // remove the deleted from sourceRelatedEntries - it does not make sense to
                        // handle them
                        Iterator<ConfigurationItemExtended> sourceIterator = sourceRelatedEntries.iterator();
                        while (sourceIterator.hasNext()) {
                            ConfigurationItemExtended sItem = sourceIterator.next();

                            for (ConfigurationItem dItem : deltaRelatedEntries) {
                                // Delta items are matched by comparing their keys with the source
                                // item's actual keys.
                                if (dItem.getKeys().equals(sItem.getActualKeys())) {
                                    if (((ConfigurationItemExtended) dItem).getStatus() == ConfigurationItemStatus.DELETED) {
                                        sourceIterator.remove();
                                    }
                                }
                            }
                        }

                        // clear the delta, and add the source items
                        deltaGroup.addRelated(currentRelatedTable, new ArrayList<>());
                        for (ConfigurationItemExtended sItem : sourceRelatedEntries) {
                            deltaGroup.addRelated(currentRelatedTable, sItem);
                        }
                    }
                } else {
                    // compare by hash
                    processRelatedEntries(groupName, currentRelatedTable, deltaGroup, targetGroup, relations, targetSchema);
                }
            }
        }
    }

    /**
     * Modifies the intent of the delta for the related entries specified.
     *
     * @param groupName
     *            the key of the processed group object
     * @param relatedTableName
     *            the name of the related entry
     * @param deltaGroup
     *            the group of configuration items in the delta
     * @param targetGroup
     *            the group of configuration items in target
     * @param relations
     *            an optional relationships map
     * @param targetSchema
     *            the current schema object for the target database
     */
    private void processRelatedEntries(String groupName, String relatedTableName, ConfigurationItemGroupExtended deltaGroup,
            ConfigurationItemGroup targetGroup, List<Pair<String, String>> relations, Schema targetSchema) {
        List<ConfigurationItem> deltaRelatedEntries = deltaGroup.hasRelated() ? deltaGroup.getRelated().get(
                relatedTableName) : null;
        List<ConfigurationItem> targetRelatedEntries = targetGroup.hasRelated() ? targetGroup.getRelated().get(
                relatedTableName) : null;

        if (deltaRelatedEntries == null || deltaRelatedEntries.isEmpty()) {
            return;
        }

        ConfigurationItemGroup deltaSourceGroup = provider.getSourceConfiguration(groupName);

        Iterator<ConfigurationItem> iterator = deltaRelatedEntries.iterator();
        while (iterator.hasNext()) {
            ConfigurationItemExtended deltaItem = (ConfigurationItemExtended) iterator.next();
            ConfigurationItemStatus status = deltaItem.getStatus();
            // A target row matches only when every key name and value is equal; see isEquals.
            ConfigurationItem targetItem = findByConfigurationItemKey(deltaItem.getKeys(), targetRelatedEntries);

            if (status == ConfigurationItemStatus.ADDED || status == ConfigurationItemStatus.MODIFIED) {
                // the item is not found in target items, and the parent is not found also, so
                // it should be migrated as well
                if (targetItem != null) {
                    // check the hash code
                    int currentSourceItemHash = 0;

                    List<ConfigurationItem> items = deltaSourceGroup.hasRelated() ? deltaSourceGroup.getRelated().get(
                            relatedTableName) : null;
                    if (items != null && !items.isEmpty()) {
                        for (ConfigurationItem sItem : items) {
                            if (sItem.getActualKeys().equals(deltaItem.getActualKeys())) {
                                currentSourceItemHash = sItem.getProperties().hashCode();
                                break;
                            }
                        }
                    }

                    if (currentSourceItemHash != targetItem.getProperties().hashCode()) {
                        deltaItem.setStatus(ConfigurationItemStatus.MODIFIED);
                    } else {
                        iterator.remove();
                    }

                    continue;
                }

                // The item is absent in target, so its ancestor tables are checked for rows that
                // must exist first. The group's own table is excluded, and all its occurrences are
                // removed.
                List<String> parents = getParents(relatedTableName, relations);
                parents.removeAll(Collections.singleton(this.getGroupTableName()));

                // recursively identify if the parent exists in the target - loop over each
                // parent

                ConfigurationItem currentItem = deltaItem;
                // The walk stops at the first ancestor present in target or already ADDED in the
                // delta. An ancestor found only in source is added to the delta as ADDED, and the
                // walk continues from that ancestor row. A delta ancestor that is not ADDED keeps
                // currentItem unchanged.
                for (String parent : parents) {
                    ConfigurationItem targetParentItem = getImmediateParent(currentItem, targetGroup, targetSchema, parent);
                    if (targetParentItem != null) {
                        break;
                    }

                    // if the parent is added, we can execute the other without any issue
                    ConfigurationItemExtended deltaParentItem = (ConfigurationItemExtended) getImmediateParent(currentItem,
                            deltaGroup, targetSchema, parent);
                    if (deltaParentItem == null) {
                        ConfigurationItem immediateParentSource = getImmediateParent(currentItem, deltaSourceGroup,
                                targetSchema, parent);
                        if (immediateParentSource != null) {
                            deltaGroup.addRelated(parent, convertToAddedExtendedItem(immediateParentSource));
                            currentItem = immediateParentSource;
                            continue;
                        } else {
                            break;
                        }
                    } else {
                        if (deltaParentItem.getStatus() != ConfigurationItemStatus.ADDED) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }

                // A MODIFIED item missing from target cannot be updated, so it becomes ADDED with
                // the source properties. If no source item matches its keys, it stays MODIFIED.
                // ADDED items need no change here.
                if (status == ConfigurationItemStatus.MODIFIED) {
                    // replace with the entry from the source and change the status to ADDED
                    List<ConfigurationItem> items = deltaSourceGroup.hasRelated() ? deltaSourceGroup.getRelated().get(
                            relatedTableName) : null;
                    if (items != null && !items.isEmpty()) {
                        for (ConfigurationItem sItem : items) {
                            if (sItem.getActualKeys().equals(deltaItem.getActualKeys())) {
                                deltaItem.setProperties(sItem.getProperties());
                                deltaItem.setStatus(ConfigurationItemStatus.ADDED);
                                break;
                            }
                        }
                    }

                    continue;
                }
            } else if (status == ConfigurationItemStatus.DELETED) {
                // Only deletes of rows that actually exist in target are kept.
                if (targetItem == null) {
                    // it is not making sense to handle it
                    iterator.remove();
                    continue;
                }

                continue;
            } else {
                continue;
            }
        }

        // A table whose items were all removed loses its entry, so no empty list is left behind in
        // the delta.
        if (deltaRelatedEntries.isEmpty()) {
            SortedMap<String, List<ConfigurationItem>> related = deltaGroup.getRelated();
            related.remove(relatedTableName);
            deltaGroup.setRelated(related);
        }
    }

    /**
     * Converts the {@link ConfigurationItem} items identified in the specified
     * {@link SortedMap} to {@link ConfigurationItemExtended} items with the
     * intention of ADDED. The new list of items is set as related to the
     * {@link ConfigurationItemGroupExtended} object specified.
     *
     * @param sourceRelated
     *            the original items
     * @param deltaGroup
     *            the group that will set as related the converted {@link List}
     */
    private void convertToAddedDeltaRelated(SortedMap<String, List<ConfigurationItem>> sourceRelated,
            ConfigurationItemGroupExtended deltaGroup) {
        // all related are added to delta as ADDED
        deltaGroup.setRelated(new TreeMap<String, List<ConfigurationItem>>());

        // The delta's related map was replaced just above, so earlier delta items are discarded,
        // not merged. sourceRelated must be non-null because it is iterated directly.
        SortedMap<String, List<ConfigurationItemExtended>> result = new TreeMap<String, List<ConfigurationItemExtended>>();

        for (Map.Entry<String, List<ConfigurationItem>> element : sourceRelated.entrySet()) {
            result.put(element.getKey(), convertToAddedExtendedList(element.getValue()));
        }

        if (result != null && !result.isEmpty()) {
            for (Map.Entry<String, List<ConfigurationItemExtended>> entry : result.entrySet()) {
                for (ConfigurationItemExtended element : entry.getValue()) {
                    deltaGroup.addRelated(entry.getKey(), element);
                }
            }
        }
    }

    /**
     * Converts all the items in the specified List to {@link ConfigurationItemExtended}
     * instances with the intension of ADDED.
     *
     * @param items
     *            the input {@link List}
     * @return a new List
     */
    private List<ConfigurationItemExtended> convertToAddedExtendedList(List<ConfigurationItem> items) {
        List<ConfigurationItemExtended> result = new ArrayList<ConfigurationItemExtended>();

        if (items != null) {
            for (ConfigurationItem item : items) {
                result.add(convertToAddedExtendedItem(item));
            }
        }

        return result;
    }

    /**
     * Converts the specified {@link ConfigurationItem} to an
     * {@link ConfigurationItemExtended} instance with the status of ADDED.
     *
     * @param item
     *            the item to convert
     * @return the converted version
     */
    private ConfigurationItemExtended convertToAddedExtendedItem(ConfigurationItem item) {
        // The returned item is a new object. The given item is not changed, and its status is
        // always ADDED.
        ConfigurationItemExtended toAdd = new ConfigurationItemExtended();
        toAdd.setStatus(ConfigurationItemStatus.ADDED);
        toAdd.setKeys(item.getKeys());
        toAdd.setParentKeys(item.getParentKeys());
        toAdd.setProperties(item.getProperties());

        return toAdd;
    }

    /**
     * Identifies recursively all the hierarchy parents of the given table - used in
     * processing only the related items of the configuration tables.
     *
     * @param childTableName
     *            the child table, for which parents will be searched
     * @param relations
     *            a {@link List} of {@link Pair} instances
     * @return a {@link List} of parent table names
     */
    private List<String> getParents(String childTableName, List<Pair<String, String>> relations) {
        List<String> parents = new ArrayList<String>();

        // Each pair is read as parent on the left and child on the right, with names compared
        // ignoring case. The result is depth-first, each direct parent followed by its own
        // ancestors. For example, (A,B) and (B,C) give getParents("C") = [B, A]. A table reachable
        // through two paths appears twice. relations must be non-null.
        for (Pair<String, String> pair : relations) {
            if (StringUtils.equalsIgnoreCase(pair.getRight(), childTableName)) {
                parents.add(pair.getLeft());

                parents.addAll(getParents(pair.getLeft(), relations));
            }
        }

        return parents;
    }

    /**
     * Searches the specified list for a item that matches the uniqueKey given. If
     * found, the item is returned.
     *
     * @param uniqueKey
     *            the values to search for
     * @param toSearch
     *            the list to search into
     * @return the {@link ConfigurationItem} found matching the uniqueKey given.
     */
    private ConfigurationItem findByConfigurationItemKey(SortedMap<String, Object> uniqueKey, List<ConfigurationItem> toSearch) {
        if (toSearch == null || toSearch.isEmpty()) {
            return null;
        }

        // An empty or null key never matches any item.
        if (uniqueKey == null || uniqueKey.isEmpty()) {
            return null;
        }

        for (ConfigurationItem item : toSearch) {
            if (isEquals(uniqueKey, item.getKeys())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Compares the maps for any equal values.
     *
     * @param source
     *            the source map
     * @param target
     *            the target map
     * @return true if both keys exists with the same values
     */
    private boolean isEquals(Map<String, Object> source, Map<String, Object> target) {
        boolean isEqual = true;
        // Maps of different sizes never match. A null value in target never matches, even when the
        // source value is also null. For example, {T=X, ID=1} matches {ID=1, T=X} but not {T=X,
        // ID=1, V=2}.
        if (source.size() != target.size()) {
            isEqual = false;
            return isEqual;
        }

        for (Map.Entry<String, Object> entry : source.entrySet()) {
            if ((target.get(entry.getKey()) == null) || (!target.get(entry.getKey()).equals(entry.getValue()))) {
                isEqual = false;
                break;
            }
        }

        return isEqual;
    }

    /**
     * Evaluates if for the specified item, the related in target/delta records
     * exists for the actions to be taken for any related records.
     * <p>
     * If all the following are met, then we should not include into delta the
     * actions that will be executed for the related items, as they will be included
     * by {@code EC_XXX_CFG.sql}
     * <ol>
     * <li>if the parent is inserted by the {@code EC_XXX_CFG.sql}, then we do not
     * need to do anything.
     * <li>if the child item is new, and exist related for that item, then we do
     * not need either.
     * </ol>
     *
     * @param item
     *            the item whose parent we want to identify
     * @param group
     *            the group in which the item exists as related value
     * @param schema
     *            the current schema object for the target database
     * @param forParent
     *            the parent for which we will search for the related items.
     * @return a {@link ConfigurationItem} instance; or {@code null} if no such
     *         related exist.
     */
    @SuppressWarnings("unchecked")
    protected ConfigurationItem getImmediateParent(ConfigurationItem item, ConfigurationItemGroup group, Schema schema,
            String forParent) {
        if (group == null || !group.hasRelated()) {
            return null;
        }

        if (item == null || schema == null || !schema.hasTables()) {
            return null;
        }

        // The child table is resolved from the "T" entry of the item's keys. An unknown table
        // yields null.
        Table childTable = schema.findTableBy((String) item.getKeyValue("T"));
        if (childTable == null) {
            return null;
        }

        ConfigurationItem parentRecord = null;
        List<ConfigurationItem> parentRecords;

        SortedMap<String, Object> keys = new TreeMap<String, Object>();

        for (ForeignKeyConstraint fkCnst : childTable.getForeignKeyConstraints()) {
            // Self-referencing keys point back to the child table itself, never to forParent, so
            // they are skipped.
            if (fkCnst.isSelfReferencing()) {
                continue;
            }

            if (StringUtils.equalsIgnoreCase(forParent, fkCnst.getPrimaryTable())) {
                // first CFG (1) check if the actions to be executed for the parent are included

                keys.clear();
                // The lookup key is built from the foreign key's column names, each filled with
                // the item's parent key value for that column, and tagged with "T". This gives it
                // the same shape as the keys of rows in the parent table.
                for (Map.Entry<String, String> col : fkCnst.getColumns().entrySet()) {
                    keys.put(col.getValue(), item.getParentKeyValue(fkCnst.getPrimaryTable(), col.getValue()));
                }

                keys.put("T", fkCnst.getPrimaryTable());

                parentRecords = (List<ConfigurationItem>) group.getRelated().get(fkCnst.getPrimaryTable());

                parentRecord = findByConfigurationItemKey(keys, parentRecords);

                // (2) check if the parent to be inserted with the script
                if (parentRecord != null) {
                    // The first foreign key toward forParent that has a matching record wins.
                    // Later keys to the same parent table are not consulted.
                    return parentRecord;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves the name of the table that stores the configuration items in the
     * technical configuration database.
     *
     * @return the name of the concrete table
     */
    public abstract String getGroupTableName();
}
