/*
 * Compares the data models of the source and target databases by hash values. Four fork/join tasks
 * load table hashes and declared-type hashes from each database in parallel. Quick diff providers
 * then turn each pair of name-to-hash maps into DbObjectDiff entries. Load failures are carried
 * inside result objects instead of being thrown, and execute converts them into CompareException.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.ecconfig.datamodel.DbHashValueProvider;
import com.ec.upgrade.infrastructure.CommonForkAndJoinPool;
import com.ec.upgrade.infrastructure.Database;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.RecursiveTask;

public class DataModelCompareExecutor extends AbstractCompareExecutor<List<DbObjectDiff>> {

  /**
   * If any load failed, it returns a result holding only an exception and no partial diff. Table
   * failures are checked before declared-type failures, and on each level the source's exception
   * wins if both sides failed.
   */
  class HashCompareTask extends RecursiveTask<DbObjectCompareResult> {

    private static final long serialVersionUID = -2996097501880437439L;

    @Override
    protected DbObjectCompareResult compute() {
      DbObjectCompareResult result = new DbObjectCompareResult();
      RecursiveTask<HashCalculationResult> sourceTableTask = new TableHashValueLoaderTask(getSource());
      RecursiveTask<HashCalculationResult> targetTableTask = new TableHashValueLoaderTask(getTarget());

      RecursiveTask<HashCalculationResult> sourceUdtTask = new UdtHashValueLoaderTask(getSource());
      RecursiveTask<HashCalculationResult> targetUdtTask = new UdtHashValueLoaderTask(getTarget());

      // invokeAll runs all four tasks to completion, so each join below only collects a result
      // that is already computed.
      invokeAll(sourceTableTask, targetTableTask, sourceUdtTask, targetUdtTask);

      HashCalculationResult sResult = sourceTableTask.join();
      HashCalculationResult tResult = targetTableTask.join();

      HashCalculationResult ssResult = sourceUdtTask.join();
      HashCalculationResult stResult = targetUdtTask.join();

      if (sResult.hasFailed() || tResult.hasFailed()) {
        result.setException(sResult.hasFailed() ? sResult.getException() : tResult.getException());
        return result;
      }

      if (ssResult.hasFailed() || stResult.hasFailed()) {
        result.setException(ssResult.hasFailed() ? ssResult.getException() : stResult.getException());
        return result;
      }

      // Source hashes are passed first, so names found only in the source come out as added and
      // names found only in the target come out as deleted.
      result.getDifference().addAll(
          new TableDataModelQuickDiffProvider().execute(sResult.getHashValues(), tResult.getHashValues()));

      result.getDifference()
          .addAll(new DeclaredTypeQuickDiffProvider().execute(ssResult.getHashValues(), stResult.getHashValues()));

      return result;
    }

  }

  /**
   * Only SQLException is captured in the result. Any other exception from the fetch surfaces
   * through join and reaches the catch in execute.
   */
  class TableHashValueLoaderTask extends RecursiveTask<HashCalculationResult> {

    private static final long serialVersionUID = 3017088556892350435L;
    private Database db;

    public TableHashValueLoaderTask(Database db) {
      this.db = db;
    }

    @Override
    protected HashCalculationResult compute() {
      HashCalculationResult result = new HashCalculationResult();
      try {
        result.setHashValues(new DbHashValueProvider(db).fetchTableHashValues());
      } catch (SQLException e) {
        result.setException(e);
      }
      return result;
    }

  }

  /**
   * Same pattern as the table loader, but fetches hash values for declared types.
   */
  class UdtHashValueLoaderTask extends RecursiveTask<HashCalculationResult> {

    private static final long serialVersionUID = 7411225763398225494L;
    private Database db;

    public UdtHashValueLoaderTask(Database db) {
      this.db = db;
    }

    @Override
    protected HashCalculationResult compute() {
      HashCalculationResult result = new HashCalculationResult();
      try {
        result.setHashValues(new DbHashValueProvider(db).fetchDeclaredTypeHashValues());
      } catch (SQLException e) {
        result.setException(e);
      }
      return result;
    }

  }

  public DataModelCompareExecutor(Database source, Database target) {
    super(source, target);
  }

  @Override
  public List<DbObjectDiff> execute() throws CompareException {

    // This placeholder result is replaced by the pool's return value whenever invoke completes.
    DbObjectCompareResult result = new DbObjectCompareResult();

    try {
      HashCompareTask task = new HashCompareTask();
      result = CommonForkAndJoinPool.INSTANCE.invoke(task);
    } catch (Exception e) {
      throw new CompareException(
          "Error occurred while comparing tables and user defined types from source and target ", e);
    }

    // Failures recorded inside the result are rethrown with the same message as pool failures.
    if (result.getException() != null) {
      throw new CompareException(
          "Error occurred while comparing tables and user defined types from source and target ",
          result.getException());
    }

    return result.getDifference();

  }

}
