/*
 * Builds the view part of a delta script set from a batch of view differences, the same way as for
 * triggers. generate names each view, loads view code from source and target in parallel on the
 * shared fork/join pool, and fails as a whole if either load reports a SQLException. It writes
 * source/views.sql under the delta root in order: a header with session settings, blank-line
 * support and an IN_PROGRESS milestone; then one include per added or modified view; then drops
 * for deleted views; then a completing footer. Each added or modified view's source code is
 * formatted by MilestoneUtils and written to its own source/views/<name>.sql.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.DbObjectStepProducerContext;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.sql.MilestoneUtils;
import com.ec.upgrade.diff.DbObjectDiffToDTOConverter;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.diff.DeltaContentStatus;
import com.ec.upgrade.diff.DeltaGenerationProgressMonitor;
import com.ec.upgrade.diff.SqlCodeResult;
import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.infrastructure.CommonForkAndJoinPool;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.DatabaseSchemaProvider;
import com.ec.upgrade.schema.dto.DbObjectDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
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

public class ViewSQLContentGenerator
		extends
		AbstractDeltaContentSQLGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {

	/**
	 * Ad-hoc class to add view loading capabilities to fork & join pool. In
	 * this way we are able to load both source and target sql contents in
	 * parallel.
	 *
	 */
	class ViewsAggregatorTask
			extends RecursiveTask<Pair<SqlCodeResult, SqlCodeResult>> {

		private static final long serialVersionUID = 3705195924074347912L;

		/**
		 * Read-only list shared by both loader tasks.
		 */
		private List<String> views;

		public ViewsAggregatorTask(List<String> views) {
			this.views = views;
		}

		@Override
		protected Pair<SqlCodeResult, SqlCodeResult> compute() {

			// Source and target loads use the enclosing generator's databases; invokeAll runs both
			// before either join is read.
			RecursiveTask<SqlCodeResult> source = new ViewsLoaderTask(
					getSource(), views);
			RecursiveTask<SqlCodeResult> target = new ViewsLoaderTask(
					getTarget(), views);
			invokeAll(source, target);

			return Pair.of(source.join(), target.join());
		}
	}

	/**
	 * Ad-Hoc class to load views. Then these results are merged into {@link Pair}
	 * in {@link ViewsAggregatorTask}.
	 *
	 */
	class ViewsLoaderTask extends RecursiveTask<SqlCodeResult> {

		private static final long serialVersionUID = -4746370425967659898L;
		private Database db;
		private List<String> views;

		public ViewsLoaderTask(Database db, List<String> views) {
			this.db = db;
			this.views = views;
		}

		@Override
		protected SqlCodeResult compute() {
			// A SQLException from building the views is kept on the result instead of being
			// thrown, so the other load still completes.
			SqlCodeResult result = new SqlCodeResult();
			try {
				DatabaseSchemaProvider provider = new DatabaseSchemaProvider(
						db);
				result.setHead(provider.buildView(views));
			} catch (SQLException e) {
				result.setException(e);
			}

			return result;
		}
	}

	public ViewSQLContentGenerator(String deltaRootPath, Database source,
			Database target) {
		super(deltaRootPath, source, target);
	}

	@Override
	public DeltaContentStatus generate(List<DbObjectDiff> deltaGenerationContext,
			DeltaGenerationProgressMonitor monitor)
			throws DeltaContentGenerationException {
		// With no diffs nothing is written and NO is returned.
		if (deltaGenerationContext != null && !deltaGenerationContext.isEmpty()) {

			// Keyed by view name: a duplicate name keeps its last diff in the map but appears
			// twice in the list sent to the loaders.
			Map<String, DbObjectDTO> map = new HashMap<>();
			List<String> views = new ArrayList<>();
			for (DbObjectDiff dbObjectDiff : deltaGenerationContext) {
				map.put(dbObjectDiff.getName(),
						DbObjectDiffToDTOConverter.convertToDTO(dbObjectDiff));
				views.add(dbObjectDiff.getName());
			}

			monitor.setTaskName(
					"Partially loading and writing SQL contents for added, modified and deleted Views");
			try {
				ViewsAggregatorTask task = new ViewsAggregatorTask(views);
				Pair<SqlCodeResult, SqlCodeResult> result = CommonForkAndJoinPool.INSTANCE
						.invoke(task);
				// The source error takes precedence when both loads fail.
				if (result.getLeft().getException() != null) {
					throw result.getLeft().getException();
				}
				if (result.getRight().getException() != null) {
					throw result.getRight().getException();
				}

				monitor.setTaskName("Creating, replacing or dropping Views");

				// Header of views.sql. Unlike the trigger script it adds SET SQLBLANKLINES ON,
				// which lets blank lines inside a view's text stay part of the statement.
				writeToDisk(
						Paths.get(getDeltaRootPath(), "source")
								.toString(),
						"views.sql",
						String.format(
								QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"),
								"logs", "&upgrade append")
								+ QueryPropertiesUtility
										.getQuery("ERROR_COMMANDS")
								+ QueryPropertiesUtility
										.getQuery("SERVEROUTPUT_ON_COMMAND")
								+ QueryPropertiesUtility
										.getQuery("FEEDBACK_ON_COMMAND")
								+ QueryPropertiesUtility
										.getQuery("TIMING_ON_COMMAND")
								+ "SET SQLBLANKLINES ON\n"
								+ String.format(
										QueryPropertiesUtility
												.getQuery("STARTING_MILESTONE"),
										"views")
								+ String.format(
										QueryPropertiesUtility
												.getQuery("UPDATE_MILESTONE_QUERY"),
										"IN_PROGRESS", "views"),
						true);

				DbObjectStepProducerContext context = new DbObjectStepProducerContext(
						getDeltaRootPath());
				context.setDelta(map);
				// Current view names on the target, used to skip drops of views already absent.
				context.setTargetState(
						new DatabaseSchemaProvider(getTarget()).getViews());
				// The same map goes in both as sourceState and as the context's delta; the loop
				// reads the sourceState argument.
				produceViewsSteps(map, result.getLeft(), context, monitor);

				// Footer marking the views milestone COMPLETED, then spool off and commit. It has
				// to follow the step writes.
				writeToDisk(
						Paths.get(getDeltaRootPath(), "source")
								.toString(),
						"views.sql",
						String.format(
								QueryPropertiesUtility
										.getQuery("UPDATE_MILESTONE_QUERY"),
								"COMPLETED", "views")
								+ String.format(
										QueryPropertiesUtility
												.getQuery("COMPLETING_MILESTONE"),
										"views")
								+ QueryPropertiesUtility
										.getQuery("SPOOL_OFF_COMMAND")
								+ QueryPropertiesUtility
										.getQuery("COMMIT_COMMAND"),
						true);
				monitor.setTaskName(
						"Finished producing views SQL delta file and its supporting contents");

			} catch (Exception e) {
				// Any failure becomes a DeltaContentGenerationException carrying the cause's
				// message. Partly written files remain.
				throw new DeltaContentGenerationException(e.getMessage(), e);
			}

			return DeltaContentStatus.YES;
		}

		return DeltaContentStatus.NO;
	}

	private void produceViewsSteps(Map<String, DbObjectDTO> sourceState,
			SqlCodeResult sourceSqlContent,
			DbObjectStepProducerContext context,
			DeltaGenerationProgressMonitor monitor) throws IOException {
		// Drops are held back and written after all includes.
		List<DataModelDeltaExecutionStepContext> deleted = new ArrayList<>();
		List<String> targetState = context.getTargetState();

		monitor.setTaskName("Producing Views delta file content");

		// Replaces the task name set just above before the monitor shows any other step.
		monitor.setTaskName("Producing source view contents");
		// Visits views in HashMap order.
		for (Map.Entry<String, DbObjectDTO> viewEntry : sourceState
				.entrySet()) {
			DataModelStatus deltaStatus = viewEntry.getValue().getStatus();

			if (deltaStatus == DataModelStatus.ADDED
					|| deltaStatus == DataModelStatus.MODIFIED) {
				// Gets the view's code from the source load, matching the name case-insensitively.
				StringBuilder headSb = getViewContent(viewEntry.getKey(),
						sourceSqlContent);
				String fileName = String.format("%s.sql", viewEntry.getKey());

				monitor.setTaskName(String.format("Writing view content at %s",
						Paths.get(getDeltaRootPath(), "source",
						"views", fileName).toString()));

				// The code passes through MilestoneUtils.formatStringForSQLPLUS rather than a
				// plain trim, then a line holding "/" is appended. View V_X is written to
				// <root>/source/views/V_X.sql.
				writeToDisk(
						Paths.get(getDeltaRootPath(), "source",
								"views").toString(),
						fileName,
						MilestoneUtils.formatStringForSQLPLUS(
								headSb.toString())
								+ System.lineSeparator() + "/");

				// For V_X this appends "PROMPT [@source\views\V_X.sql]" and then, on a new line,
				// "@source\views\V_X.sql". The prompt text keeps the @, unlike the trigger script.
				String content = String.format("PROMPT [@source\\views\\%s.sql]",
						viewEntry.getKey());
				String content1 = String.format(
						System.lineSeparator() + "@" + "source"
								+ "\\" + "views" + "\\%s.sql",
						viewEntry.getKey());

				writeToDisk(
						Paths.get(getDeltaRootPath(), "source")
								.toString(),
						"views.sql", content + content1,
						true);

			} else if (deltaStatus == DataModelStatus.DELETED) {

				// A null target list means the drop is always emitted. Otherwise the name must
				// match a target entry exactly, including case.
				if (targetState == null
						|| targetState.contains(viewEntry.getKey())) {
					// The view name fills both placeholders of DROPVIEW.
					deleted.add(
							DataModelUtilityMethods.getStepWithScript(
									String.format("Dropping view %s",
											viewEntry.getKey()),
									String.format(QueryPropertiesUtility
											.getQuery("DROPVIEW"),
											viewEntry.getKey(),
											viewEntry.getKey())));
				} else {
					deleted.add(
							DataModelUtilityMethods.getSkippedStep(String.format(
									"Skipped dropping view %s as view does not exist on target system",
									viewEntry.getKey())));
				}
			}
		}

		for (DataModelDeltaExecutionStepContext step : deleted) {
			// Steps without a statement are not written.
			if (step.getStatement() != null && !step.getStatement().isEmpty()) {
				writeToDisk(Paths.get(getDeltaRootPath(), "source")
						.toString(),
						"views.sql",
						step.getStatement().trim(), true);
			}
		}
	}

	/**
	 * Returns the code of the first source view whose name matches case-insensitively. It returns
	 * null when the result, its list or a match is missing.
	 */
	private StringBuilder getViewContent(String viewName,
			SqlCodeResult sourceSqlContent) {

		if (sourceSqlContent != null) {
			List<SqlCode> viewList = sourceSqlContent.getHead();
			if (viewList != null && !viewList.isEmpty()) {
				for (SqlCode viewCode : viewList) {
					if (viewCode.getName().equalsIgnoreCase(viewName)) {
						return viewCode.getCode();
					}
				}
			}
		}
		return null;
	}
}
