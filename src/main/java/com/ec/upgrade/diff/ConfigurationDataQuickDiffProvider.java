/*
 * Runs the same added, modified and deleted comparison over two maps of configuration item groups
 * as the extensive provider, but collects callback results into a list instead of a map keyed by
 * group name. The list holds additions and modifications in source iteration order, followed by
 * deletions in target iteration order. Here modified receives only the source entry, so a subclass
 * cannot see the target group.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class ConfigurationDataQuickDiffProvider<T1> {

  public List<T1> execute(Map<String, ConfigurationItemGroup> source,
      Map<String, ConfigurationItemGroup> target) {
    List<T1> result = new ArrayList<>();
    if (source == null && target == null) {
      return result;
    }

    // deleted item groups
    if (source == null && (target != null && !target.isEmpty())) {
      // target has values but source does not
      for (Entry<String, ConfigurationItemGroup> confs : target.entrySet()) {
        T1 deleted = deleted(confs);
        if (deleted != null) {
          // Null callback results are skipped, so the list can be shorter than the number of
          // changed keys.
          result.add(deleted);
        }
      }
      return result;
    }

    // added item groups
    if (target == null && (source != null && !source.isEmpty())) {
      // source has values but target does not
      for (Entry<String, ConfigurationItemGroup> confs : source.entrySet()) {
        T1 added = added(confs);
        if (added != null) {
          result.add(added);
        }
      }
      return result;
    }

    for (Entry<String, ConfigurationItemGroup> confs : source.entrySet()) {
      ConfigurationItemGroup probed = target.get(confs.getKey());
      if (probed == null) {
        T1 added = added(confs);
        if (added != null) {
          result.add(added);
        }
      } else {
        // check for modification
        if (confs.getValue().hashCode() != probed.hashCode()) {
          T1 modified = modified(confs);
          if (modified != null) {
            result.add(modified);
          }
        }
      }
    }

    for (Entry<String, ConfigurationItemGroup> confs : target.entrySet()) {
      ConfigurationItemGroup probed = source.get(confs.getKey());
      if (probed == null) {
        T1 deleted = deleted(confs);
        if (deleted != null) {
          result.add(deleted);
        }
      }
    }

    return result;
  }

  protected abstract T1 added(Entry<String, ConfigurationItemGroup> entry);

  protected abstract T1 deleted(Entry<String, ConfigurationItemGroup> entry);

  protected abstract T1 modified(Entry<String, ConfigurationItemGroup> entry);

}
