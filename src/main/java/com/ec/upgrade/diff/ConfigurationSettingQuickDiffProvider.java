/*
 * Turns each key reported by the quick diff into a ConfigurationSettingDiff that carries that key
 * and an ADDED, DELETED or MODIFIED status, one callback per status.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.ConfigurationSettingDiff;
import com.ec.upgrade.diff.model.ConfigurationSettingDiffStatus;

public class ConfigurationSettingQuickDiffProvider
    extends DataModelQuickDiffProvider<ConfigurationSettingDiff> {

  @Override
  protected ConfigurationSettingDiff added(String added) {
    return prepareDiffResultInstance(added, ConfigurationSettingDiffStatus.ADDED);
  }

  @Override
  protected ConfigurationSettingDiff deleted(String deleted) {
    return prepareDiffResultInstance(deleted, ConfigurationSettingDiffStatus.DELETED);
  }

  @Override
  protected ConfigurationSettingDiff modified(String modified) {
    return prepareDiffResultInstance(modified, ConfigurationSettingDiffStatus.MODIFIED);
  }

  /**
   * Builds a new diff object on each call, with the key set to the given string unchanged and the
   * status set to the one the calling callback passed.
   */
  private ConfigurationSettingDiff prepareDiffResultInstance(String entry,
      ConfigurationSettingDiffStatus status) {
    ConfigurationSettingDiff diff = new ConfigurationSettingDiff();
    diff.setKey(entry);
    diff.setStatus(status);
    return diff;
  }

}
