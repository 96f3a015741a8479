/*
 * Builds a filtered copy of configuration bundles that keeps only the selected groups. process
 * deep-copies the bundles by serializing and deserializing them, so that trimming related entries
 * does not change the caller's map. For each bundle it keeps the selected groups and cuts each
 * group's related entries down to selected names that ConfigurationSettingRelationProvider does
 * not place in its group sequence. Bundles left with no groups are dropped. processGroupsToInclude
 * runs process first and then keeps only groups named in toInclude, dropping bundles that end up
 * empty.
 */
package com.ec.upgrade.ecconfig.configuration;

import com.ec.upgrade.ecconfig.ConfigurationSettingDataSerializationProvider;
import com.ec.upgrade.ecconfig.ConfigurationSettingRelationProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingRelated;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Provides part of configuration which contains elements to be deployed
 */
public class SelectedConfigurationElementsProvider {

    /**
     * Provides part of schema which contains elements to be deployed
     * 
     * @param selected
     *            list of groups to be deployed
     * @param bndls
     *            SortedMap<String, ConfigurationSettingBundle> schema
     * @return part of schema which contains only element to be deployed
     */
    public SortedMap<String, ConfigurationSettingBundle> process(
            List<String> selected,
            SortedMap<String, ConfigurationSettingBundle> bndls) {

        // A null or empty selection or bundle map returns this empty map, with no copy made.
        SortedMap<String, ConfigurationSettingBundle> result = new TreeMap<String, ConfigurationSettingBundle>();

        if (selected == null || selected.isEmpty() || bndls == null
                || bndls.isEmpty()) {
            return result;
        }

        // Duplicate source configuration elements because upcoming
        // manipulations will impact source data
        ConfigurationSettingDataSerializationProvider provider = new ConfigurationSettingDataSerializationProvider();
        String content = provider.serialize(bndls);
        // All later changes, including related-entry removal in processRelated, act on this
        // deserialized copy.
        SortedMap<String, ConfigurationSettingBundle> bndlsCopy = provider
                .deserialize(content);

        ConfigurationSettingRelationProvider relationProvider = new ConfigurationSettingRelationProvider(
                bndlsCopy);

        // Names in this list are excluded from the related names kept in processRelated.
        List<String> groupsSelected = relationProvider
                .getGroupSequenceInSelection(selected);

        for (Entry<String, ConfigurationSettingBundle> bundleEntry : bndlsCopy
                .entrySet()) {

            SortedMap<String, ConfigurationSettingGroup> grpResult = processGroups(
                    selected, bundleEntry, groupsSelected);

            if (!grpResult.isEmpty()) {

                // The new bundle carries only the display text and the filtered groups set here.
                ConfigurationSettingBundle toAdd = new ConfigurationSettingBundle();

                toAdd.setDisplayText(bundleEntry.getValue().getDisplayText());
                toAdd.setGroups(grpResult);

                result.put(bundleEntry.getKey(), toAdd);

            }

        }

        return result;
    }

    /**
     * Provides part of schema which contains elements to be deployed
     * 
     * @param selected
     *            list of groups to be deployed
     * @param bndls
     *            SortedMap<String, ConfigurationSettingBundle> schema
     * @param toInclude List of groups which can be included.
     * @return part of schema which contains only element to be deployed
     */
    public SortedMap<String, ConfigurationSettingBundle> processGroupsToInclude(
            List<String> selected,
            SortedMap<String, ConfigurationSettingBundle> bndls,
            List<String> toInclude) {

        SortedMap<String, ConfigurationSettingBundle> result = process(selected, bndls);

        // A null toInclude returns the process result unfiltered, while an empty list removes
        // every group and so every bundle.
        if (toInclude == null)
            return result;

        Iterator<Entry<String, ConfigurationSettingBundle>> iterator = result
                .entrySet().iterator();

        while (iterator.hasNext()) {

            Entry<String, ConfigurationSettingBundle> bundle = iterator.next();

            SortedMap<String, ConfigurationSettingGroup> groups = bundle
                    .getValue().getGroups();

            Iterator<Entry<String, ConfigurationSettingGroup>> grpIterator = groups
                    .entrySet().iterator();

            while (grpIterator.hasNext()) {
                Entry<String, ConfigurationSettingGroup> entry = grpIterator
                        .next();

                if (!toInclude.contains(entry.getKey())) {
                    grpIterator.remove();
                }
            }

            // A bundle whose groups were all removed is dropped from the result.
            if (bundle.getValue().getGroups() == null
                    || bundle.getValue().getGroups().isEmpty())
                iterator.remove();
        }

        return result;
    }

    private SortedMap<String, ConfigurationSettingGroup> processGroups(
            List<String> selected,
            Entry<String, ConfigurationSettingBundle> bundleEntry,
            List<String> groupsSelected) {

        SortedMap<String, ConfigurationSettingGroup> result = new TreeMap<String, ConfigurationSettingGroup>();

        SortedMap<String, ConfigurationSettingGroup> groups = bundleEntry
                .getValue().getGroups();

        if (groups == null || groups.isEmpty()) {
            return result;
        }

        // Groups are looked up in selection order but stored in a TreeMap, so the output is sorted
        // by name. A name listed twice just stores the same group again.
        for (String elem : selected) {

            if (groups.containsKey(elem)) {

                ConfigurationSettingGroup group = groups.get(elem);

                processRelated(selected, group, groupsSelected);

                result.put(elem, group);

            }

        }

        return result;
    }

    private void processRelated(List<String> selected,
            ConfigurationSettingGroup group, List<String> groupsSelected) {


        SortedMap<String, ConfigurationSettingRelated> related = group
                .getRelated();

        if (related != null && !related.isEmpty()) {

            // Related entries are kept only if their name is selected but not in groupsSelected.
            // For example, with selected [G1, R1, G2] and groupsSelected [G1, G2], only R1 remains
            // eligible, so a related R3 is removed. removeAll drops every occurrence of each name.
            List<String> relatedSelected = new ArrayList<String>(selected);

            relatedSelected.removeAll(groupsSelected);

            Iterator<Entry<String, ConfigurationSettingRelated>> iterator = related
                    .entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<String, ConfigurationSettingRelated> item = iterator
                        .next();
                if (!relatedSelected.contains(item.getKey())) {
                    iterator.remove();
                }
            }

        }

    }

}
