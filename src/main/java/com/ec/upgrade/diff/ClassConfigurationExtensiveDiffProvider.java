/*
 * Builds a detailed per-group delta between source and target class configurations on top of the
 * base extensive diff. The added, deleted and modified overrides create
 * ConfigurationItemGroupExtended values for the base class's execute, and execute then prunes
 * entries that report nothing. For a group present on both sides, modified records changed
 * top-level properties and calls processRelated to diff the related items category by category.
 * Related items are matched by getKeys when source items are checked and by getActualKeys when
 * target items are checked.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

public class ClassConfigurationExtensiveDiffProvider
        extends
            ConfigurationDataExtensiveDiffProvider<ConfigurationItemGroupExtended> {

    @Override
    public Map<String, ConfigurationItemGroupExtended> execute(Map<String, ConfigurationItemGroup> source,
            Map<String, ConfigurationItemGroup> target) {
        Map<String, ConfigurationItemGroupExtended> result = super.execute(source, target);

        if (result == null || result.isEmpty()) {
            return result;
        }

        // Keys are collected first so the result map is not modified during its own iteration.
        List<String> toRemoveKeys = new ArrayList<String>();

        for (Entry<String, ConfigurationItemGroupExtended> entry : result.entrySet()) {
            // modified sets a status only when property hash codes differ, so an entry with
            // UNDEFINED status and no related changes has nothing to report.
            if (entry.getValue().getStatus() == ConfigurationItemStatus.UNDEFINED && !entry.getValue().hasRelated()) {
                toRemoveKeys.add(entry.getKey());
            }
        }

        if (!toRemoveKeys.isEmpty()) {
            for (String keyToRemove : toRemoveKeys) {
                result.remove(keyToRemove);
            }
        }

        return result;
    }

    @Override
    protected ConfigurationItemGroupExtended added(Entry<String, ConfigurationItemGroup> added) {
        ConfigurationItemGroupExtended addedItem = new ConfigurationItemGroupExtended();
        addedItem.setStatus(ConfigurationItemStatus.ADDED);
        addedItem.setFileName(added.getValue().getFileName());
        addedItem.setKeys(added.getValue().getKeys());
        addedItem.setParentKeys(added.getValue().getParentKeys());

        return addedItem;
    }

    @Override
    protected ConfigurationItemGroupExtended deleted(Entry<String, ConfigurationItemGroup> deleted) {
        ConfigurationItemGroupExtended deletedItem = new ConfigurationItemGroupExtended();
        deletedItem.setStatus(ConfigurationItemStatus.DELETED);
        deletedItem.setFileName(deleted.getValue().getFileName());
        deletedItem.setKeys(deleted.getValue().getKeys());
        deletedItem.setParentKeys(deleted.getValue().getParentKeys());

        return deletedItem;
    }

    @Override
    protected ConfigurationItemGroupExtended modified(ConfigurationItemGroup source, ConfigurationItemGroup target) {
        ConfigurationItemGroupExtended result = new ConfigurationItemGroupExtended();
        result.setKeys(source.getKeys());
        result.setFileName(source.getFileName());
        result.setParentKeys(source.getParentKeys());

        // Whole property maps are compared by hash code first; when they match, no property items
        // are recorded and the status stays unset.
        if (source.getProperties().hashCode() != target.getProperties().hashCode()) {
            result.setStatus(ConfigurationItemStatus.MODIFIED);

            SortedMap<String, Object> targetProps = target.getProperties();

            // Only keys present in source are examined. With source {A=1, B=2} and target {A=1,
            // B=3, C=4}, only B=2 is recorded and C is ignored.
            for (Entry<String, Object> prop : source.getProperties().entrySet()) {
                Object sourceValue = prop.getValue();
                Object targetValue = targetProps.get(prop.getKey()) != null ? targetProps.get(prop.getKey()) : null;

                // A property missing or null in target is recorded with its source value; when
                // both sides are null, nothing is recorded.
                if (targetValue == null) {
                    if (sourceValue != null) {
                        result.addPropertyItem(prop.getKey(), sourceValue);
                    }
                } else {
                    if (sourceValue != null) {
                        if (sourceValue.hashCode() != targetValue.hashCode()) {
                            result.addPropertyItem(prop.getKey(), sourceValue);
                        }
                    } else {
                        // Source null with a non-null target records the key with a null value.
                        result.addPropertyItem(prop.getKey(), sourceValue);
                    }
                }
            }
        }

        SortedMap<String, List<ConfigurationItem>> sourceRelated = source.getRelated();
        SortedMap<String, List<ConfigurationItem>> targetRelated = target.getRelated();

        SortedMap<String, List<ConfigurationItemExtended>> related = processRelated(sourceRelated, targetRelated);

        // Categories with empty lists contribute nothing here, so result only receives actual
        // related changes.
        if (related != null && !related.isEmpty()) {
            for (Entry<String, List<ConfigurationItemExtended>> entry : related.entrySet()) {
                for (ConfigurationItemExtended element : entry.getValue()) {
                    result.addRelated(entry.getKey(), element);
                }
            }
        }

        return result;
    }

    /**
     * Diffs related items per category in two passes: source categories yield added or modified
     * items, then target categories yield deleted items. Both passes write into one sorted map, so
     * a category's list can mix all three statuses.
     */
    private SortedMap<String, List<ConfigurationItemExtended>> processRelated(
            SortedMap<String, List<ConfigurationItem>> sourceRelated,
            SortedMap<String, List<ConfigurationItem>> targetRelated) {
        SortedMap<String, List<ConfigurationItemExtended>> result = new TreeMap<String, List<ConfigurationItemExtended>>();

        // target related was fully deleted
        if (sourceRelated == null && (targetRelated != null && !targetRelated.isEmpty())) {
            for (Entry<String, List<ConfigurationItem>> element : targetRelated.entrySet()) {
                result.put(element.getKey(), convertToDeleted(element.getValue()));
            }

            return result;
        }

        // source related was fully added
        if (targetRelated == null && (sourceRelated != null && !sourceRelated.isEmpty())) {
            for (Entry<String, List<ConfigurationItem>> element : sourceRelated.entrySet()) {
                result.put(element.getKey(), convertToAdded(element.getValue()));
            }

            return result;
        }

        for (Entry<String, List<ConfigurationItem>> element : sourceRelated.entrySet()) {
            List<ConfigurationItem> probed = targetRelated.get(element.getKey());

            // A category missing from target marks all its source items as added.
            if (probed == null) {
                result.put(element.getKey(), convertToAdded(element.getValue()));
                continue;
            }

            List<ConfigurationItemExtended> entries = new ArrayList<ConfigurationItemExtended>();

            for (ConfigurationItem toCheck : element.getValue()) {
                ConfigurationItem probedTargetItem = findByConfigurationItemKey(toCheck.getKeys(), probed);

                if (probedTargetItem == null) {
                    entries.add(convertToAdded(toCheck));
                } else {
                    // Items matched by key are compared by hash code; equal hashes mean no entry
                    // is produced.
                    if (toCheck.hashCode() != probedTargetItem.hashCode()) {
                        entries.add(convertToModified(toCheck, probedTargetItem));
                    }
                }
            }

            if (!entries.isEmpty()) {
                result.put(element.getKey(), entries);
            }
        }

        // Second pass detects target items with no source counterpart; categories missing from
        // source become fully deleted.
        for (Entry<String, List<ConfigurationItem>> targetEntries : targetRelated.entrySet()) {
            List<ConfigurationItem> probed = sourceRelated.get(targetEntries.getKey());

            if (probed == null) {
                result.put(targetEntries.getKey(), convertToDeleted(targetEntries.getValue()));
                continue;
            }

            List<ConfigurationItemExtended> entries = new ArrayList<ConfigurationItemExtended>();

            for (ConfigurationItem targetItem : targetEntries.getValue()) {
                boolean isPresentInSource = false;

                for (ConfigurationItem source : probed) {
                    // Matches on getActualKeys, while the source pass matches on
                    // getKeys through findByConfigurationItemKey.
                    if (targetItem.getActualKeys().equals(source.getActualKeys())) {
                        isPresentInSource = true;
                        break;
                    }
                }

                if (!isPresentInSource) {
                    entries.add(convertToDeleted(targetItem));
                }
            }

            // Appends to the list the first pass may already have stored for this category. When
            // both passes found nothing, an empty list is stored.
            List<ConfigurationItemExtended> previousResults = result.get(targetEntries.getKey());

            if (previousResults != null) {
                previousResults.addAll(entries);
            } else {
                result.put(targetEntries.getKey(), entries);

            }
        }

        return result;
    }

    /**
     * Applies the same property rules as modified: only source keys are checked, and a non-null
     * target value with a null source value is recorded as null.
     */
    private ConfigurationItemExtended convertToModified(ConfigurationItem source, ConfigurationItem target) {
        ConfigurationItemExtended result = new ConfigurationItemExtended();
        result.setKeys(source.getKeys());
        result.setParentKeys(source.getParentKeys());
        result.setStatus(ConfigurationItemStatus.MODIFIED);

        SortedMap<String, Object> targetProps = target.getProperties();

        for (Entry<String, Object> prop : source.getProperties().entrySet()) {
            Object sourceValue = prop.getValue();
            Object targetValue = targetProps.get(prop.getKey()) != null ? targetProps.get(prop.getKey()) : null;

            if (targetValue == null) {
                if (sourceValue != null) {
                    result.addPropertyItem(prop.getKey(), sourceValue);
                }
            } else {
                if (sourceValue != null) {
                    if (sourceValue.hashCode() != targetValue.hashCode()) {
                        result.addPropertyItem(prop.getKey(), sourceValue);
                    }
                } else {
                    result.addPropertyItem(prop.getKey(), sourceValue);
                }
            }
        }

        return result;
    }

    private List<ConfigurationItemExtended> convertToAdded(List<ConfigurationItem> addedItems) {
        List<ConfigurationItemExtended> result = new ArrayList<ConfigurationItemExtended>();

        for (ConfigurationItem added : addedItems) {
            result.add(convertToAdded(added));
        }

        return result;
    }

    /**
     * Unlike the group-level added hook, item-level additions carry the full property map.
     */
    private ConfigurationItemExtended convertToAdded(ConfigurationItem added) {
        ConfigurationItemExtended toAdd = new ConfigurationItemExtended();
        toAdd.setStatus(ConfigurationItemStatus.ADDED);
        toAdd.setKeys(added.getKeys());
        toAdd.setParentKeys(added.getParentKeys());
        toAdd.setProperties(added.getProperties());

        return toAdd;
    }

    private List<ConfigurationItemExtended> convertToDeleted(List<ConfigurationItem> deletedItems) {
        List<ConfigurationItemExtended> result = new ArrayList<ConfigurationItemExtended>();

        for (ConfigurationItem deleted : deletedItems) {
            ConfigurationItemExtended toDelete = convertToDeleted(deleted);

            result.add(toDelete);
        }

        return result;
    }

    /**
     * Deleted items keep only keys and parent keys, without properties.
     */
    private ConfigurationItemExtended convertToDeleted(ConfigurationItem deleted) {
        ConfigurationItemExtended toDelete = new ConfigurationItemExtended();
        toDelete.setStatus(ConfigurationItemStatus.DELETED);
        toDelete.setKeys(deleted.getKeys());
        toDelete.setParentKeys(deleted.getParentKeys());

        return toDelete;
    }

    /**
     * Returns the first item whose keys equal uniqueKey under isEquals, or null when either side
     * is null or empty.
     */
    private ConfigurationItem findByConfigurationItemKey(SortedMap<String, Object> uniqueKey,
            List<ConfigurationItem> toSearch) {
        if (toSearch == null || toSearch.isEmpty() || uniqueKey == null || uniqueKey.isEmpty()) {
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
     * Maps match when their sizes are equal and every source value equals the target value under
     * the same key. A null value never matches, so {ID=null} compared with {ID=null} gives false,
     * while {ID=1} compared with {ID=1} gives true.
     */
    private boolean isEquals(Map<String, Object> source, Map<String, Object> target) {
        boolean isEqual = true;

        if (source.size() != target.size()) {
            isEqual = false;
            return isEqual;
        }

        for (Entry<String, Object> entry : source.entrySet()) {

            if ((target.get(entry.getKey()) != null) && (target.get(entry.getKey()).equals(entry.getValue()))) {
                continue;
            } else {
                isEqual = false;
                break;
            }
        }

        return isEqual;
    }
}
