/*
 * Compares one configuration setting group between the source and target databases using hash
 * values. execute submits a compare task to the common fork-join pool. That task loads the group's
 * hash values from both databases in parallel and, if both loads succeed, runs the quick diff
 * provider over the two hash maps to produce added, deleted and modified keys. Load failures
 * travel back as stored exceptions, and execute turns them into a CompareException. The
 * constructor rejects a missing schema, a blank group key or a missing group.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.ConfigurationSettingDiff;
import com.ec.upgrade.ecconfig.configuration.ConfigurationHashValueProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.infrastructure.CommonForkAndJoinPool;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.model.Schema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationSettingGroupCompareExecutor
    extends AbstractCompareExecutor<List<ConfigurationSettingDiff>> {

  /**
   * Carries either the list of differences or the exception that stopped the compare; differences
   * stays null when a load failed.
   */
  class ConfigurationCompareResult {
    private List<ConfigurationSettingDiff> differences;
    private Exception exception;

    public Exception getException() {
      return exception;
    }

    public void setException(Exception exception) {
      this.exception = exception;
    }

    public boolean hasFailed() {
      if (this.exception != null) {
        return true;
      }
      return false;
    }

    public List<ConfigurationSettingDiff> getDifferences() {
      return differences;
    }

    public void setDifferences(List<ConfigurationSettingDiff> differences) {
      this.differences = differences;
    }
  }

  /**
   * Reads the enclosing executor's schema, groupKey, group and relatedToInclude fields, so it is
   * only built through execute.
   */
  class ConfigurationCompareTask extends RecursiveTask<ConfigurationCompareResult> {

    private static final long serialVersionUID = -1670484153256021653L;

    @Override
    protected ConfigurationCompareResult compute() {
      ConfigurationCompareResult result = new ConfigurationCompareResult();

      RecursiveTask<HashCalculationResult> sourceConfigs = new ConfigurationHashValueLoaderTask(
          getSource(), schema, groupKey, group, relatedToInclude);

      RecursiveTask<HashCalculationResult> targetConfigs = new ConfigurationHashValueLoaderTask(
          getTarget(), schema, groupKey, group, relatedToInclude);

      // Both hash loads run in parallel, and the joins below only return the finished results.
      invokeAll(sourceConfigs, targetConfigs);

      HashCalculationResult sResult = sourceConfigs.join();
      HashCalculationResult tResult = targetConfigs.join();

      // A source or target failure is returned without diffing. execute() turns the stored
      // exception into a CompareException.
      if (sResult.hasFailed()) {
        // Source is checked first, so when both loads fail only the source exception is reported.
        result.setException(sResult.getException());
        return result;
      }
      if (tResult.hasFailed()) {
        result.setException(tResult.getException());
        return result;
      }

      // perform diff here
      result.setDifferences(new ConfigurationSettingQuickDiffProvider()
          .execute(sResult.getHashValues(), tResult.getHashValues()));

      return result;

    }
  }

  /**
   * Loads hash values for one group from a single database. An SQLException is stored on the
   * result along with an empty hash map instead of being thrown.
   */
  class ConfigurationHashValueLoaderTask extends RecursiveTask<HashCalculationResult> {

    private static final long serialVersionUID = -3326396220059936736L;
    private Database db;
    private Schema schema;
    private String groupKey;
    private ConfigurationSettingGroup group;
    private List<String> relatedToInclude;

    public ConfigurationHashValueLoaderTask(Database db, Schema schema, String groupKey,
        ConfigurationSettingGroup group, List<String> relatedToInclude) {
      this.db = db;
      this.schema = schema;
      this.groupKey = groupKey;
      this.group = group;
      this.relatedToInclude = relatedToInclude;
    }

    @Override
    protected HashCalculationResult compute() {
      HashCalculationResult result = new HashCalculationResult();
      try {
        ConfigurationHashValueProvider provider = new ConfigurationHashValueProvider(db);
        result.setHashValues(
            provider.fetchConfigurationHashValues(groupKey, group, schema, relatedToInclude));
      } catch (SQLException e) {
        result.setException(e);
        result.setHashValues(new HashMap<>());
      }
      return result;
    }

  }

  private Schema schema;
  private String groupKey;
  private ConfigurationSettingGroup group;
  private List<String> relatedToInclude;

  public ConfigurationSettingGroupCompareExecutor(Database source, Database target, Schema schema,
      String groupKey, ConfigurationSettingGroup group, List<String> relatedToInclude) {
    super(source, target);
    // schema, groupKey and group are required, and a blank key such as "  " is rejected by
    // StringUtils.isBlank.
    if (schema == null) {
      throw new IllegalArgumentException("Provide schema");
    }
    if (StringUtils.isBlank(groupKey)) {
      throw new IllegalArgumentException("Provide group key");
    }
    if (group == null) {
      throw new IllegalArgumentException("Provide group settings");
    }
    this.schema = schema;
    this.groupKey = groupKey;
    this.group = group;
    this.relatedToInclude = relatedToInclude;

    // relatedToInclude is optional, and null is replaced by an empty list so the loader tasks
    // always receive a list.
    if (this.relatedToInclude == null) {
      this.relatedToInclude = new ArrayList<String>();
    }

  }

  @Override
  public List<ConfigurationSettingDiff> execute() throws CompareException {
    ConfigurationCompareResult result = new ConfigurationCompareResult();

    String message =
        String.format("Error occurred while comparing configuration from source and target for group %s",
            groupKey);

    try {
      ConfigurationCompareTask task = new ConfigurationCompareTask();
      result = CommonForkAndJoinPool.INSTANCE.invoke(task);
    } catch (NullPointerException | RejectedExecutionException e) {
      // A NullPointerException or a RejectedExecutionException thrown while invoking on the pool
      // is wrapped with the same group-specific message as a load failure.
      throw new CompareException(message, e);
    }

    // A failure stored by either hash load becomes a CompareException whose cause is the original
    // exception.
    if (result.getException() != null) {
      throw new CompareException(message, result.getException());
    }

    return result.getDifferences();

  }

}
