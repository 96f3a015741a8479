/*
 * Removes user-selected entries from two parallel trees: the delta of configuration item groups
 * and the analysis result of violation groups, which are matched to each other by equal key maps.
 * Each exclude method first finds the delta group whose keys equal the selected group's and
 * removes the group, record or property there; excludeGroup and excludeRelated then remove the
 * matching entries from the analysis tree too. For added or deleted records, getChildren walks the
 * (parent, child) table relations and getRelatedChildrenList uses the schema's foreign keys to
 * collect descendant records, which are removed along with the record. No fields are kept; every
 * method changes the maps and lists passed in, in place.
 */
package com.ec.upgrade.decision;

import com.ec.upgrade.deploy.UtilityMethods;
import com.ec.upgrade.deploy.model.ConfigurationDataGroupViolationResult;
import com.ec.upgrade.deploy.model.ConfigurationDataViolationResult;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ConfigurationDecisionSupport {

	/**
	 * Removes the delta group matching the selection, then the matching analysis group. Groups
	 * count as the same when their key maps are equal. Only the first match is
	 * removed, and the analysis tree is left alone when no delta group matches.
	 */
	public void excludeGroup(SortedMap<String, ConfigurationDataGroupViolationResult> analysisResult,
			ConfigurationDataGroupViolationResult selection, Map<String, ConfigurationItemGroupExtended> delta,
			String property) {
		if (selection == null || delta == null || delta.isEmpty() || analysisResult == null
				|| analysisResult.isEmpty()) {
			return;
		}

		if (selection instanceof ConfigurationDataGroupViolationResult) {
			ConfigurationDataGroupViolationResult violationGroup = (ConfigurationDataGroupViolationResult) selection;

			Iterator<Map.Entry<String, ConfigurationItemGroupExtended>> groupIterator = delta.entrySet().iterator();
			while (groupIterator.hasNext()) {
				Map.Entry<String, ConfigurationItemGroupExtended> deltaGroupEntry = groupIterator.next();
				ConfigurationItemGroupExtended deltaGroup = deltaGroupEntry.getValue();

				if (violationGroup.getKeys().equals(deltaGroup.getKeys())) {
					// Removal goes through the entry iterator so the walk over the map stays
					// valid; with the usual fail-fast maps, removing through delta itself would
					// make the next call to next throw ConcurrentModificationException.
					groupIterator.remove();
					excludeGroupFromViolationTree(analysisResult, selection);
					break;
				}
			}
		}
	}

	/**
	 * Drops the first analysis group whose key map equals the selection's; later groups with
	 * equal keys stay.
	 */
	private void excludeGroupFromViolationTree(SortedMap<String, ConfigurationDataGroupViolationResult> analysisResult,
			ConfigurationDataGroupViolationResult selection) {
		Iterator<Map.Entry<String, ConfigurationDataGroupViolationResult>> iterator = analysisResult.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, ConfigurationDataGroupViolationResult> groupViolationResult = iterator.next();
			if (groupViolationResult.getValue().getKeys().equals(selection.getKeys())) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Removes one record of a related table from a group, both in the delta and in the analysis
	 * tree. The delta group is found by the selected group's keys, and the record by the
	 * selection's keys inside the list for relatedTableName. Unlike excludeGroup, this walk over
	 * delta does not stop at the first matching group. A matching group with no related map, or no
	 * list for the table, ends the method at once.
	 */
	public void excludeRelated(SortedMap<String, ConfigurationDataGroupViolationResult> analysisResult,
			ConfigurationDataViolationResult selection, ConfigurationDataGroupViolationResult selectionGroup,
			String relatedTableName, Map<String, ConfigurationItemGroupExtended> delta,
			List<Pair<String, String>> relations, Schema targetSchema) {

		if (analysisResult == null || selection == null || delta == null || delta.isEmpty() || selectionGroup == null
				|| relations == null || relations.isEmpty() || targetSchema == null || !targetSchema.hasTables()) {
			return;
		}

		if (selection instanceof ConfigurationDataViolationResult) {
			ConfigurationDataViolationResult violationElem = (ConfigurationDataViolationResult) selection;

			if (delta == null || delta.isEmpty() || selectionGroup == null || relations == null || relations.isEmpty()) {
				return;
			}

			Iterator<Map.Entry<String, ConfigurationItemGroupExtended>> groupIterator = delta.entrySet().iterator();
			while (groupIterator.hasNext()) {
				Map.Entry<String, ConfigurationItemGroupExtended> deltaGroupEntry = groupIterator.next();
				if (selectionGroup.getKeys().equals(deltaGroupEntry.getValue().getKeys())) {
					ConfigurationItemGroupExtended deltaGroup = deltaGroupEntry.getValue();

					SortedMap<String, List<ConfigurationItem>> deltaGroupRelated = deltaGroup.getRelated();
					if (deltaGroupRelated == null || deltaGroupRelated.isEmpty()) {
						return;
					}

					List<ConfigurationItem> deltaRelatedEntries = deltaGroupRelated.get(relatedTableName);

					if (deltaRelatedEntries == null || deltaRelatedEntries.isEmpty()) {
						return;
					}

					List<ConfigurationItemExtended> relatedChildren = null;
					List<ConfigurationDataViolationResult> toBeDeletedList = new ArrayList<>();
					// getChildren recurses without tracking visited tables, so a cyclic relation
					// such as (A,B),(B,A) would recurse until the stack overflows; detectCycles is
					// called on the relations before that walk.
					UtilityMethods.detectCycles(relations);
					// Descendant table names in depth-first order, computed once per matching
					// group and reused for every record matched below.
					List<String> children = getChildren(relatedTableName, relations);

					Iterator<ConfigurationItem> iterator = deltaRelatedEntries.iterator();
					while (iterator.hasNext()) {
						ConfigurationItemExtended eItem = (ConfigurationItemExtended) iterator.next();
						ConfigurationItemStatus status = eItem.getStatus();

						// Only ADDED or DELETED records reach the descendant cascade below. A
						// MODIFIED record drops only itself from the delta and the analysis tree,
						// and records with any other status stay in place.
						if (violationElem.getKeys().equals(eItem.getKeys())) {
							if (status != ConfigurationItemStatus.ADDED && status != ConfigurationItemStatus.DELETED) {
								if (status == ConfigurationItemStatus.MODIFIED) {
									iterator.remove();

									toBeDeletedList.add(violationElem);

									excludeRelatedFromViolationTree(analysisResult, selectionGroup, relatedTableName,
											toBeDeletedList);
								}

								continue;
							}

							// Collected before anything is removed, because the search starts from
							// eItem's keys and needs the child table lists intact.
							relatedChildren = getRelatedChildrenList(eItem, deltaGroup, children, targetSchema);

							removeRelatedChildren(relatedChildren, deltaGroupRelated);

							iterator.remove();

							// Rebuilt here, so the analysis tree loses the selection plus one
							// key-only entry for each collected child.
							toBeDeletedList = prepareObjectsForDeletion(violationElem, relatedChildren);

							excludeRelatedFromViolationTree(analysisResult, selectionGroup, relatedTableName,
									toBeDeletedList);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the list that excludeRelatedFromViolationTree matches on. Only keys are compared
	 * there, so each child entry carries its keys and nothing else. With two collected children
	 * the list holds three entries, with the selection first.
	 */
	private List<ConfigurationDataViolationResult> prepareObjectsForDeletion(
			ConfigurationDataViolationResult violationElem, List<ConfigurationItemExtended> relatedChildren) {
		List<ConfigurationDataViolationResult> result = new ArrayList<>();

		result.add(violationElem);

		for (ConfigurationItemExtended item : relatedChildren) {
			ConfigurationDataViolationResult violationResult = new ConfigurationDataViolationResult();
			violationResult.setKeys(item.getKeys());

			result.add(violationResult);
		}

		return result;
	}

	/**
	 * Within the matched group, every related table list is cleaned, not just one table, and every
	 * element with matching keys is removed, duplicates included.
	 */
	private void excludeRelatedFromViolationTree(SortedMap<String, ConfigurationDataGroupViolationResult> analysisResult,
			ConfigurationDataGroupViolationResult selectionGroup, String relatedTableName,
			List<ConfigurationDataViolationResult> toBeDeletedList) {
		for (Map.Entry<String, ConfigurationDataGroupViolationResult> analysisEntry : analysisResult.entrySet()) {
			ConfigurationDataGroupViolationResult analysisGroup = analysisEntry.getValue();
			// Only the first analysis group with the selected group's keys is cleaned, because of
			// the break below, and a matched group with no related entries ends the method.
			if (analysisGroup.getKeys().equals(selectionGroup.getKeys())) {
				SortedMap<String, List<ConfigurationDataViolationResult>> analysisRelatedMap = analysisGroup
						.getRelated();
				if (analysisRelatedMap == null || analysisRelatedMap.isEmpty()) {
					return;
				}

				for (Map.Entry<String, List<ConfigurationDataViolationResult>> analysisRelatedEntry : analysisRelatedMap
						.entrySet()) {
					List<ConfigurationDataViolationResult> analysisRelatedList = analysisRelatedEntry.getValue();

					for (ConfigurationDataViolationResult toBeDeleted : toBeDeletedList) {
						Iterator<ConfigurationDataViolationResult> iterator = analysisRelatedList.iterator();
						while (iterator.hasNext()) {
							ConfigurationDataViolationResult elem = (ConfigurationDataViolationResult) iterator.next();
							if (elem.getKeys().equals(toBeDeleted.getKeys())) {
								iterator.remove();
							}
						}
					}
				}

				break;
			}
		}
	}

	/**
	 * Removes one property from a related record, in the delta only; analysisResult is checked for
	 * emptiness but never changed. Property names match without regard to case, and only the first
	 * match is removed. A record left with no properties is removed from its table list, and the
	 * scan of that list stops. A matching group lacking a related map or the table's list ends the
	 * whole method, so later delta groups are not visited.
	 */
	public void excludeRelatedProp(SortedMap<String, ConfigurationDataGroupViolationResult> analysisResult,
			ConfigurationDataGroupViolationResult selectionGroup, ConfigurationDataViolationResult selectionClass,
			String relatedTableName, Map<String, ConfigurationItemGroupExtended> delta, String property) {

		if (analysisResult == null || analysisResult.isEmpty() || selectionGroup == null || delta == null
				|| delta.isEmpty()) {
			return;
		}

		for (Map.Entry<String, ConfigurationItemGroupExtended> deltaGroupEntry : delta.entrySet()) {
			ConfigurationItemGroupExtended deltaGroup = deltaGroupEntry.getValue();

			if (deltaGroup.getKeys().equals(selectionGroup.getKeys())) {
				SortedMap<String, List<ConfigurationItem>> deltaRelated = deltaGroup.getRelated();

				if (deltaRelated == null || deltaRelated.isEmpty()) {
					return;
				}

				List<ConfigurationItem> related = deltaRelated.get(relatedTableName);
				if (related == null) {
					return;
				}

				Iterator<ConfigurationItem> relatedIterator = related.iterator();
				while (relatedIterator.hasNext()) {
					ConfigurationItem item = relatedIterator.next();

					if (item.getKeys().equals(selectionClass.getKeys())) {
						SortedMap<String, Object> properties = item.getProperties();

						Iterator<Map.Entry<String, Object>> iterator = properties.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, Object> prop = iterator.next();
							if (prop.getKey().equalsIgnoreCase(property)) {
								iterator.remove();
								break;
							}
						}

						// Example: a record with properties {NAME, CODE} excluded for "code" keeps
						// {NAME}; a later exclusion of "name" empties it, and the record is
						// removed.
						if (item.getProperties().size() == 0) {
							relatedIterator.remove();

							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Strips every record whose keys match a child's from all related tables of the group,
	 * duplicates included.
	 */
	private void removeRelatedChildren(List<ConfigurationItemExtended> relatedChildren,
			SortedMap<String, List<ConfigurationItem>> deltaGroupRelated) {
		if (relatedChildren == null || relatedChildren.isEmpty()) {
			return;
		}

		Iterator<Map.Entry<String, List<ConfigurationItem>>> groupRelatedIterator = deltaGroupRelated.entrySet()
				.iterator();
		while (groupRelatedIterator.hasNext()) {
			Map.Entry<String, List<ConfigurationItem>> relatedEntries = groupRelatedIterator.next();
			List<ConfigurationItem> relatedList = relatedEntries.getValue();

			Iterator<ConfigurationItem> relatedIterator = relatedList.iterator();
			while (relatedIterator.hasNext()) {
				ConfigurationItem relatedItem = (ConfigurationItem) relatedIterator.next();

				// The break matters: after the item is removed, a second match from another child
				// would call remove again on the same element and throw IllegalStateException.
				for (ConfigurationItemExtended rChildren : relatedChildren) {
					if (relatedItem.getKeys().equals(rChildren.getKeys())) {
						relatedIterator.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * Collects all descendant table names by following (parent, child) pairs, comparing the left
	 * side without regard to case. The walk is depth-first and keeps duplicates: for
	 * (A,B),(B,C),(A,C), getChildren("A") gives [B, C, C], with C reached once through B and once
	 * directly.
	 */
	protected static List<String> getChildren(String tableName, List<Pair<String, String>> relations) {
		List<String> children = new ArrayList<>();

		for (Pair<String, String> pair : relations) {
			if (StringUtils.equalsIgnoreCase(pair.getLeft(), tableName)) {
				children.add(pair.getRight());

				// Recursion
				children.addAll(getChildren(pair.getRight(), relations));
			}
		}

		return children;
	}

	/**
	 * Gathers records in the child tables that descend from eItem, reading parent links from the
	 * schema's foreign keys. Child tables are visited in the order of children, so records of a
	 * parent table are collected before its own children are searched. For each foreign key that
	 * does not reference its own table, the keys searched for are eItem's own when the key points
	 * at eItem's table, and otherwise the keys of records already collected from the referenced
	 * table. A table listed twice in children yields its records twice.
	 */
	@SuppressWarnings({ "unchecked" })
	private List<ConfigurationItemExtended> getRelatedChildrenList(ConfigurationItemExtended eItem,
			ConfigurationItemGroupExtended currentDeltaGroup, List<String> children, Schema schema) {
		List<ConfigurationItemExtended> relatedChildren = new ArrayList<>();
		if (currentDeltaGroup == null || !currentDeltaGroup.hasRelated()) {
			return relatedChildren;
		}

		if (eItem == null || schema == null || !schema.hasTables()) {
			return relatedChildren;
		}

		// The "T" entry of the actual keys is compared against table names below; if the entry is
		// missing, toString throws NullPointerException here.
		String parentTableName = eItem.getActualKeys().get("T").toString();
		List<SortedMap<String, Object>> keysToSearch = new ArrayList<>();
		for (String child : children) {
			Table childTable = schema.findTableBy(child);
			if (childTable == null) {
				continue;
			}

			for (ForeignKeyConstraint fkCnst : childTable.getForeignKeyConstraints()) {
				if (fkCnst.isSelfReferencing()) {
					continue;
				}

				String parent = fkCnst.getPrimaryTable();
				// Skips foreign keys whose referenced table is neither a descendant nor eItem's
				// table; contains compares case-sensitively, while the other comparison ignores
				// case.
				if (!children.contains(parent) && !StringUtils.equalsIgnoreCase(parentTableName, parent)) {
					continue;
				}

                // The list is reused across foreign keys, so it is emptied before each one fills
                // it.
                keysToSearch.clear();

				if (!StringUtils.equalsIgnoreCase(parentTableName, parent)) {
					for (ConfigurationItemExtended item : relatedChildren) {
						if (StringUtils.equalsIgnoreCase(item.getActualKeys().get("T").toString(), parent)) {
							keysToSearch.add(item.getKeys());
						}
					}
				} else {
					keysToSearch.add(eItem.getKeys());
				}

				List<ConfigurationItem> childTableRecords = currentDeltaGroup.getRelated().get(child);
				if ((childTableRecords != null) && (!keysToSearch.isEmpty())) {
					List<ConfigurationItem> foundRecords = findByConfigurationItemParentKey(parent, keysToSearch,
							childTableRecords);

					for (ConfigurationItem f : foundRecords) {
						relatedChildren.add((ConfigurationItemExtended) f);
					}
				}
			}
		}

		return relatedChildren;
	}

	/**
	 * Concatenates the matches for each parent key in turn: a record matching two keys appears
	 * twice, and a null key list gives an empty result.
	 */
	protected List<ConfigurationItem> findByConfigurationItemParentKey(String parentTableName,
			List<SortedMap<String, Object>> uniqueKeys, List<ConfigurationItem> toSearch) {
		List<ConfigurationItem> result = new ArrayList<>();

		if (null != uniqueKeys) {
			for (SortedMap<String, Object> u : uniqueKeys) {
				result.addAll(findByConfigurationItemParentKey(parentTableName, u, toSearch));
			}
		}

		return result;
	}

	protected List<ConfigurationItem> findByConfigurationItemParentKey(String parentTableName,
			SortedMap<String, Object> uniqueKey, List<ConfigurationItem> toSearch) {
		List<ConfigurationItem> r = new ArrayList<>();
		if ((toSearch == null) || toSearch.isEmpty()) {
			return r;
		}

		if ((uniqueKey == null) || uniqueKey.isEmpty()) {
			return r;
		}

		for (ConfigurationItem item : toSearch) {
			if (isChildren(parentTableName, uniqueKey, item)) {
				r.add(item);
			}
		}

		return r;
	}

	/**
	 * Builds the key map the item would have if it pointed at this parent: "T" is copied from the
	 * parent key, and every other entry comes from item.getParentKeyValue for the parent table.
	 * The item counts as a child when that map equals the parent's key map. Example: parent keys
	 * {T=X, ID=7} match when getParentKeyValue(parentTableName, "ID") returns a value equal to 7,
	 * so an Integer 7 and a Long 7 do not match. A parent key map without a "T" entry never
	 * matches, because the built map then has an extra entry.
	 */
	private boolean isChildren(String parentTableName, SortedMap<String, Object> uniqueKey, ConfigurationItem item) {
		SortedMap<String, Object> childKeys = new TreeMap<>();

		childKeys.put("T", uniqueKey.get("T"));

		for (Map.Entry<String, Object> parentKeys : uniqueKey.entrySet()) {
			if (!StringUtils.equalsIgnoreCase((String) parentKeys.getKey(), "T")) {
				childKeys.put(parentKeys.getKey(), item.getParentKeyValue(parentTableName, parentKeys.getKey()));
			}
		}

		if (childKeys.equals(uniqueKey)) {
			return true;
		}

		return false;
	}

}
