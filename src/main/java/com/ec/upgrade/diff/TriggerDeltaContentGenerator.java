/*
 * Writes the delta content for changed triggers: a YAML data model of all diffs, plus one .sql
 * file per trigger definition read from each database. generate converts the diffs to DTOs, then
 * runs an aggregator fork-join task that starts two loader tasks, one on the source and one on the
 * target, and waits for both. Load failures come back inside SqlCodeResult and are rethrown before
 * any file is written. Writing follows a fixed order, YAML file then source definitions then
 * target definitions, with the monitor's task name updated at each step.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.infrastructure.CommonForkAndJoinPool;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.DatabaseSchemaProvider;
import com.ec.upgrade.schema.DbObjectsDataModelSerializationProvider;
import com.ec.upgrade.schema.dto.DbObjectDTO;
import com.ec.upgrade.schema.model.SqlCode;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RecursiveTask;

import org.apache.commons.lang3.tuple.Pair;

public class TriggerDeltaContentGenerator
		extends AbstractDeltaContentGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {

	// Loads the trigger definitions from source and target databases in parallel.
	class TriggersAggregatorTask extends RecursiveTask<Pair<SqlCodeResult, SqlCodeResult>> {

		private static final long serialVersionUID = 8200229751992336179L;

		private List<String> triggers;

		public TriggersAggregatorTask(List<String> triggers) {
			this.triggers = triggers;
		}

		@Override
		protected Pair<SqlCodeResult, SqlCodeResult> compute() {
			// getSource and getTarget belong to the enclosing generator and are reachable because
			// this task is an inner class; both loaders get the same list of names.
			RecursiveTask<SqlCodeResult> source = new TriggersLoaderTask(getSource(), triggers);
			RecursiveTask<SqlCodeResult> target = new TriggersLoaderTask(getTarget(), triggers);

			// invokeAll forks both loaders and waits until both have finished, so the joins below
			// return results that are already complete; the source result is always left in the
			// pair and the target right.
			invokeAll(source, target);

			return Pair.of(source.join(), target.join());
		}
	}

	/**
	 * Reads the definitions of the named triggers from one database into a SqlCodeResult.
	 */
	class TriggersLoaderTask extends RecursiveTask<SqlCodeResult> {

		private static final long serialVersionUID = 8055805212615909825L;
		private Database db;
		private List<String> triggers;

		public TriggersLoaderTask(Database db, List<String> triggers) {
			this.db = db;
			this.triggers = triggers;
		}

		/**
		 * A SQLException is stored in the result instead of thrown, because compute cannot declare
		 * checked exceptions; generate inspects and rethrows it.
		 */
		@Override
		protected SqlCodeResult compute() {
			SqlCodeResult result = new SqlCodeResult();
			try {
				DatabaseSchemaProvider p = new DatabaseSchemaProvider(db);
				result.setHead(p.buildTrigger(triggers));
			} catch (SQLException e) {
				result.setException(e);
			}

			return result;
		}

	}

	/**
	 * Turns the name-to-DTO map into the YAML text of the triggers delta file.
	 */
	private DbObjectsDataModelSerializationProvider dbObjectDeltaSerializer = new DbObjectsDataModelSerializationProvider();

	public TriggerDeltaContentGenerator(String deltaRootPath, Database source, Database target) {
		super(deltaRootPath, source, target);
	}

	@Override
	public DeltaContentStatus generate(List<DbObjectDiff> deltaGenerationContext,
			DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {

		// Null or empty input writes nothing and reports NO.
		if (deltaGenerationContext == null || deltaGenerationContext.isEmpty()) {
			return DeltaContentStatus.NO;
		}

		// The map keeps only the last DTO per name, while the name list keeps every occurrence:
		// diffs named A, B, A give 2 map entries and 3 list names.
		Map<String, DbObjectDTO> map = new HashMap<>();
		List<String> views = new ArrayList<>();

		for (DbObjectDiff dbObjectDiff : deltaGenerationContext) {
			map.put(dbObjectDiff.getName(), DbObjectDiffToDTOConverter.convertToDTO(dbObjectDiff));
			views.add(dbObjectDiff.getName());
		}

		monitor.setTaskName("Partially loading and writing contents for added, modified and deleted triggers");

		try {
			TriggersAggregatorTask task = new TriggersAggregatorTask(views);

			// invoke blocks the caller until both databases have been read.
			Pair<SqlCodeResult, SqlCodeResult> result = CommonForkAndJoinPool.INSTANCE.invoke(task);

			// The source is checked first, so when both loads fail only the source exception
			// surfaces.
			if (result.getLeft().getException() != null) {
				throw result.getLeft().getException();
			}

			if (result.getRight().getException() != null) {
				throw result.getRight().getException();
			}

			monitor.setTaskName("Producing triggers delta file content");
			writeToDisk(getDeltaRootPath(), "TriggersDataModelDelta.yml", dbObjectDeltaSerializer.serialize(map));

			monitor.setTaskName("Producing source trigger contents");
			writeToDisk(result.getLeft(),
					Paths.get(getDeltaRootPath(), "SourceTriggerDefinitions").toString(), monitor);

			monitor.setTaskName("Producing target trigger contents");
			writeToDisk(result.getRight(),
					Paths.get(getDeltaRootPath(), "TargetTriggerDefinitions").toString(), monitor);

			monitor.setTaskName("Finished producing triggers delta file and its supporting contents");
		} catch (Exception e) {
			throw new DeltaContentGenerationException(e.getMessage(), e);
		}

		return DeltaContentStatus.YES;
	}

	/**
	 * Writes each loaded definition as <name>.sql under absolutePath; a trigger named ORDERS_TRG
	 * from the source lands in SourceTriggerDefinitions/ORDERS_TRG.sql below the delta root. A
	 * null result or a null or empty list writes nothing.
	 */
	private void writeToDisk(SqlCodeResult r, String absolutePath, DeltaGenerationProgressMonitor monitor)
			throws IOException {
		if (r != null) {
			List<SqlCode> codes = r.getHead();

			if (codes != null && !codes.isEmpty()) {
				for (SqlCode sqlCode : codes) {
					String fileName = String.format("%s.sql", sqlCode.getName());

					monitor.setTaskName(
							String.format("Writing trigger content at %s", Paths.get(absolutePath, fileName).toString()));
					// Delegates to the three-string overload with directory, file name and the
					// definition text.
					writeToDisk(absolutePath, fileName, sqlCode.getCode().toString());
				}
			}
		}
	}
}
