/*
 * Compares two maps of configuration item groups keyed by name and gathers one result per changed
 * key, leaving what each result holds to subclasses through the added, deleted and modified
 * callbacks. execute first handles the cases where one or both maps are null, then walks the
 * source map to find added and modified groups, and then the target map to find deleted ones. A
 * key in source but not in target counts as added, and a key in target but not in source counts as
 * deleted.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public abstract class ConfigurationDataExtensiveDiffProvider<T> {

  public Map<String, T> execute(Map<String, ConfigurationItemGroup> source,
      Map<String, ConfigurationItemGroup> target) {
    Map<String, T> result = new HashMap<>();
    // Both maps null means there is nothing to compare, so the result is an empty map.
    if (source == null && target == null) {
      return result;
    }

    // deleted item groups
    if (source == null && (target != null && !target.isEmpty())) {
      // target has values but source does not
      for (Entry<String, ConfigurationItemGroup> confs : target.entrySet()) {
        T deleted = deleted(confs);
        if (deleted != null) {
          result.put(confs.getKey(), deleted);
        }
      }
      return result;
    }

    // added item groups
    if (target == null && (source != null && !source.isEmpty())) {
      // source has values but target does not
      for (Entry<String, ConfigurationItemGroup> confs : source.entrySet()) {
        T added = added(confs);
        if (added != null) {
          result.put(confs.getKey(), added);
        }
      }
      return result;
    }

    // Keys present in both maps are handled only in this pass, so the target pass below only has
    // to look for keys missing from source.
    for (Entry<String, ConfigurationItemGroup> confs : source.entrySet()) {
      ConfigurationItemGroup probed = target.get(confs.getKey());
      if (probed == null) {
        T added = added(confs);
        if (added != null) {
          result.put(confs.getKey(), added);
        }
      } else {
        // check for modification
        if (confs.getValue().hashCode() != probed.hashCode()) {
          T modified = modified(confs.getValue(), probed);
          // Whenever a callback returns null, that key is left out of the result.
          if (modified != null) {
            result.put(confs.getKey(), modified);
          }
        }
      }
    }

    // A key reaching this pass is absent from source, so its deleted entry cannot collide with an
    // added or modified entry put above.
    for (Entry<String, ConfigurationItemGroup> confs : target.entrySet()) {
      ConfigurationItemGroup probed = source.get(confs.getKey());
      if (probed == null) {
        T deleted = deleted(confs);
        if (deleted != null) {
          result.put(confs.getKey(), deleted);
        }
      }
    }

    return result;
  }

  protected abstract T added(Entry<String, ConfigurationItemGroup> entry);

  protected abstract T deleted(Entry<String, ConfigurationItemGroup> entry);

  protected abstract T modified(ConfigurationItemGroup sourceGroup,
      ConfigurationItemGroup targetGroup);

}
