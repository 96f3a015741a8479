/*
 * Writes delta files for configuration setting groups that differ between the source and target
 * databases. generate first writes every bundle to ConfigurationSettings.yml. Then, for each group
 * that has a non-empty list of known differences, it loads that group's source and target data in
 * parallel on the common fork-join pool and diffs the two with the extensive provider. When the
 * diff is not empty, it writes the group's delta file plus every loaded item group under per-group
 * SOURCE_ and TARGET_ folders. The nested tasks read the source and target databases from the
 * enclosing generator, and any load failure is rethrown and wrapped as a
 * DeltaContentGenerationException.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.ConfigurationSettingDiff;
import com.ec.upgrade.ecconfig.ConfigurationDataExtendedSerializationProvider;
import com.ec.upgrade.ecconfig.ConfigurationDataSerializationProvider;
import com.ec.upgrade.ecconfig.ConfigurationSettingDataSerializationProvider;
import com.ec.upgrade.ecconfig.ConfigurationSettingGroupDataProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.infrastructure.CommonForkAndJoinPool;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.model.Schema;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.RecursiveTask;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Generates delta files for configuration setting groups that differ between source and target.
 */
public class ConfigurationGroupDeltaContentGenerator extends
    AbstractDeltaContentGenerator<ConfigurationGroupDeltaGenerationContext, DeltaGenerationProgressMonitor> {

  /**
   * Forks one loader task per database with the same schema, group and differences, and returns a
   * pair whose left side is the source result and whose right side is the target result.
   */
  class ConfigurationSettingGroupDataAggregatorTask extends
      RecursiveTask<Pair<ConfigurationSettingGroupDataResult, ConfigurationSettingGroupDataResult>> {

    private static final long serialVersionUID = 6862907166772268033L;
    private ConfigurationSettingGroup group;
    private String groupName;
    // differences are passed on to the data provider when loading data
    private List<ConfigurationSettingDiff> differences = null;

    private Schema schema = null;

    public ConfigurationSettingGroupDataAggregatorTask(Schema schema, ConfigurationSettingGroup group,
        String groupName, List<ConfigurationSettingDiff> differences) {
      this.schema = schema; 
      this.group = group;
      this.groupName = groupName;
      this.differences = differences;
    }

    @Override
    protected Pair<ConfigurationSettingGroupDataResult, ConfigurationSettingGroupDataResult> compute() {
      ConfigurationSettingGroupDataLoaderTask source =
          new ConfigurationSettingGroupDataLoaderTask(schema, getSource(), group, groupName, differences);
      ConfigurationSettingGroupDataLoaderTask target =
          new ConfigurationSettingGroupDataLoaderTask(schema, getTarget(), group, groupName, differences);
      // invokeAll runs both loads and waits for them, so the join calls that follow only fetch the
      // finished results.
      invokeAll(source, target);
      return Pair.of(source.join(), target.join());
    }


  }

  /**
   * Loads one group's configuration data from a single database. An SQLException is stored on the
   * result instead of being thrown, so the aggregator's pair is always built and the caller must
   * check hasFailed.
   */
  class ConfigurationSettingGroupDataLoaderTask
      extends RecursiveTask<ConfigurationSettingGroupDataResult> {

    private static final long serialVersionUID = 2806251635786688810L;
    private Schema schema;
    private Database db;
    private ConfigurationSettingGroup group;
    private String groupName;
    private List<ConfigurationSettingDiff> difference;

    public ConfigurationSettingGroupDataLoaderTask(Schema schema, Database db,
        ConfigurationSettingGroup group, String groupName, List<ConfigurationSettingDiff> difference) {
      this.schema = schema;
      this.db = db;
      this.group = group;
      this.groupName = groupName;
      this.difference = difference;
    }

    @Override
    protected ConfigurationSettingGroupDataResult compute() {
      ConfigurationSettingGroupDataProvider provider =
          new ConfigurationSettingGroupDataProvider(schema, db, group, groupName, difference);
      ConfigurationSettingGroupDataResult result = new ConfigurationSettingGroupDataResult();
      try {
        result.setData(provider.fetchConfigurationData());
      } catch (SQLException e) {
        result.setException(e);
        // On failure the data is set to an empty map, so the result never carries null data.
        result.setData(new HashMap<String, ConfigurationItemGroup>());
      }
      return result;
    }

  }

  /**
   * Turns the source and target item-group maps into a map of extended groups keyed by group name,
   * which is the per-group delta that deltaSerializer writes.
   */
  private ClassConfigurationExtensiveDiffProvider extensiveDifferenceProvider =
      new ClassConfigurationExtensiveDiffProvider();
  private ConfigurationDataExtendedSerializationProvider deltaSerializer =
      new ConfigurationDataExtendedSerializationProvider();
  /**
   * configurationDeltaContentSerializer writes each single item-group file, while
   * configurationsDataSerializationProvider writes the full bundle map to
   * ConfigurationSettings.yml.
   */
  private ConfigurationDataSerializationProvider configurationDeltaContentSerializer =
      new ConfigurationDataSerializationProvider();
  private ConfigurationSettingDataSerializationProvider configurationsDataSerializationProvider =
      new ConfigurationSettingDataSerializationProvider();

  public ConfigurationGroupDeltaContentGenerator(String deltaRootPath, Database source,
      Database target) {
    super(deltaRootPath, source, target);
  }

  @Override
  public DeltaContentStatus generate(ConfigurationGroupDeltaGenerationContext deltaGenerationContext,
      DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {

    // Each early NO return writes no files: a missing context, a schema without tables, or no
    // configurations.
    if (deltaGenerationContext == null) {
      return DeltaContentStatus.NO;
    }

    if (deltaGenerationContext.getSchema() == null || !deltaGenerationContext.getSchema().hasTables()) {
      return DeltaContentStatus.NO;
    }

    if (deltaGenerationContext.getConfigurations() == null
        || deltaGenerationContext.getConfigurations().isEmpty()) {
      return DeltaContentStatus.NO;
    }

    monitor.setTaskName("Partially loading and writing contents for configuration");

    try {

      monitor.setTaskName("Producing configuration settings delta file");
      // Every bundle is written here before any group data is loaded, whether or not it has
      // differences.
      writeToDisk(getDeltaRootPath(), "ConfigurationSettings.yml",
          configurationsDataSerializationProvider
              .serialize(deltaGenerationContext.getConfigurations()));

      for (Entry<String, ConfigurationSettingBundle> bndlEntry : deltaGenerationContext
          .getConfigurations().entrySet()) {
        for (Entry<String, ConfigurationSettingGroup> grpEntry : bndlEntry.getValue().getGroups()
            .entrySet()) {

          // The differences map is keyed by the same group name that keys each bundle's groups
          // map.
          if (deltaGenerationContext.getDifferences().containsKey(grpEntry.getKey())) {
            // only groups with known differences are loaded
            List<ConfigurationSettingDiff> groupdiffs =
                deltaGenerationContext.getDifferences().get(grpEntry.getKey());

            // Groups whose difference list is null or empty are skipped without touching either
            // database.
            if (groupdiffs != null && !groupdiffs.isEmpty()) {
              monitor.setTaskName(
                  String.format("Partial loading configuration data for the group %s", grpEntry.getKey()));
              // load source and target data of the group in parallel
              ConfigurationSettingGroupDataAggregatorTask task = new ConfigurationSettingGroupDataAggregatorTask(
                  deltaGenerationContext.getSchema(), grpEntry.getValue(), grpEntry.getKey(), groupdiffs);
              // invoke blocks until both the source and the target loads have finished.
              Pair<ConfigurationSettingGroupDataResult, ConfigurationSettingGroupDataResult> result =
                  CommonForkAndJoinPool.INSTANCE.invoke(task);

              // A source or target load failure aborts the whole run. The catch below wraps it.
              if (result.getLeft().hasFailed()) {
                throw result.getLeft().getException();
              }
              if (result.getRight().hasFailed()) {
                throw result.getRight().getException();
              }

              // Left is source and right is target, matching the execute(source, target) order, so
              // keys only in source are reported as added.
              Map<String, ConfigurationItemGroupExtended> delta =
                  extensiveDifferenceProvider.execute(result.getLeft().getData(), result.getRight().getData());
              // An empty delta skips the rest of the loop body, so no delta file and no SOURCE_ or
              // TARGET_ folders are created for that group.
              if (delta == null || delta.isEmpty()) {
                monitor
                    .setTaskName(String.format("No delta content for configuration group %s", grpEntry.getKey()));
                continue;
              }

              monitor.setTaskName(
                  String.format("Producing delta file for configuration group %s", grpEntry.getKey()));
              writeToDisk(getDeltaRootPath(), String.format("%s.yml", grpEntry.getKey()),
                  deltaSerializer.serialize(delta));

              // For example, a group named Pricing gets
              // <deltaRoot>/SourceConfigurationDefinitions/SOURCE_Pricing here and
              // <deltaRoot>/TargetConfigurationDefinitions/TARGET_Pricing below.
              String sourcefolder = Paths.get(getDeltaRootPath(), "SourceConfigurationDefinitions",
                  String.format("SOURCE_%s", grpEntry.getKey())).toString();

              String targetfolder = Paths.get(getDeltaRootPath(), "TargetConfigurationDefinitions",
                  String.format("TARGET_%s", grpEntry.getKey())).toString();

              File directory = new File(sourcefolder);
              // mkdirs also creates the missing SourceConfigurationDefinitions and
              // TargetConfigurationDefinitions parent folders.
              if (!directory.exists()) {
                directory.mkdirs();
              }

              directory = new File(targetfolder);
              if (!directory.exists()) {
                directory.mkdirs();
              }

              // write the source configuration items to file

              monitor.setTaskName(
                  String.format("Producing source configuration contents for group %s", grpEntry.getKey()));
              // The whole loaded source data is written, not only the item groups that changed.
              writeToDisk(sourcefolder, result.getLeft().getData(), monitor);

              // write the target configuration items to file

              monitor.setTaskName(
                  String.format("Producing target configuration contents for group %s", grpEntry.getKey()));
              writeToDisk(targetfolder, result.getRight().getData(), monitor);

            }
          }
        }
      }

      monitor.setTaskName("Finished producing configuration delta files and its supporting contents");
    } catch (Exception e) {
      // Every exception is wrapped with its message and cause kept, including the rethrown load
      // failures, IOExceptions and runtime exceptions.
      throw new DeltaContentGenerationException(e.getMessage(), e);
    }

    // YES is returned even when every group produced an empty delta, because
    // ConfigurationSettings.yml has always been written by this point.
    return DeltaContentStatus.YES;
  }

  /**
   * Writes each item group into its own file inside the folder, named from the group's getFileName
   * value plus .yml rather than from the map key.
   */
  private void writeToDisk(String folder, Map<String, ConfigurationItemGroup> data,
      DeltaGenerationProgressMonitor monitor) throws IOException {

    // Null or empty data writes nothing and leaves the folder empty.
    if (data == null || data.isEmpty()) {
      return;
    }

    for (Entry<String, ConfigurationItemGroup> itemGroup : data.entrySet()) {
      monitor.setTaskName(String.format("Writing configuration content at %s",
          Paths.get(folder, String.format("%s.yml", itemGroup.getValue().getFileName())).toString()));
      writeToDisk(folder, String.format("%s.yml", itemGroup.getValue().getFileName()),
          configurationDeltaContentSerializer.serialize(itemGroup.getValue()));
    }
  }
}
