/*
 * Holds the inputs that one configuration delta generation run reads: the configuration bundles,
 * the per-group lists of differences, and the schema. The generator returns NO without writing
 * anything when the schema is missing or has no tables, or when configurations is null or empty.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.ConfigurationSettingDiff;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.schema.model.Schema;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class ConfigurationGroupDeltaGenerationContext {

  /**
   * Configuration bundles, kept sorted by name.
   */

  private SortedMap<String, ConfigurationSettingBundle> configurations = null;

  /**
   * This map contains the difference of configuration groups between source and target.
   */
  private Map<String, List<ConfigurationSettingDiff>> differences = null;

  /**
   * Must have tables for generation to go ahead.
   */
  private Schema schema = null;

  public SortedMap<String, ConfigurationSettingBundle> getConfigurations() {
    return configurations;
  }

  public void setConfigurations(SortedMap<String, ConfigurationSettingBundle> configurations) {
    this.configurations = configurations;
  }

  public Map<String, List<ConfigurationSettingDiff>> getDifferences() {
    return differences;
  }

  public void setDifferences(Map<String, List<ConfigurationSettingDiff>> differences) {
    this.differences = differences;
  }

  public Schema getSchema() {
    return schema;
  }

  public void setSchema(Schema schema) {
    this.schema = schema;
  }

}
