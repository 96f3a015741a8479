package com.ec.upgrade.diff.sql;

import com.ec.upgrade.deploy.ConfigurationSettingGroupDeltaStepProducer;
import com.ec.upgrade.deploy.UtilityMethods;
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
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Provides details for transactional steps which will be attempted for synchronizing configuration data between two
 * settings
 *
 */
public class ConfigurationSettingGroupSQLDeltaStepProducer {

	/**
	 * Object view key
	 */
	private static final String OBJECT_VIEW = "OV_";
	/**
	 * for CODE , related to objects views
	 */
	private static final String OBJECT_VIEW_CODE = "CODE";

	/**
	 * Property names of the two dates compared on object view rows when ordering inserts.
	 */
	private static final String OBJECT_VIEW_START_DATE = "OBJECT_START_DATE";
	private static final String OBJECT_VIEW_DAYTIME = "DAYTIME";

	/**
	 * Provides list of steps which should be attempted to make sure that transactional data integrity is maintained.
	 */
	public List<ConfigurationSettingSQLDeltaExecutionStepContext> getAddedSteps(Map<String, ConfigurationItemGroupExtended> delta, String groupName,
			ConfigurationSettingGroup group, List<Pair<String, String>> relations, ConfigurationAnalysisModel configAnalysisModel,
			Map<String, ConfigurationItemGroupExtended> groupDelta) {

		List<ConfigurationSettingSQLDeltaExecutionStepContext> steps = new ArrayList<>();

		// Self referencing values cannot be written during the insert, because the referenced rows
		// may not exist yet. They are collected here and issued as updates after all inserts.
		List<ConfigurationSettingSQLDeltaExecutionStepContext> updateSteps = new ArrayList<>();

		// A null or empty delta yields an empty list.
		if (delta != null && !delta.isEmpty()) {

			// Object views are recognised by a group or table name starting with OV_, ignoring
			// case.
			boolean isObjectView = StringUtils.startsWithIgnoreCase(groupName, OBJECT_VIEW);

			for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
				ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
				if (deltaGroup.getStatus() == ConfigurationItemStatus.ADDED) {
					if (isObjectView == false) {
						// groupDelta must hold an entry for every key in delta. The inserted item
						// is the full source file content for that key, not the delta entry.
						ConfigurationItemGroup sourceGroup = configAnalysisModel.getSourceConfigFileContent(groupDelta
								.get(deltaEntry.getKey()).getFileName());
						steps.add(prepareStepContext(ConfigurationItemStatus.ADDED, sourceGroup,
								String.format("%s: Inserting %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));

						// we need to update this item as it contains self referencing column data and it can not be inserted in to DB at last as that
						// will not conform with the referential integrity

						ConfigurationItem selfRefConfigurationItem = getSelfRefConfigurationItem(sourceGroup, group, false);
						if (selfRefConfigurationItem != null) {
							updateSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRefConfigurationItem,
									String.format("%s: Updating %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
						}

					} else {
						// The below code is added for object views
						// It prevents step creation For object view entry having
						// status added, if corresponding entry having status deleted
						// found ,having same CODE

						String currentCode = (String) deltaGroup.getKeyValue(OBJECT_VIEW_CODE);
						boolean needToAdd = true;
						if (!StringUtils.isBlank(currentCode)) {
							// An added object view entry is skipped when a deleted entry in the
							// same delta has the same CODE, compared ignoring case.
							// getModifiedStepsByMergingAddedNDeleted turns such a pair into a
							// single update. A blank CODE never suppresses the insert.
							for (Iterator<Map.Entry<String, ConfigurationItemGroupExtended>> iterator = delta.entrySet().iterator(); iterator.hasNext();) {
								Map.Entry<String, ConfigurationItemGroupExtended> checkEntry = iterator.next();
								if (checkEntry.getValue().getStatus() == ConfigurationItemStatus.DELETED
										&& StringUtils.equalsIgnoreCase((String) checkEntry.getValue().getActualKeys().get(OBJECT_VIEW_CODE), currentCode)) {
									needToAdd = false;
									break;
								}
							}
						}
						if (needToAdd) {
							ConfigurationItemGroup sourceGroup = configAnalysisModel.getSourceConfigFileContent(groupDelta.get(deltaEntry.getKey())
									.getFileName());
							steps.add(prepareStepContext(ConfigurationItemStatus.ADDED, sourceGroup,
									String.format("%s: Inserting %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));

							// we need to update this item as it contains self referencing column data and it can not be inserted in to DB at last as that
							// will not conform with the referential integrity

							ConfigurationItem selfRefConfigurationItem = getSelfRefConfigurationItem(sourceGroup, group, false);
							if (selfRefConfigurationItem != null) {
								updateSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRefConfigurationItem,
										String.format("%s: Updating %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
							}

						}

					}
				}
			}

			List<String> processingSequence = UtilityMethods.getSequence(relations);
			// The sequence derived from relations fixes the table order, so parents are inserted
			// before children. The group itself is removed because its entries were handled above.
			// List.remove drops only its first occurrence.
			processingSequence.remove(groupName);

			for (Iterator<String> iterator = processingSequence.iterator(); iterator.hasNext();) {
				String inSequenceTableName = iterator.next();

				List<ConfigurationItem> toAdd = new ArrayList<>();

				for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
					ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();
					if (deltaGroupStatus != ConfigurationItemStatus.DELETED) {
						// For a newly added group, every related row from the source file is
						// inserted whatever its own status. For other groups, only related items
						// marked ADDED are inserted.
						if (deltaGroupStatus == ConfigurationItemStatus.ADDED) {
							ConfigurationItemGroup sourceGroup = configAnalysisModel.getSourceConfigFileContent(groupDelta.get(deltaEntry.getKey())
									.getFileName());

							List<ConfigurationItem> related = sourceGroup.getRelatedByTableName(inSequenceTableName);
							if (related != null && !related.isEmpty()) {
								toAdd.addAll(related);
							}

						} else {

							List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
							if (related != null && !related.isEmpty()) {
								// This flag is reset per related table. The group level value
								// computed earlier is not used after the first loop.
								isObjectView = StringUtils.startsWithIgnoreCase(inSequenceTableName, OBJECT_VIEW);
								for (ConfigurationItem cItem : related) {
									ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
									if (eItem.getStatus() == ConfigurationItemStatus.ADDED) {

										if (isObjectView == false) {
											toAdd.add(cItem);
										} else {
											// The below code is added for object views
											// It prevents step creation For object view entry having
											// status added, if corresponding entry having status deleted
											// found ,having same CODE

											String currentCode = (String) eItem.getKeyValue(OBJECT_VIEW_CODE);
											boolean needToAdd = true;
											if (!StringUtils.isBlank(currentCode)) {
												// Only deleted items in the same related list of the
												// same delta entry can suppress this insert.
												for (Iterator<ConfigurationItem> iterator2 = related.iterator(); iterator2.hasNext();) {
													ConfigurationItem dItem = iterator2.next();
													ConfigurationItemExtended deItem = (ConfigurationItemExtended) dItem;
													if (deItem.getStatus() == ConfigurationItemStatus.DELETED
															&& StringUtils.equalsIgnoreCase((String) dItem.getActualKeys().get(OBJECT_VIEW_CODE),
																	currentCode)) {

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
					}
				}

				for (Iterator<ConfigurationItem> iterator2 = toAdd.iterator(); iterator2.hasNext();) {
					ConfigurationItem configurationItem = iterator2.next();

					ConfigurationSetting relatedSetting = group.findRelatedByKey(inSequenceTableName);
					steps.add(prepareStepContext(ConfigurationItemStatus.ADDED, configurationItem,
							String.format("%s: Inserting %s  having key %s", inSequenceTableName, relatedSetting.getDisplayText(), configurationItem.getConfigurationItemKey()),
							relatedSetting));

					// we need to update this item as it contains self referencing column data and it can not be inserted in to DB at last as that will not
					// conform with the referential integrity

					ConfigurationItem selfRefConfigurationItem = getSelfRefConfigurationItem(configurationItem, relatedSetting, false);
					if (selfRefConfigurationItem != null) {
						updateSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRefConfigurationItem, String.format(
								"%s: Updating %s  having key %s", inSequenceTableName, relatedSetting.getDisplayText(), configurationItem.getConfigurationItemKey()),
								relatedSetting));
					}

				}
			}

			if (steps != null) {
				List<ConfigurationSettingSQLDeltaExecutionStepContext> newSequence = new ArrayList<>();

				// Object view steps whose start date differs from the daytime need to be placed last

				for (Iterator<ConfigurationSettingSQLDeltaExecutionStepContext> iterator = steps.iterator(); iterator.hasNext();) {

					ConfigurationSettingSQLDeltaExecutionStepContext step = iterator.next();

					ConfigurationItem deltaConfigurationItem = step.getDeltaConfigurationItem();
					// Only steps whose key T starts with OV_ are candidates for moving. Every
					// other step keeps its position.
					isObjectView = StringUtils.startsWithIgnoreCase((String) deltaConfigurationItem.getKeyValue("T"), OBJECT_VIEW);
					if (isObjectView == true) {

						Object object1 = deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_START_DATE);
						Object object2 = deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_DAYTIME);

						if (object1 instanceof GregorianCalendar && object2 instanceof GregorianCalendar) {
							GregorianCalendar gc1 = (GregorianCalendar) deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_START_DATE);
							GregorianCalendar gc2 = (GregorianCalendar) deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_DAYTIME);
							// GregorianCalendar.equals compares the instant and also the calendar
							// settings, such as time zone. Two calendars for the same moment in
							// different zones count as different and move the step to the end.
							if (gc1.equals(gc2) == false) {
								newSequence.add(step);
								iterator.remove();
							}
						} else {
							// If either value is not a GregorianCalendar, both values are cast to
							// Date and compared by their millisecond value.
							Date date1 = (Date) deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_START_DATE);
							Date date2 = (Date) deltaConfigurationItem.getPropertyValue(OBJECT_VIEW_DAYTIME);
							if (date1.equals(date2) == false) {
								newSequence.add(step);
								iterator.remove();
							}
						}
					}
				}
				// Object view steps whose start date differs from the daytime are moved behind all
				// other inserts, and the self referencing updates are appended after them. Each
				// update then runs only once every row it can point to has been inserted.
				steps.addAll(newSequence);
				if (!updateSteps.isEmpty()) {
					steps.addAll(updateSteps);
				}
				return steps;
			}
		}

		return steps;
	}

	/**
	 * Builds an item holding only the self referencing columns of the given item, with their values or nulled when
	 * deleting; returns null if the setting has no self referencing columns.
	 */
	private ConfigurationItem getSelfRefConfigurationItem(ConfigurationItem item, ConfigurationSetting setting, boolean deleteFlag) {
		List<String> selfReferencingColumns = setting.getSelfReferencingColumnsAsList();

		// Returning null tells every caller to skip the extra update step for this setting.
		if (selfReferencingColumns.isEmpty()) {
			return null;
		}

		ConfigurationItem result = new ConfigurationItem();

		// Keys and parent keys come from the given item, so the update addresses the same row as
		// the insert or delete it follows.
		result.setKeys(item.getKeys());
		result.setParentKeys(item.getParentKeys());
		SortedMap<String, Object> props = item.getProperties();
		for (Iterator<String> iterator = selfReferencingColumns.iterator(); iterator.hasNext();) {
			String column = iterator.next();
			if (props.containsKey(column)) {
				// When deleting, the columns are set to null, so the row stops referencing others
				// before it is removed. Columns missing from the item's properties are left out of
				// the update rather than nulled.
				if (deleteFlag) {
					result.addPropertyItem(column, null);
				} else {
					result.addPropertyItem(column, props.get(column));
				}

			}
		}

		return result;

	}

	/**
	 * Method facilitates generation of steps context which could be later used to generate actual SQL queries
	 */
	private ConfigurationSettingSQLDeltaExecutionStepContext prepareStepContext(ConfigurationItemStatus status, ConfigurationItem added, String description,
			ConfigurationSetting setting) {
		ConfigurationSettingSQLDeltaExecutionStepContext step = new ConfigurationSettingSQLDeltaExecutionStepContext();
		step.setDeltaIntent(status);
		step.setDescription(description);
		step.setConfigurationSetting(setting);
		step.setDeltaConfigurationItem(added);
		return step;
	}

	/**
	 * Evaluates Minimum steps needed to update Configuration Setting transactional data to make it fully synchronous with another configuration item in SQL
	 * context
	 */
	public List<ConfigurationSettingSQLDeltaExecutionStepContext> getModifiedSteps(Map<String, ConfigurationItemGroupExtended> delta, String groupName,
			ConfigurationSettingGroup group, List<Pair<String, String>> relations, ConfigurationAnalysisModel configAnalysisModel,
			Map<String, ConfigurationItemGroupExtended> groupDelta) {
		List<ConfigurationSettingSQLDeltaExecutionStepContext> steps = new ArrayList<>();

		if (delta != null && !delta.isEmpty()) {

			for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
				ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
				if (deltaGroup.getStatus() == ConfigurationItemStatus.MODIFIED) {
					steps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, deltaGroup,
							String.format("%s: Updating %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
				}
			}

			List<String> processingSequence = UtilityMethods.getSequence(relations);
			processingSequence.remove(groupName);

			for (Iterator<String> iterator = processingSequence.iterator(); iterator.hasNext();) {
				String inSequenceTableName = iterator.next();

				List<ConfigurationItem> toUpdate = new ArrayList<>();

				for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
					ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();
					// UNDEFINED groups produce no step of their own, but their related items are
					// still scanned for modifications.
					if (deltaGroupStatus == ConfigurationItemStatus.MODIFIED || deltaGroupStatus == ConfigurationItemStatus.UNDEFINED) {

						List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
						if (related != null && !related.isEmpty()) {
							for (ConfigurationItem cItem : related) {
								ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
								// Only related items marked MODIFIED produce an update. Added or
								// deleted children are left to the other methods.
								if (eItem.getStatus() == ConfigurationItemStatus.MODIFIED) {
									toUpdate.add(cItem);
								}
							}
						}
					}
				}

				for (Iterator<ConfigurationItem> iterator2 = toUpdate.iterator(); iterator2.hasNext();) {
					ConfigurationItem itemToUpdate = iterator2.next();

					ConfigurationSetting relatedSetting = group.findRelatedByKey(inSequenceTableName);
					steps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, itemToUpdate,
							String.format("%s: Updating %s  having key %s", inSequenceTableName, relatedSetting.getDisplayText(), itemToUpdate.getConfigurationItemKey()),
							relatedSetting));

				}
			}

			return steps;
		}

		return steps;
	}

	/**
	 * Evaluates Minimum steps needed to delete Configuration Setting transactional data to make it fully synchronous with another configuration item in SQL
	 * context
	 */
	public List<ConfigurationSettingSQLDeltaExecutionStepContext> getDeletedSteps(Map<String, ConfigurationItemGroupExtended> delta, String groupName,
			ConfigurationSettingGroup group, List<Pair<String, String>> relations, ConfigurationAnalysisModel configAnalysisModel,
			Map<String, ConfigurationItemGroupExtended> groupDelta) {
		List<ConfigurationSettingSQLDeltaExecutionStepContext> steps = new ArrayList<>();

		// self referencing column data has to be cleared by separate update steps to conform with the referential integrity

		List<ConfigurationSettingSQLDeltaExecutionStepContext> updateSteps = new ArrayList<>();

		if (delta != null && !delta.isEmpty()) {
			boolean isObjectView = StringUtils.startsWithIgnoreCase(groupName, OBJECT_VIEW);
			for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
				ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
				// Target content is fetched for every delta entry, so groupDelta must cover each
				// key even when the entry is not deleted.
				ConfigurationItemGroup targetGroup = configAnalysisModel.getTargetConfigFileContent(groupDelta.get(deltaEntry.getKey()).getFileName());
				if (deltaGroup.getStatus() == ConfigurationItemStatus.DELETED) {
					// If its an objectView mainview-id entry having deleted status and an added entry
					// shares its CODE, do not create deleted step,as we are updating this entry while
					// preparing modified steps
					if (isObjectView == false || !ConfigurationSettingGroupDeltaStepProducer.hasAddedEntryWithSameCode(delta, deltaGroup)) {
						steps.add(prepareStepContext(ConfigurationItemStatus.DELETED, deltaGroup,
								String.format("%s: Deleting %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));

						// self referencing column data has to be cleared by a separate update step to conform with the referential integrity

						ConfigurationItem selfRefConfigurationItem = getSelfRefConfigurationItem(targetGroup, group, true);
						if (selfRefConfigurationItem != null) {
							updateSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRefConfigurationItem,
									String.format("%s: Updating %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));
						}

					}

				}
			}

			List<String> processingSequence = UtilityMethods.getSequence(relations);
			processingSequence.remove(groupName);

			for (String inSequenceTableName : processingSequence) {

				List<ConfigurationItem> toDelete = new ArrayList<>();

				for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
					ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();
					if (deltaGroupStatus == ConfigurationItemStatus.DELETED) {
						ConfigurationItemGroup targetGroup = configAnalysisModel.getTargetConfigFileContent(groupDelta.get(deltaEntry.getKey()).getFileName());

						List<ConfigurationItem> related = targetGroup.getRelatedByTableName(inSequenceTableName);
						if (related != null && !related.isEmpty()) {
							toDelete.addAll(related);
						}

					} else {
						List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
						isObjectView = StringUtils.startsWithIgnoreCase(inSequenceTableName, OBJECT_VIEW);
						if (related != null && !related.isEmpty()) {
							for (ConfigurationItem cItem : related) {
								ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
								if (eItem.getStatus() == ConfigurationItemStatus.DELETED) {
									// Deleted items in object view tables are never deleted from
									// here.
									if (isObjectView == false) {
										toDelete.add(cItem);
									}
								}
							}
						}
					}
				}

				for (Iterator<ConfigurationItem> iterator2 = toDelete.iterator(); iterator2.hasNext();) {
					ConfigurationItem itemToUpdate = iterator2.next();

					ConfigurationSetting relatedSetting = group.findRelatedByKey(inSequenceTableName);
					steps.add(prepareStepContext(ConfigurationItemStatus.DELETED, itemToUpdate,
							String.format("%s: Deleting %s  having key %s", inSequenceTableName, relatedSetting.getDisplayText(), itemToUpdate.getConfigurationItemKey()),
							relatedSetting));

					// self referencing column data has to be cleared by a separate update step to conform with the referential integrity

					ConfigurationItem selfRefConfigurationItem = getSelfRefConfigurationItem(itemToUpdate, relatedSetting, true);
					if (selfRefConfigurationItem != null) {
						updateSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRefConfigurationItem, String.format(
								"%s: Updating %s  having key %s", inSequenceTableName, relatedSetting.getDisplayText(), itemToUpdate.getConfigurationItemKey()),
								relatedSetting));
					}

				}
			}

			if (!updateSteps.isEmpty()) {
				steps.addAll(updateSteps);
			}

			if (steps != null && !steps.isEmpty()) {

				// dependents must execute before parents
				Collections.reverse(steps);
			}
			return steps;

		}

		return steps;
	}

	/**
	 * Handles those special steps where a configuration item having multiple entries which belongs to object view
	 * table will be converted in to a single Modified step While preparing the steps, the corresponding STARTDATE will be taken from DAYTIME data of ADDED
	 * item itself.It's just a produce and update scenario
	 */
	public List<ConfigurationSettingSQLDeltaExecutionStepContext> getModifiedStepsByMergingAddedNDeleted(Map<String, ConfigurationItemGroupExtended> delta,
			String groupName, ConfigurationSettingGroup group, List<Pair<String, String>> relations, ConfigurationAnalysisModel configAnalysisModel,
			Map<String, ConfigurationItemGroupExtended> groupDelta) {
		List<ConfigurationSettingSQLDeltaExecutionStepContext> steps = new ArrayList<>();

		if (delta != null && !delta.isEmpty()) {
			boolean isObjectView = StringUtils.startsWithIgnoreCase(groupName, OBJECT_VIEW);
			for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {

				ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
				if (deltaGroup.getStatus() == ConfigurationItemStatus.DELETED) {
					// If its an objectView mainview-id entry having deleted status,then
					// search towards added items having the same object-view table
					// CODE value, only means some entries are getting updated, in
					// corresponding table
					if (isObjectView == true) {
						String currentCode = (String) deltaGroup.getKeyValue(OBJECT_VIEW_CODE);
						boolean needToAdd = false;

						ConfigurationItemGroupExtended associatedAddedDeltaGroup = null;
						// A deleted entry with a blank CODE, or with no added entry sharing its
						// CODE, produces no step in this method.
						if (!StringUtils.isBlank(currentCode)) {
							for (Iterator<Map.Entry<String, ConfigurationItemGroupExtended>> iterator = delta.entrySet().iterator(); iterator.hasNext();) {
								Map.Entry<String, ConfigurationItemGroupExtended> checkEntry = iterator.next();
								if (checkEntry.getValue().getStatus() == ConfigurationItemStatus.ADDED
										&& StringUtils.equalsIgnoreCase((String) checkEntry.getValue().getActualKeys().get(OBJECT_VIEW_CODE), currentCode)) {

									needToAdd = true;
									associatedAddedDeltaGroup = checkEntry.getValue();
									break;
								}
							}
						}

						if (needToAdd == true) {

							// Since we are going to update this item we shall not add corresponding
							// entry with status=DELETED

							// STARTDATE should be taken from DAYTIME of
							// added entry itself. and
							// configurationItemStatus should be Updated

							ConfigurationItemGroupExtended converted = new ConfigurationItemGroupExtended();
							converted.setStatus(ConfigurationItemStatus.MODIFIED);
							// The update targets the existing row through the deleted entry's
							// actual keys. For example, a deleted entry with CODE "A1" and an
							// added entry with CODE "a1" become one update of the deleted row.
							converted.setKeys(deltaGroup.getActualKeys());
							converted.setParentKeys(deltaGroup.getParentKeys());
							// The new OBJECT_START_DATE is the DAYTIME key value of the matching
							// added entry. Only that one property is written.
							converted.addPropertyItem(OBJECT_VIEW_START_DATE, associatedAddedDeltaGroup.getKeyValue(OBJECT_VIEW_DAYTIME));
							steps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, converted,
									String.format("%s: Updating %s  having key %s", groupName, group.getDisplayText(), deltaEntry.getKey()), group));

						}
					}
				}

			}

			List<String> processingSequence = UtilityMethods.getSequence(relations);
			processingSequence.remove(groupName);

			for (String inSequenceTableName : processingSequence) {
				for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {

					List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
					isObjectView = StringUtils.startsWithIgnoreCase(inSequenceTableName, OBJECT_VIEW);
					// Only object view tables take part in merging. Related items of other tables
					// are ignored here.
					if (related != null && !related.isEmpty() && isObjectView == true) {
						for (ConfigurationItem cItem : related) {
							ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
							if (eItem.getStatus() == ConfigurationItemStatus.DELETED) {
								String currentCode = (String) eItem.getKeyValue(OBJECT_VIEW_CODE);
								boolean needToAdd = false;
								ConfigurationItemExtended associatedAddedItem = null;
								if (!StringUtils.isBlank(currentCode)) {
									// The added partner is searched only within the same related
									// list, matching CODE ignoring case. The first match wins.
									for (Iterator<ConfigurationItem> iterator2 = related.iterator(); iterator2.hasNext();) {
										ConfigurationItem dItem = iterator2.next();
										ConfigurationItemExtended deItem = (ConfigurationItemExtended) dItem;
										if (deItem.getStatus() == ConfigurationItemStatus.ADDED
												&& StringUtils.equalsIgnoreCase((String) dItem.getActualKeys().get(OBJECT_VIEW_CODE), currentCode)) {

											needToAdd = true;
											associatedAddedItem = deItem;
											break;
										}
									}
								}

								if (needToAdd == true) {

									ConfigurationItemExtended converted = new ConfigurationItemExtended();
									converted.setStatus(ConfigurationItemStatus.MODIFIED);
									converted.setKeys(eItem.getActualKeys());
									converted.addPropertyItem(OBJECT_VIEW_START_DATE, associatedAddedItem.getKeyValue(OBJECT_VIEW_DAYTIME));
									ConfigurationSetting relatedSetting = group.findRelatedByKey(inSequenceTableName);
									steps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, converted,
											String.format("%s: Updating %s  having key %s", inSequenceTableName, relatedSetting.getDisplayText(),
													converted.getConfigurationItemKey()),
											relatedSetting));

								}
							}
						}
					}

				}
			}
		}

		return steps;
	}

}
