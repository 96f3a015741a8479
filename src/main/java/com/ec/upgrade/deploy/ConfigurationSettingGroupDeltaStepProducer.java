/*
 * Builds ordered lists of execution steps (inserts, updates, deletes) from a delta map whose
 * values carry an ADDED, MODIFIED, DELETED or UNDEFINED status. Each public method first handles
 * the group's own rows, then walks the related tables in the order from
 * UtilityMethods.getSequence(relations), minus the group table, finding each table's setting with
 * group.findRelatedByKey. Added rows are read from the source configuration and deleted group rows
 * from the target configuration through the content provider. In tables whose name starts with OV_
 * (any case), a deleted row and an added row sharing a CODE are left out of the insert and delete
 * lists; getModifiedStepsByMergingAddedNDeleted turns each such pair into one update instead.
 * Self-referencing columns get separate update steps appended to the insert and delete lists.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.ConfigurationSettingDeltaExecutionStepContext;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.ecconfig.model.ConfigurationSetting;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ConfigurationSettingGroupDeltaStepProducer {

	/**
	 * Prefix, matched ignoring case, that marks a group or related table as an object view and
	 * turns on the CODE pairing of deleted and added rows.
	 */
	private static final String OBJECT_VIEW = "OV_";
	/**
	 * Key column used to pair a deleted object-view row with an added one; values are compared
	 * ignoring case, and a blank CODE never pairs.
	 */
	private static final String OBJECT_VIEW_CODE = "CODE";
	/**
	 * Property that the merged update writes; it receives the added row's DAYTIME key value.
	 */
	private static final String OBJECT_VIEW_START_DATE = "OBJECT_START_DATE";
	private static final String OBJECT_VIEW_DAYTIME = "DAYTIME";


	/**
	 * Result order is: group inserts, then related inserts table by table in sequence order, then
	 * object-view inserts whose start date differs from their daytime, then every self-reference
	 * update. Only ADDED group entries and ADDED related items count; related rows of an ADDED
	 * group are all inserted.
	 */
	public List<ConfigurationSettingDeltaExecutionStepContext> getAddedSteps(Map<String, ConfigurationItemGroupExtended> delta, String groupName,
			ConfigurationSettingGroup group, List<Pair<String, String>> relations, ConfigurationSettingGroupDeltaContentProvider contentProvider) {
		List<ConfigurationSettingDeltaExecutionStepContext> steps = new ArrayList<>();
		// Self-reference updates are kept apart so they are appended after every insert step in
		// the list.
		List<ConfigurationSettingDeltaExecutionStepContext> updateSteps = new ArrayList<>();
		if (delta == null || delta.isEmpty()) {
			return steps;
		}
		// Holds for the group table only during the first loop; the variable is reassigned later
		// for related tables and for the reordering pass.
		boolean isObjectView = StringUtils.startsWithIgnoreCase(groupName, OBJECT_VIEW);

		for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
			ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
			if (deltaGroup.getStatus() != ConfigurationItemStatus.ADDED) {
				continue;
			}
			if(!isObjectView){
				// The delta entry only supplies status and key; the full row to insert comes from
				// the source configuration for that key.
				ConfigurationItemGroup sourceGroup=contentProvider.getSourceConfiguration(deltaEntry.getKey());
				steps.add(prepareStepContext(ConfigurationItemStatus.ADDED, sourceGroup,
						String.format("%s: Inserting %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
				ConfigurationItem selfRefConfigurationItem = getSelfRefConfigurationItem(sourceGroup,group,false);
				if(selfRefConfigurationItem != null){
					updateSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRefConfigurationItem,
							String.format("%s: Updating %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
				}

			}else{
				// For example, a DELETED entry with actual key CODE "A1" and this ADDED entry with
				// CODE "a1" give no insert here; the pair becomes an update in
				// getModifiedStepsByMergingAddedNDeleted.
				String currentCode = (String) deltaGroup.getKeyValue(OBJECT_VIEW_CODE);
				boolean needToAdd = true;
				if (!StringUtils.isBlank(currentCode)) {
					for (Entry<String, ConfigurationItemGroupExtended> checkEntry : delta.entrySet()) {
						if (checkEntry.getValue().getStatus() == ConfigurationItemStatus.DELETED
								&& StringUtils.equalsIgnoreCase((String) checkEntry.getValue().getActualKeys().get(OBJECT_VIEW_CODE), currentCode)) {
							needToAdd = false;
							break;
						}
					}
				}
				if (needToAdd) {
					ConfigurationItemGroup sourceGroup=contentProvider.getSourceConfiguration(deltaEntry.getKey());
					steps.add(prepareStepContext(ConfigurationItemStatus.ADDED, sourceGroup,
							String.format("%s: Inserting %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
					ConfigurationItem selfRefConfigurationItem = getSelfRefConfigurationItem(sourceGroup,group,false);
					if(selfRefConfigurationItem != null){
						updateSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRefConfigurationItem,
								String.format("%s: Updating %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
					}
				}
			}
		}


		// The group table is removed because its rows were handled above; the remaining names keep
		// the order getSequence returns.
		List<String> processingSequence = UtilityMethods.getSequence(relations);

		processingSequence.remove(groupName);
		for (String inSequenceTableName : processingSequence) {
			List<ConfigurationItem> toAdd = new ArrayList<ConfigurationItem>();
			for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
				ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();
				if (deltaGroupStatus == ConfigurationItemStatus.DELETED) {
					continue;
				}
				if (deltaGroupStatus == ConfigurationItemStatus.ADDED) {
					/*
					 * If the group itself is added, all of its related part
					 * will be added. We can simply add without checking
					 */
					ConfigurationItemGroup sourceGroup=contentProvider.getSourceConfiguration(deltaEntry.getKey());
					// As at group level, the source configuration, not the delta, supplies the
					// related rows of an added group.
					List<ConfigurationItem> related = sourceGroup.getRelatedByTableName(inSequenceTableName);
					if (related != null && !related.isEmpty()) {
						toAdd.addAll(related);
					}
				} else {
					// For MODIFIED or UNDEFINED groups the related items come from the delta
					// itself, and each is cast to ConfigurationItemExtended to read its own
					// status.
					List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
					if (related != null && !related.isEmpty()) {
						// From here on the flag reflects the related table name, not the group
						// name.
						isObjectView=StringUtils.startsWithIgnoreCase(inSequenceTableName,OBJECT_VIEW);
						for (ConfigurationItem cItem : related) {
							ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
							if (eItem.getStatus() != ConfigurationItemStatus.ADDED) {
								continue;
							}
							if(!isObjectView){
								toAdd.add(cItem);
							}else{
								String currentCode = (String) eItem.getKeyValue(OBJECT_VIEW_CODE);
								boolean needToAdd = true;
								// Unlike the group-level check, the search for a deleted row with
								// the same CODE looks only inside this entry's related list for
								// this table.
								if (!StringUtils.isBlank(currentCode)) {
									for (ConfigurationItem dItem : related) {
										ConfigurationItemExtended deItem = (ConfigurationItemExtended) dItem;
										if (deItem.getStatus() == ConfigurationItemStatus.DELETED
												&& StringUtils.equalsIgnoreCase((String) dItem.getActualKeys().get(OBJECT_VIEW_CODE), currentCode)) {
											needToAdd = false;
											break;
										}
									}
								}
								if (needToAdd) {
									toAdd.add(cItem);
								}

							}

						}
					}
				}
			}
			for (ConfigurationItem configurationItem : toAdd) {
				// Each step carries the related table's own setting, so its display text and
				// self-referencing columns are those of that table.
				ConfigurationSetting relatedSetting = group.findRelatedByKey(inSequenceTableName);
				steps.add(prepareStepContext(ConfigurationItemStatus.ADDED, configurationItem, String.format("%s: Inserting %s  having key %s",
						inSequenceTableName, relatedSetting.getDisplayText(), configurationItem.getConfigurationItemKey()), relatedSetting));
				ConfigurationItem selfRefConfigurationItem = getSelfRefConfigurationItem(configurationItem, relatedSetting, false);
				if(selfRefConfigurationItem != null){
					updateSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRefConfigurationItem,
							String.format("%s: Updating %s  having key %s", inSequenceTableName, relatedSetting.getDisplayText(), configurationItem.getConfigurationItemKey()), relatedSetting));
				}
			}
		}
		/*
		 * Object view inserts whose start date differs from their daytime are
		 * moved to the end of the sequence.
		 */
		if (steps != null) {
			// Collects object-view insert steps that must run after all other inserts.
			List<ConfigurationSettingDeltaExecutionStepContext> newSequence = new ArrayList<ConfigurationSettingDeltaExecutionStepContext>();
			for (Iterator<ConfigurationSettingDeltaExecutionStepContext> stepIterator = steps.iterator(); stepIterator.hasNext();) {

				ConfigurationSettingDeltaExecutionStepContext step = stepIterator.next();
				ConfigurationItem deltaConfigurationItem = step.getDeltaConfigurationItem();
				// The object-view test in this pass uses the item's key value under "T", not a
				// table name, so it covers group and related inserts alike.
				isObjectView = StringUtils.startsWithIgnoreCase((String) deltaConfigurationItem.getKeyValue("T"), OBJECT_VIEW);
				if (isObjectView) {
					Date start = (Date) deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_START_DATE);
					Date daytime = (Date) deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_DAYTIME);
					// A start date equal to the daytime leaves the step in place; any other value,
					// including a null daytime, moves it to the end.
					if (!start.equals(daytime)) {
						newSequence.add(step);
						// Removing through the iterator is needed to drop the step from the list
						// while it is being walked.
						stepIterator.remove();
					}
				}
			}
			// Moved inserts keep their relative order and still precede the self-reference
			// updates.
			steps.addAll(newSequence);
			if (!updateSteps.isEmpty()) {
				steps.addAll(updateSteps);
			}
			return steps;
		}
		return steps;
	}


	/**
	 * Returns null when the setting has no self-referencing columns; otherwise a new item with the
	 * same keys and parent keys holding only those columns found in the properties. Example:
	 * columns [PARENT_ID] and properties {PARENT_ID=5, NAME=x} give PARENT_ID=5, or PARENT_ID=null
	 * when deleteFlag is true; a listed column missing from the properties is left out.
	 */
	private ConfigurationItem getSelfRefConfigurationItem (ConfigurationItem item, ConfigurationSetting setting,boolean deleteFlag){
		List<String> selfRefConfigurationItemKeys = setting.getSelfReferencingColumnsAsList();
		if(selfRefConfigurationItemKeys.isEmpty()){
			return null;
		}
		ConfigurationItem result = new ConfigurationItem();
		result.setKeys(item.getKeys());
		result.setParentKeys(item.getParentKeys());
		SortedMap<String, Object> props = item.getProperties();
		for(String column:selfRefConfigurationItemKeys){
			if(props.containsKey(column)){
				if(deleteFlag){
					result.addPropertyItem(column, null);
				}else{
					result.addPropertyItem(column, props.get(column));
				}
			}
		}
		return result;
	}



	/**
	 * Wraps one item with its intent, description and setting; every step in the public methods is
	 * built here.
	 */
	private ConfigurationSettingDeltaExecutionStepContext prepareStepContext(ConfigurationItemStatus status, ConfigurationItem added, String description,
			ConfigurationSetting setting) {
		ConfigurationSettingDeltaExecutionStepContext step = new ConfigurationSettingDeltaExecutionStepContext();
		step.setDeltaIntent(status);
		step.setDescription(description);
		step.setConfigurationSetting(setting);
		step.setDeltaConfigurationItem(added);
		return step;
	}

	/**
	 * Group entries with status MODIFIED produce an update from the delta entry itself; related
	 * items produce updates only when their own status is MODIFIED. No object-view pairing or
	 * self-reference steps happen here.
	 */
	public List<ConfigurationSettingDeltaExecutionStepContext> getModifiedSteps(Map<String, ConfigurationItemGroupExtended> delta, String groupName,
			ConfigurationSettingGroup group, List<Pair<String, String>> relations, ConfigurationSettingGroupDeltaContentProvider contentProvider) {
		List<ConfigurationSettingDeltaExecutionStepContext> steps = new ArrayList<>();

		if (delta == null || delta.isEmpty()) {
			return steps;
		}

		for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
			ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
			if (deltaGroup.getStatus() != ConfigurationItemStatus.MODIFIED) {
				continue;
			}
			steps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, deltaGroup,
					String.format("%s: Updating %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
		}

		List<String> processingSequence = UtilityMethods.getSequence(relations);
		processingSequence.remove(groupName);
		for (String inSequenceTableName : processingSequence) {
			List<ConfigurationItem> toUpdate = new ArrayList<ConfigurationItem>();
			for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
				ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();

				// UNDEFINED groups are scanned too, since an unchanged group row can still have
				// modified related rows.
				if (deltaGroupStatus != ConfigurationItemStatus.MODIFIED && deltaGroupStatus != ConfigurationItemStatus.UNDEFINED) {
					continue;
				}
				/* Not checking for ADDED and DELETED here, because that would be

				 * done separately in addition and deletion of steps. So only
				 * checking for those that have to be updated.
				 */
				List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
				if (related != null && !related.isEmpty()) {
					for (ConfigurationItem cItem : related) {
						ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
						if (eItem.getStatus() == ConfigurationItemStatus.MODIFIED) {
							toUpdate.add(cItem);
						}
					}
				}
			}
			for (ConfigurationItem configurationItem : toUpdate) {
				ConfigurationSetting relatedSetting = group.findRelatedByKey(inSequenceTableName);
				steps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, configurationItem, String.format("%s: Updating %s  having key %s",
						inSequenceTableName, relatedSetting.getDisplayText(), configurationItem.getConfigurationItemKey()), relatedSetting));
			}
		}
		return steps;
	}




	/**
	 * Steps are built top-down (group deletes, related deletes in sequence order, then
	 * self-reference clears) and the whole list is then reversed. Example: sequence [child,
	 * grandchild] gives [group, child, grandchild, clears], returned as [clears reversed,
	 * grandchild, child, group].
	 */
	public List<ConfigurationSettingDeltaExecutionStepContext> getDeletedSteps(Map<String, ConfigurationItemGroupExtended> delta, String groupName,
			ConfigurationSettingGroup group, List<Pair<String, String>> relations, ConfigurationSettingGroupDeltaContentProvider contentProvider) {
		List<ConfigurationSettingDeltaExecutionStepContext> steps = new ArrayList<>();
		List<ConfigurationSettingDeltaExecutionStepContext> updateSteps = new ArrayList<>();
		if (delta == null || delta.isEmpty()) {
			return steps;
		}
		boolean isObjectView = StringUtils.startsWithIgnoreCase(groupName, OBJECT_VIEW);

		for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
			ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
			ConfigurationItemGroup targetGroup=contentProvider.getTargetConfiguration(deltaEntry.getKey());
			if (deltaGroup.getStatus() != ConfigurationItemStatus.DELETED) {
				continue;
			}
			// A deleted object-view group row with a matching added CODE gets no delete step here;
			// it becomes an update in getModifiedStepsByMergingAddedNDeleted.
			if (!isObjectView || !hasAddedEntryWithSameCode(delta, deltaGroup)) {
				steps.add(prepareStepContext(ConfigurationItemStatus.DELETED, deltaGroup,
						String.format("%s: Deleting %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
				// The row's properties come from the target configuration; deleteFlag true makes
				// the update set each self-referencing column to null.
				ConfigurationItem selfRefConfigurationItem = getSelfRefConfigurationItem(targetGroup,group,true);
				if(selfRefConfigurationItem != null){
					updateSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRefConfigurationItem,
							String.format("%s: Updating %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
				}
			}
		}

		List<String> processingSequence = UtilityMethods.getSequence(relations);
		processingSequence.remove(groupName);
		for (String inSequenceTableName : processingSequence) {
			List<ConfigurationItem> toDelete = new ArrayList<ConfigurationItem>();
			for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
				ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();
				if (deltaGroupStatus == ConfigurationItemStatus.DELETED) {
					/*
					 * If the group itself is deleted, all of its related part
					 * will be deleted. We can simply add without checking
					 */
					ConfigurationItemGroup targetGroup=contentProvider.getTargetConfiguration(deltaEntry.getKey());
					List<ConfigurationItem> related = targetGroup.getRelatedByTableName(inSequenceTableName);
					if (related != null && !related.isEmpty()) {
						toDelete.addAll(related);
					}
					continue;
				}
				/*
				 * Not checking for MODIFIED here, because that would be done
				 * separately in modification of steps. So only checking for
				 * those that have to be deleted.
				 */
				List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
				// The flag now follows the related table name, so deleted related rows in
				// object-view tables are skipped below.
				isObjectView = StringUtils.startsWithIgnoreCase(inSequenceTableName, OBJECT_VIEW);
				if (related != null && !related.isEmpty()) {
					for (ConfigurationItem cItem : related) {
						ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
						if (eItem.getStatus() != ConfigurationItemStatus.DELETED) {
							continue;
						}
						if (!isObjectView) {
							/*
							 * Deleted object view rows are not deleted here;
							 * the ones having a matching added row come from
							 * the merged list as modifications.
							 */
							toDelete.add(cItem);
						}
					}
				}
			}
			for (ConfigurationItem configurationItem : toDelete) {
				ConfigurationSetting relatedSetting = group.findRelatedByKey(inSequenceTableName);
				steps.add(prepareStepContext(ConfigurationItemStatus.DELETED, configurationItem, String.format("%s: Deleting %s  having key %s",
						inSequenceTableName, relatedSetting.getDisplayText(), configurationItem.getConfigurationItemKey()), relatedSetting));
				ConfigurationItem selfRefConfigurationItem = getSelfRefConfigurationItem(configurationItem,relatedSetting,true);
				if(selfRefConfigurationItem != null){
					updateSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRefConfigurationItem,
							String.format("%s: Updating %s  having key %s", inSequenceTableName, relatedSetting.getDisplayText(), configurationItem.getConfigurationItemKey()), relatedSetting));
				}
			}
		}
		// Appended before the reversal, so after it these null-setting updates come first, ahead
		// of every delete.
		if (!updateSteps.isEmpty()) {
			steps.addAll(updateSteps);
		}
		if (steps != null && !steps.isEmpty()) {
			/*
			 * In the case of deletion we want the deletes to happen from bottom
			 * to top, therefore reverse the order.
			 */
			Collections.reverse(steps);
		}
		return steps;
	}




	/**
	 * Tells whether the delta holds an added entry whose CODE matches, ignoring case, the non blank CODE of the given entry.
	 */
	public static boolean hasAddedEntryWithSameCode(Map<String, ConfigurationItemGroupExtended> delta, ConfigurationItemGroupExtended deltaGroup) {
		// The entry's own CODE is read with getKeyValue while other entries are matched on
		// getActualKeys, the same pairing used in getAddedSteps and the merging method.
		String currentCode = (String) deltaGroup.getKeyValue(OBJECT_VIEW_CODE);
		if (StringUtils.isBlank(currentCode)) {
			return false;
		}
		for (ConfigurationItemGroupExtended other : delta.values()) {
			if (other.getStatus() == ConfigurationItemStatus.ADDED
					&& StringUtils.equalsIgnoreCase((String) other.getActualKeys().get(OBJECT_VIEW_CODE), currentCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For object-view tables, each DELETED row paired by CODE with an ADDED row becomes a MODIFIED
	 * item keyed by the deleted row's actual keys, whose only property is OBJECT_START_DATE set to
	 * the added row's DAYTIME key value. This is the counterpart of the rows skipped in
	 * getAddedSteps and getDeletedSteps; non-object-view tables yield no steps.
	 */
	public List<ConfigurationSettingDeltaExecutionStepContext> getModifiedStepsByMergingAddedNDeleted(Map<String, ConfigurationItemGroupExtended> delta,
			String groupName, ConfigurationSettingGroup group, List<Pair<String, String>> relations, ConfigurationSettingGroupDeltaContentProvider contentProvider){
		List<ConfigurationSettingDeltaExecutionStepContext> steps = new ArrayList<>();
		if (delta == null || delta.isEmpty()) {
			return steps;
		}
		boolean isObjectView = StringUtils.startsWithIgnoreCase(groupName, OBJECT_VIEW);
		for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
			ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
			if (deltaGroup.getStatus() != ConfigurationItemStatus.DELETED) {
				continue;
			}
			if (isObjectView) {
				String currentCode = (String) deltaGroup.getKeyValue(OBJECT_VIEW_CODE);
				// Stays false for a blank CODE; the first added entry with a matching CODE wins.
				boolean needToAdd = false;
				ConfigurationItemGroupExtended associatedAddedDeltaGroup=null;
				if (!StringUtils.isBlank(currentCode)) {
					for (Entry<String, ConfigurationItemGroupExtended> checkEntry : delta.entrySet()) {
						if (checkEntry.getValue().getStatus() == ConfigurationItemStatus.ADDED && StringUtils.equalsIgnoreCase((String) checkEntry.getValue().getActualKeys().get(OBJECT_VIEW_CODE), currentCode)) {
							needToAdd = true;
							associatedAddedDeltaGroup = checkEntry.getValue();
							break;
						}
					}
				}
				if (needToAdd) {
					ConfigurationItemGroupExtended converted = new ConfigurationItemGroupExtended();
					converted.setStatus(ConfigurationItemStatus.MODIFIED);
					// The deleted row's keys make the update address the row that already exists,
					// instead of inserting the added row.
					converted.setKeys(deltaGroup.getActualKeys());
					converted.setParentKeys(deltaGroup.getParentKeys());
					converted.addPropertyItem(OBJECT_VIEW_START_DATE,associatedAddedDeltaGroup.getKeyValue(OBJECT_VIEW_DAYTIME));
					steps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, converted,
							String.format("%s: Updating %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
				}
			}
		}
		List<String> processingSequence = UtilityMethods.getSequence(relations);
		processingSequence.remove(groupName);
		for (String inSequenceTableName : processingSequence) {
			// Every delta entry is scanned whatever its own status; only the status of each
			// related item matters.
			for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
				List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
				isObjectView = StringUtils.startsWithIgnoreCase(inSequenceTableName, OBJECT_VIEW);
				if (related != null && !related.isEmpty() && isObjectView) {
					for (ConfigurationItem cItem : related) {
						ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
						if (eItem.getStatus() != ConfigurationItemStatus.DELETED) {
							continue;
						}
						String currentCode = (String) eItem.getKeyValue(OBJECT_VIEW_CODE);
						boolean needToAdd = false;
						ConfigurationItemExtended associatedAddedItem=null;
						if (!StringUtils.isBlank(currentCode)) {
							// Pairing looks only inside the same related list, matching the check
							// in getAddedSteps for related rows.
							for (ConfigurationItem dItem : related) {
								ConfigurationItemExtended deItem = (ConfigurationItemExtended) dItem;
								if (deItem.getStatus() == ConfigurationItemStatus.ADDED && StringUtils.equalsIgnoreCase((String) dItem.getActualKeys().get(OBJECT_VIEW_CODE), currentCode)) {
									needToAdd = true;
									associatedAddedItem = deItem;
									break;
								}
							}
						}
						if (needToAdd) {
							ConfigurationItemExtended converted = new ConfigurationItemExtended();
							converted.setStatus(ConfigurationItemStatus.MODIFIED);
							// Unlike the group-level conversion, no parent keys are set on this
							// item.
							converted.setKeys(eItem.getActualKeys());
							converted.addPropertyItem(OBJECT_VIEW_START_DATE,associatedAddedItem.getKeyValue(OBJECT_VIEW_DAYTIME));
							ConfigurationSetting relatedSetting = group.findRelatedByKey(inSequenceTableName);
							steps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, converted, String.format("%s: Updating %s  having key %s",
									inSequenceTableName, relatedSetting.getDisplayText(), converted.getConfigurationItemKey()), relatedSetting));
						}
					}
				}
			}
		}
		return steps;
	}



}
