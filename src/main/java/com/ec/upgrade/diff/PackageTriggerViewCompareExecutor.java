/*
 * Compares packages, triggers and views between the source and target databases by their hash
 * values. execute runs one HashCompareTask in the shared fork-join pool, and that task forks six
 * loaders: one per object kind and database. Each loader stores SQL failures in a
 * HashCalculationResult. The first failing pair, checked packages, then triggers, then views, ends
 * the comparison. Otherwise three quick diff providers turn each source/target hash map pair into
 * DbObjectDiff entries. execute turns both thrown and stored failures into CompareException.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.ecconfig.datamodel.DbHashValueProvider;
import com.ec.upgrade.infrastructure.CommonForkAndJoinPool;
import com.ec.upgrade.infrastructure.Database;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.RecursiveTask;

public class PackageTriggerViewCompareExecutor extends AbstractCompareExecutor<List<DbObjectDiff>> {
	/**
	 * The three loader classes differ only in which hash fetch they call; each builds its own
	 * DbHashValueProvider so parallel loads share none.
	 */
	class PackageHashLoaderTask extends RecursiveTask<HashCalculationResult> {
		private static final long serialVersionUID = -2638077336691057589L;
		private Database db;
	
		public PackageHashLoaderTask(Database db) {
			this.db = db;
		}

		@Override
		protected HashCalculationResult compute() {
			HashCalculationResult result = new HashCalculationResult();
			
			try {
				// setHashValues swaps a null map for an empty one, so a successful load never
				// leaves the map null.
				result.setHashValues(new DbHashValueProvider(db).fetchPackagesHashValues());
			} catch(SQLException e) {
				result.setException(e);	
			}
			
			return result;
		}	
	}
	
	class TriggerHashLoaderTask extends RecursiveTask<HashCalculationResult> {
		private static final long serialVersionUID = 6204765317959885348L;
		private Database db;
	
		public TriggerHashLoaderTask(Database db) {
			this.db = db;
		}

		@Override
		protected HashCalculationResult compute() {
			HashCalculationResult result = new HashCalculationResult();
			
			try {
				result.setHashValues(new DbHashValueProvider(db).fetchTriggersHashValues());
			} catch(SQLException e) {
				result.setException(e);	
			}
			
			return result;
		}	
	}
	
	class ViewHashLoaderTask extends RecursiveTask<HashCalculationResult> {
		private static final long serialVersionUID = 2344926627997533969L;
		private Database db;
	
		public ViewHashLoaderTask(Database db) {
			this.db = db;
		}

		@Override
		protected HashCalculationResult compute() {
			HashCalculationResult result = new HashCalculationResult();
			
			try {
				result.setHashValues(new DbHashValueProvider(db).fetchViewHashValues());
			} catch(SQLException e) {
				result.setException(e);	
			}
			
			return result;
		}	
	}
	
	
	/**
	 * Parent task that forks all six loaders and merges their outcomes into one
	 * DbObjectCompareResult.
	 */
	class HashCompareTask extends RecursiveTask<DbObjectCompareResult> {
		private static final long serialVersionUID = -4635551667269017227L;
	
		@Override
		protected DbObjectCompareResult compute() {
			DbObjectCompareResult result = new DbObjectCompareResult();
			
			RecursiveTask<HashCalculationResult> sourcePackages   = new PackageHashLoaderTask(getSource());
			RecursiveTask<HashCalculationResult> targetPackages   = new PackageHashLoaderTask(getTarget());
			RecursiveTask<HashCalculationResult> sourceTriggers   = new TriggerHashLoaderTask(getSource());
			RecursiveTask<HashCalculationResult> targetTriggers   = new TriggerHashLoaderTask(getTarget());
			RecursiveTask<HashCalculationResult> sourceViews      = new ViewHashLoaderTask(getSource());
			RecursiveTask<HashCalculationResult> targetViews      = new ViewHashLoaderTask(getTarget());
			
			// invokeAll returns only after all six loaders finish, so the joins below return
			// without waiting.
			invokeAll(sourcePackages, 
					  sourceTriggers, 
					  sourceViews, 
					  targetPackages,
					  targetTriggers, 
					  targetViews);
			
			HashCalculationResult spr = sourcePackages.join();
			HashCalculationResult tpr = targetPackages.join();
			HashCalculationResult str = sourceTriggers.join();
			HashCalculationResult ttr = targetTriggers.join();
			HashCalculationResult svr = sourceViews.join();
			HashCalculationResult tvr = targetViews.join();
			
			// The source failure is reported when both sides failed
			
			if(spr.hasFailed() || tpr.hasFailed()) {
				result.setException(spr.hasFailed() ? spr.getException() : tpr.getException());
				return result;
			}
			
			if(str.hasFailed() || ttr.hasFailed()) {
				result.setException(str.hasFailed() ? str.getException() : ttr.getException());
				return result;
			}
			
			if(svr.hasFailed() || tvr.hasFailed()) {
				result.setException(svr.hasFailed() ? svr.getException() : tvr.getException());
				return result;
			}
			
			// Reached only when all six loads succeeded; diffs are appended views first, then
			// packages, then triggers, which fixes the order of the returned list.
			result.getDifference().addAll(new ViewDataModelQuickDiffProvider().execute(svr.getHashValues(), tvr.getHashValues()));
			result.getDifference().addAll(new PackageDataModelQuickDiffProvider().execute(spr.getHashValues(), tpr.getHashValues()));
			result.getDifference().addAll(new TriggerDataModelQuickDiffProvider().execute(str.getHashValues(), ttr.getHashValues()));
			
			return result;
		}	
	}


	public PackageTriggerViewCompareExecutor(Database source, Database target) {
		super(source, target);
	}

	/**
	 * Exceptions thrown while running the task and failures stored in its result both become
	 * CompareException with the same message, keeping the original as cause.
	 */
	@Override
	public List<DbObjectDiff> execute() throws CompareException {
		DbObjectCompareResult result = new DbObjectCompareResult();
		
		try {
			HashCompareTask task = new HashCompareTask();
			result = CommonForkAndJoinPool.INSTANCE.invoke(task);
		} catch(Exception e) {
			throw new CompareException("Error occurred while comparing packages, triggers and views from source and target ", e);
		}
		
		if(result.getException() != null)
			throw new CompareException("Error occurred while comparing packages, triggers and views from source and target ", result.getException());
		
		return result.getDifference();
	}
}
