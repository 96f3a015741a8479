/*
 * Template for diffing two name-to-hash maps, where subclasses decide what object represents each
 * change through the three hooks. Names only in the source are reported as added, names only in
 * the target as deleted, and names in both with different hashes as modified. Whenever a hook
 * returns null, that name is left out.
 */
package com.ec.upgrade.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Use Case : To find and return a compare result of Hash values of database objects between source database and target databases.
 *
 */
public abstract class DataModelQuickDiffProvider<T1> {

  public List<T1> execute(Map<String, Long> source, Map<String, Long> target) {

    List<T1> result = new ArrayList<>();

    // If either map is null the result is empty, so the null checks in the branches below are
    // always false.
    if (source == null || target == null) {
      return result;
    }

    // An empty source marks every target name as deleted, and an empty target marks every source
    // name as added.
    if ((source == null || source.isEmpty()) && target != null && !target.isEmpty()) {
      for (java.util.Map.Entry<String, Long> targetEntry : target.entrySet()) {
        T1 deleted = deleted(targetEntry.getKey());
        if (deleted != null) {
          result.add(deleted);
        }
      }
      return result;
    }

    if ((target == null || target.isEmpty()) && source != null && !source.isEmpty()) {
      for (java.util.Map.Entry<String, Long> sourceEntry : source.entrySet()) {
        T1 added = added(sourceEntry.getKey());
        if (added != null) {
          result.add(added);
        }
      }
      return result;
    }

    for (java.util.Map.Entry<String, Long> sourceEntry : source.entrySet()) {
      if (target.containsKey(sourceEntry.getKey())) {
        // Hashes are unboxed before comparison, so a null value for a shared name throws
        // NullPointerException. For example, source {T:5} and target {T:7, U:1} give modified(T)
        // and then deleted(U).
        if (target.get(sourceEntry.getKey()).longValue() != sourceEntry.getValue().longValue()) {
          T1 modified = modified(sourceEntry.getKey());
          if (modified != null) {
            result.add(modified);
          }
        }
      } else {
        T1 added = added(sourceEntry.getKey());
        if (added != null) {
          result.add(added);
        }
      }
    }

    for (java.util.Map.Entry<String, Long> targetEntry : target.entrySet()) {
      if (source.containsKey(targetEntry.getKey()) == false) {
        T1 deleted = deleted(targetEntry.getKey());
        if (deleted != null) {
          result.add(deleted);
        }
      }
    }

    return result;
  }

  /**
   * Each hook receives the object name and may return null to leave that name out of the result.
   */
  protected abstract T1 added(String name);
  protected abstract T1 deleted(String name);
  protected abstract T1 modified(String name);

}
