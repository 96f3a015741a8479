/*
 * Removes from both maps, in place, each key that exists in both and whose groups have equal hash
 * codes. Afterwards later diff steps see only one-sided or differing groups. Equality is judged by
 * hashCode alone.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ClassConfigurationDiffPreProcessor implements ConfigurationDataDiffPreProcessor {
    @Override
    public void process(Map<String, ConfigurationItemGroup> source, Map<String, ConfigurationItemGroup> target) {
        List<Object> keysToRemove = new ArrayList<Object>();

        // With a missing or empty side nothing can match, so both maps are left unchanged.
        if (source == null || target == null || source.isEmpty() || target.isEmpty()) {
            return;
        }

        // Keys are collected first and removed afterwards, because removing entries while
        // iterating source's entry set would break the iteration.
        for (Entry<String, ConfigurationItemGroup> item : source.entrySet()) {
            if (target.containsKey(item.getKey()) && (target.get(item.getKey()).hashCode() == item.getValue().hashCode())) {
                keysToRemove.add(item.getKey());
            }
        }

        if (!keysToRemove.isEmpty()) {
            for (Object keyToRemove : keysToRemove) {
                source.remove(keyToRemove);
                target.remove(keyToRemove);
            }
        }
    }
}
