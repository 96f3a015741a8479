package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.ConfigurationDataGroupViolationResult;
import com.ec.upgrade.deploy.model.ConfigurationDataViolationResult;
import com.ec.upgrade.deploy.model.DeployModeStatus;
import com.ec.upgrade.deploy.model.ViolationType;
import com.ec.upgrade.ecconfig.PropertyUtilUpgradeModeIgnoreColumn;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.schema.model.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Upgrade delta analyzer for instance of <code>ConfigurationItemGroup</code>.
 */
public abstract class ConfigurationDeltaAnalysis<T extends ConfigurationDataGroupViolationResult, T1 extends ConfigurationDataViolationResult> { 
    
    private AbstractConfigurationModifyDeltaIntent deltaIntentModifier = null;
    
    /**
     * Instantiates a new configuration delta analysis.
     * @param deltaIntentModifier the delta intent modifier
     */
    public ConfigurationDeltaAnalysis(AbstractConfigurationModifyDeltaIntent deltaIntentModifier) {
        super();
        if (deltaIntentModifier == null) {
            throw new IllegalArgumentException("Provide delta intent modifier instance associated with the delta content");            
        }
        this.deltaIntentModifier = deltaIntentModifier;
    }
    
    /**
     * Analyze the delta content and prepare list of impacted fields.
     * NOTE: a null or empty <code>delta</code> yields an empty result. If <code>target</code>
     * parameter is null, it is treated as an empty target.
     * 
     * @param delta the delta
     * @param target the target
     * @param relations the relations
     * @param targetSchema the target schema
     * @param mode the mode
     * @return the sorted map
     */
    public SortedMap<String, T> analyze(Map<String, ConfigurationItemGroupExtended> delta,
							    		Map<String, ConfigurationItemGroup> target,
							    		List<Pair<String, String>> relations,
							    		Schema targetSchema,
							    		DeployModeStatus mode) {
        // Every exit returns a fresh map, so callers can change the result freely.
        SortedMap<String, T> result = new TreeMap<>();
        // A null or empty delta returns before the intent modifier is called.
        if (delta == null || delta.isEmpty()) {
            return result; // empty result - no violations
        }
        if (target == null) {
            target = new HashMap<>(); // no target content - every group is treated as missing on target
        }
        // The intent modifier gets this copy, so changes it makes to the relations list stay
        // inside this call. A null list becomes an empty one.
        List<Pair<String, String>> relationsCopy = new ArrayList<>();
        if (relations != null && !relations.isEmpty()) {
            relationsCopy.addAll(relations);
        }
        
        // before executing actual analysis, check if there are any fields which should be ignored during analysis
        if (mode == DeployModeStatus.UPGRADE_MODE) {
            // upgrade mode - select fields are to be ignored during analysis
            doExecuteUpgradeRules(result, delta, target);
        }
        
        // The modifier may remove groups from the delta, so emptiness is checked again afterwards.
        deltaIntentModifier.modifyDeltaIntent(delta, target, relationsCopy, targetSchema);        
        if (delta.isEmpty()) {
            // nothing left in the delta content - no violations
            return new TreeMap<>();
        }
        // Replaces the map passed to the upgrade rules; nothing written there reaches the caller.
        result = prepareAnalysisResult(delta, target, relationsCopy);
        return result;
    }
    
    /**
     * Do execute upgrade rules.
     *
     * @param result the result
     * @param delta the delta
     * @param target the target
     */
    private void doExecuteUpgradeRules(SortedMap<String, T> result, Map<String, ConfigurationItemGroupExtended> delta, Map<String, ConfigurationItemGroup> target) {
        for (Entry<String, ConfigurationItemGroupExtended> deltaGroupEntry : delta.entrySet()) {
            ConfigurationItemGroupExtended deltaGroup = deltaGroupEntry.getValue();
            ConfigurationItemStatus deltaStatus = deltaGroup.getStatus();
            ConfigurationItemGroup targetGroup = target.get(deltaGroupEntry.getKey());
            if (targetGroup == null || (deltaStatus != ConfigurationItemStatus.MODIFIED) && (deltaStatus != ConfigurationItemStatus.UNDEFINED)) {
                // configuration item group is not found in target or
                // it is neither modified nor undefined in the delta
                // don't apply rules on fields that have possibility not to exist in both configurations
                continue;
            }
            if (deltaStatus == ConfigurationItemStatus.MODIFIED) {
                // configuration group has been modified - drop the ignored columns from its actual properties
                analyzeIgnoreProperties(deltaGroup.getActualProperties(), PropertyUtilUpgradeModeIgnoreColumn.getUpgradeModeIgnoreColumns(deltaGroup.getKeyValue("T").toString()));
            }
            if (deltaGroup.hasRelated()) {
                doExecuteUpgradeRulesOnRelated(deltaGroup, targetGroup);
            }
        }
    }
    
    /**
     * Do execute upgrade rules on related.
     *
     * @param deltaGroup the delta group
     * @param targetGroup the target group
     */
    private void doExecuteUpgradeRulesOnRelated(ConfigurationItemGroupExtended deltaGroup, ConfigurationItemGroup targetGroup)  {        
        for (Entry<String, List<ConfigurationItem>> relatedTableEntry : deltaGroup.getRelated().entrySet()) {
            if (targetGroup == null || !targetGroup.hasRelated(relatedTableEntry.getKey())) {
                // related table being iterated through in delta has no corresponding related table in target - nothing to apply
                continue;
            }
            List<ConfigurationItem> targetItems = targetGroup.getRelated().get(relatedTableEntry.getKey());
            // An explicit iterator is used so that emptied items can be removed while looping.
            for (Iterator<ConfigurationItem> iterator = relatedTableEntry.getValue().iterator(); iterator.hasNext();) {
                ConfigurationItem deltaItem = iterator.next();
                // Every related delta item is expected to be a ConfigurationItemExtended; any
                // other type throws ClassCastException.
                ConfigurationItemStatus itemStatus = ((ConfigurationItemExtended) deltaItem).getStatus();
                if (itemStatus == ConfigurationItemStatus.MODIFIED) {
                    // A null target item makes the call below a no-op. A related item is stripped
                    // only when the target has an item with the same keys.
                    ConfigurationItem targetItem = findByConfigurationItemKey(deltaItem.getActualKeys(), targetItems);
                    doExecuteUpgradeRulesOnRelatedItem(relatedTableEntry.getKey(), (ConfigurationItemExtended) deltaItem, targetItem);
                    // if all fields have been ignored - properties map might be empty
                    if (deltaItem.getActualProperties().isEmpty()) {
                        // delete from delta
                        iterator.remove();
                    }
                }
            }
        }
    }
    
    /**
     * Do execute upgrade rules on related item.
     *
     * @param tableName the table name
     * @param deltaItem the delta item
     * @param targetItem the target item
     */
    private void doExecuteUpgradeRulesOnRelatedItem(String tableName, ConfigurationItemExtended deltaItem, ConfigurationItem targetItem) {
        if (deltaItem == null || targetItem == null) {
            return;
        }
        analyzeIgnoreProperties(deltaItem.getActualProperties(), PropertyUtilUpgradeModeIgnoreColumn.getUpgradeModeIgnoreColumns(tableName));
    }
    
    /**
     * Analyze ignore properties.
     *
     * @param deltaProps the delta props
     * @param propsToCheck the props to check
     */
    private void analyzeIgnoreProperties(SortedMap<String, Object> deltaProps, List<String> propsToCheck) {
        // The ignore list is read only when there are properties to strip. At that point it must
        // not be null.
        if (deltaProps == null || deltaProps.isEmpty()) {
            return;
        }
        for (String ignoreProp : propsToCheck) {
            deltaProps.remove(ignoreProp);
        }     
    }
    
    /**
     * Does actual delta analysis on instances of the delta details object.
     * 
     * @param delta the delta
     * @param target the target
     * @param relations list of relations for the processed names contained in the target
     * @return the analysis result keyed by delta group key
     */
    private SortedMap<String, T> prepareAnalysisResult(Map<String, ConfigurationItemGroupExtended> delta, Map<String, ConfigurationItemGroup> target, List<Pair<String, String>> relations) {
        // The first pass creates one result per delta key. The second pass can therefore always
        // find its group result.
        SortedMap<String, T> result = new TreeMap<>();
        for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
            T groupResult = getInstanceOfGroupViolationResult();            
            groupResult.setKeys(deltaEntry.getValue().getKeys());
            groupResult.setAssociatedFileName(deltaEntry.getValue().getFileName());
            setGroupLabel(groupResult, deltaEntry);
            // For groups missing on target, this may already add related entries through
            // setAllRelatedAsViolated before the second pass runs.
            analyzeGroup(deltaEntry, target, groupResult);
            result.put(deltaEntry.getKey(), groupResult);
        }
        
        for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
            T groupResult = result.get(deltaEntry.getKey());
            // Related entries that the first pass already added are not added again.
            if (deltaEntry.getValue().hasRelated() && groupResult.getActualRelated().isEmpty()) {
                for (Entry<String, List<ConfigurationItem>> relatedEntry : deltaEntry.getValue().getRelated().entrySet()) {
                    for (ConfigurationItem relatedItem : relatedEntry.getValue()) {
                        T1 relatedItemResult = getInstanceOfViolationResult();
                        relatedItemResult.setKeys(relatedItem.getKeys());
                        setRelatedItemLabel(relatedItemResult);
                        // Every related item gets a result entry whatever its status, so
                        // analyzeRelated can look it up by key. Entries it does not mark keep
                        // their default violation type.
                        groupResult.addRelated(relatedEntry.getKey(), relatedItemResult);
                    }                    
                }
                analyzeRelated(deltaEntry, target, groupResult, relations);                
            }
        }
        return result;
    }
    
    /**
     * Analyze group.
     *
     * @param deltaEntry the delta entry
     * @param target the target
     * @param groupResult the group result
     */
    private void analyzeGroup(Entry<String, ConfigurationItemGroupExtended> deltaEntry, Map<String, ConfigurationItemGroup> target, T groupResult) {                       
        ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
        // Outcomes: missing on target and MODIFIED or UNDEFINED gives MAJOR; missing and DELETED
        // gives MINOR; present and ADDED gives MAJOR. All other combinations, including ADDED and
        // missing on target, get no type here.
        ConfigurationItemStatus status = deltaGroup.getStatus();
        ConfigurationItemGroup targetGroup = target.get(deltaEntry.getKey());
        if (targetGroup == null) {            
            // group does not exist on target
            if (status == ConfigurationItemStatus.MODIFIED || status == ConfigurationItemStatus.UNDEFINED) {
                // modified or undefined on source configuration
                groupResult.setViolationType(ViolationType.MAJOR);
                setAllRelatedAsViolated(deltaGroup, groupResult, ViolationType.MAJOR);
            } else if (status == ConfigurationItemStatus.DELETED) {
                // deleted
                groupResult.setViolationType(ViolationType.MINOR);
            }            
        } else if (status == ConfigurationItemStatus.ADDED) {
            // added to source configuration, but already exists on target
            groupResult.setViolationType(ViolationType.MAJOR);
        }
    }
    
    /**
     * Adds result entries for all related items of the delta group.
     *
     * @param deltaGroup the delta group
     * @param groupResult the group result
     * @param type the type
     */
    private void setAllRelatedAsViolated(ConfigurationItemGroupExtended deltaGroup, T groupResult, ViolationType type) {
        if (!deltaGroup.hasRelated()) {
            return;            
        }
        for (Entry<String, List<ConfigurationItem>> relatedEntry : deltaGroup.getRelated().entrySet()) {
            for (ConfigurationItem relatedItem : relatedEntry.getValue()) {
                T1 relatedItemResult = getInstanceOfViolationResult();
                relatedItemResult.setKeys(relatedItem.getKeys());
                setRelatedItemLabel(relatedItemResult);
                relatedItemResult.setViolationType(type);
                groupResult.addRelated(relatedEntry.getKey(), relatedItemResult);
            }                    
        }
    }
    
    /**
     * Analyze related.
     *
     * @param deltaEntry the delta entry
     * @param target the target
     * @param groupResult the group result
     * @param relations the relations
     */
    private void analyzeRelated(Entry<String, ConfigurationItemGroupExtended> deltaEntry, Map<String, ConfigurationItemGroup> target, T groupResult, List<Pair<String, String>> relations) {
        ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
        ConfigurationItemStatus status = deltaGroup.getStatus();
        
        if (status != ConfigurationItemStatus.MODIFIED && status != ConfigurationItemStatus.UNDEFINED) {
            // added or deleted - it has already been processed with analyzeGroup method call            
            return;
        }
        ConfigurationItemGroup targetGroup = target.get(deltaEntry.getKey());
        if (targetGroup == null) {    
            // group missing on target - handled by analyzeGroup
            return;
        }
        SortedMap<String, List<ConfigurationItem>> deltaGroupRelated = deltaGroup.getRelated();
        if (deltaGroupRelated == null || deltaGroupRelated.isEmpty()) {
            return;
        }
        // With no related tables on target: MODIFIED items become MAJOR, DELETED items become
        // MINOR, ADDED items are left unmarked.
        if (!targetGroup.hasRelated()) {
            // source configuration contain line items, target configuration doesn't have any
            for (Entry<String, List<ConfigurationItem>> relatedEntry : deltaGroupRelated.entrySet()) {
                for (ConfigurationItem value : relatedEntry.getValue()) {
                    ConfigurationItemExtended item = (ConfigurationItemExtended) value;
                    ConfigurationItemStatus itemStatus = item.getStatus();
                    ConfigurationDataViolationResult targetItem = findByConfigurationItemKeyViolation(value.getActualKeys(), groupResult.getActualRelated().get(relatedEntry.getKey()));   
                    
                    if (itemStatus == ConfigurationItemStatus.MODIFIED) {
                        targetItem.setViolationType(ViolationType.MAJOR);
                    } else if (itemStatus == ConfigurationItemStatus.DELETED) {
                        targetItem.setViolationType(ViolationType.MINOR);
                    }
                }                      
            }        
            return;
        }
        SortedMap<String, List<ConfigurationItem>> targetGroupRelated = targetGroup.getRelated();
        // relations determine the processing order of the related tables
        List<String> processingSequence = UtilityMethods.getSequence(relations);
        // Only tables returned by the sequence are examined. A delta related table absent from it
        // gets no violation type.
        for (String currentRelatedTable : processingSequence) {
            List<ConfigurationItem> deltaRelatedEntries = deltaGroupRelated.get(currentRelatedTable);
            List<ConfigurationItem> targetRelatedEntries = targetGroupRelated.get(currentRelatedTable);
            if (deltaRelatedEntries == null || deltaRelatedEntries.isEmpty()) {
                // no delta entries for this related table
                continue;
            }
            if (targetRelatedEntries == null || targetRelatedEntries.isEmpty()) {
                // target definitions doesn't have related entry, but source of change definitions has
                for (ConfigurationItem deltaRelatedEntry : deltaRelatedEntries) {
                    ConfigurationItemExtended item = (ConfigurationItemExtended) deltaRelatedEntry;
                    ConfigurationItemStatus itemStatus = item.getStatus();
                    ConfigurationDataViolationResult targetViolationItem = findByConfigurationItemKeyViolation(deltaRelatedEntry.getActualKeys(), groupResult.getActualRelated().get(currentRelatedTable));       
                    if (itemStatus == ConfigurationItemStatus.MODIFIED) {
                        targetViolationItem.setViolationType(ViolationType.MAJOR);
                    } else if (itemStatus == ConfigurationItemStatus.DELETED) {
                        targetViolationItem.setViolationType(ViolationType.MINOR);                                
                    }
                }
            } else {
                // both delta and target have some related entries
                for (ConfigurationItem deltaRelatedEntry : deltaRelatedEntries) {
                    ConfigurationItemExtended deltaItem = (ConfigurationItemExtended) deltaRelatedEntry;
                    ConfigurationItemStatus itemStatus = deltaItem.getStatus();
                    // Per-item rules: MODIFIED with no target match gives MAJOR, DELETED with no
                    // match gives MINOR, ADDED with a match gives MAJOR. Any other case leaves the
                    // result untouched.
                    ConfigurationItem targetItem = findByConfigurationItemKey(deltaItem.getKeys(), targetRelatedEntries);
                    ConfigurationDataViolationResult targetViolationItem = findByConfigurationItemKeyViolation(deltaRelatedEntry.getActualKeys(), groupResult.getActualRelated().get(currentRelatedTable));                   
                    if (itemStatus == ConfigurationItemStatus.MODIFIED && targetItem == null) {
                        // modified in source group, doesn't have representation in target
                        targetViolationItem.setViolationType(ViolationType.MAJOR);                        
                    } else if (itemStatus == ConfigurationItemStatus.DELETED && targetItem == null) {
                        // deleted in source configuration group and doesn't have representation in target
                        targetViolationItem.setViolationType(ViolationType.MINOR);
                    } else if (itemStatus == ConfigurationItemStatus.ADDED && targetItem != null) {
                        // added in source group configuration, but already exists in target group
                        targetViolationItem.setViolationType(ViolationType.MAJOR);
                    }
                }
            }
        }        
    }

    /**
     * Instantiate new instance of generic group result type.
     * 
     * @return new group result instance
     */
    protected abstract T getInstanceOfGroupViolationResult();        
    
    /**
     * Instantiate new instance of generic related item result type.
     * 
     * @return new related item result instance
     */
    protected abstract T1 getInstanceOfViolationResult();
    
    /**
     * Finds by configuration item configuration keys in target delta content structure.
     * 
     * @param uniqueKey the key to look for
     * @param toSearch the items to search
     * @return the matching item or null
     */
    protected ConfigurationItem findByConfigurationItemKey(SortedMap<String, Object> uniqueKey, List<ConfigurationItem> toSearch) {
        // A null or empty key never matches, even against items with empty keys.
        if (toSearch == null || toSearch.isEmpty() || uniqueKey == null || uniqueKey.isEmpty()) {
            return null;
        }
        for (ConfigurationItem item : toSearch) {
            // Items match when their key maps are equal. The first such item in
            // list order is returned.
            if (uniqueKey.equals(item.getKeys())) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Finds by configuration item configuration keys in violation result structure.
     * 
     * @param uniqueKey the key to look for
     * @param toSearch the results to search
     * @return the matching result or null
     */
    protected ConfigurationDataViolationResult findByConfigurationItemKeyViolation(SortedMap<String, Object> uniqueKey, List<ConfigurationDataViolationResult> toSearch) {
        // Same matching rule as findByConfigurationItemKey, applied to result entries.
        if (toSearch == null || toSearch.isEmpty() || uniqueKey == null || uniqueKey.isEmpty()) {
            return null;
        }
        for (ConfigurationDataViolationResult item : toSearch) {
            if (uniqueKey.equals(item.getKeys())) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Sets label of the group.
     * 
     * @param theGroup the group result
     * @param deltaEntry the delta entry
     */
    protected abstract void setGroupLabel(T theGroup, Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry);
    
    /**
     * Sets label of the related item.
     * 
     * @param theRelatedItem the related item result
     */
    protected abstract void setRelatedItemLabel(T1 theRelatedItem);
}
