/*
 * Builds the trigger part of a delta script set from a batch of trigger differences. generate
 * collects the trigger names and loads their code from the source and target databases in parallel
 * on the shared fork/join pool. It then writes source/triggers.sql under the delta root in a fixed
 * order: a header of session and milestone commands, one PROMPT plus @ include per added or
 * modified trigger, drop statements for deleted triggers, and a closing milestone footer. Each
 * added or modified trigger's code also goes to its own source/triggers/<name>.sql. Only the
 * source load supplies code; the target load is checked only for an error.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.DbObjectStepProducerContext;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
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

/**
 * Sql content builder for Triggers. Added and modified triggers get their own
 * &lt;name&gt;.sql file referenced from the triggers delta file, deleted
 * triggers get a drop step in the delta file.
 */
public class TriggerSQLContentGenerator
		extends
		AbstractDeltaContentSQLGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {

	/**
	 * Ad-hoc class to add trigger loading capabilities to fork & join pool. In
	 * this way we are able to load both source and target sql contents in
	 * parallel.
	 *
	 */
	class TriggersAggregatorTask
			extends RecursiveTask<Pair<SqlCodeResult, SqlCodeResult>> {

		private static final long serialVersionUID = 8200229751992336179L;

		/**
		 * The same list instance is handed to both loader tasks, which only read it.
		 */
		private List<String> triggers;

		public TriggersAggregatorTask(List<String> triggers) {
			this.triggers = triggers;
		}

		@Override
		protected Pair<SqlCodeResult, SqlCodeResult> compute() {
			// As an inner class the task reads the enclosing generator's source and target
			// databases, so it only works bound to that generator.
			RecursiveTask<SqlCodeResult> source = new TriggersLoaderTask(
					getSource(), triggers);
			RecursiveTask<SqlCodeResult> target = new TriggersLoaderTask(
					getTarget(), triggers);

			// invokeAll forks both loads and waits for both, so the joins that follow return
			// finished results. A SQLException arrives as a field of the result, not as an
			// exception from join.
			invokeAll(source, target);
			return Pair.of(source.join(), target.join());
		}
	}

	/**
	 * Ad-Hoc class to load triggers. Then these results are merged into
	 * {@link Pair} in {@link TriggersAggregatorTask}.
	 *
	 */
	class TriggersLoaderTask extends RecursiveTask<SqlCodeResult> {

		private static final long serialVersionUID = 8055805212615909825L;
		private Database db;
		private List<String> triggers;

		public TriggersLoaderTask(Database db, List<String> triggers) {
			this.db = db;
			this.triggers = triggers;
		}

		@Override
		protected SqlCodeResult compute() {
			// A SQLException is stored on the result so that generate decides how to fail; any
			// other exception escapes compute and surfaces through join or invoke.
			SqlCodeResult result = new SqlCodeResult();

			try {
				DatabaseSchemaProvider provider = new DatabaseSchemaProvider(
						db);
				result.setHead(provider.buildTrigger(triggers));
			} catch (SQLException e) {
				result.setException(e);
			}

			return result;
		}
	}

	public TriggerSQLContentGenerator(String deltaRootPath, Database source,
			Database target) {
		super(deltaRootPath, source, target);
	}

	/**
	 * Generates contents related to all delta differences among triggers. Each
	 * added or modified trigger is written to its own file while DROP is
	 * executed in the delta file.
	 *
	 * @param deltaGenerationContext
	 *            the delta context providing useful info for content
	 *            generation.
	 * @param monitor
	 *            a monitor to show progress.
	 * @return {@link DeltaContentStatus#YES} if contents have been generated,
	 *         {@link DeltaContentStatus#NO} otherwise.
	 * @throws DeltaContentGenerationException
	 *             alias for any error while producing output contents.
	 */
	@Override
	public DeltaContentStatus generate(
			List<DbObjectDiff> deltaGenerationContext,
			DeltaGenerationProgressMonitor monitor)
			throws DeltaContentGenerationException {
		// A null or empty diff list returns NO without writing any file.
		if (deltaGenerationContext != null && !deltaGenerationContext.isEmpty()) {

			// The map is keyed by trigger name, so a name repeated in the input keeps only its
			// last diff, while the name list keeps every copy and asks the loaders for it twice.
			Map<String, DbObjectDTO> map = new HashMap<>();
			List<String> triggers = new ArrayList<>();
			for (DbObjectDiff dbObjectDiff : deltaGenerationContext) {
				map.put(dbObjectDiff.getName(),
						DbObjectDiffToDTOConverter.convertToDTO(dbObjectDiff));
				triggers.add(dbObjectDiff.getName());
			}

			monitor.setTaskName(
					"Partially loading and writing contents for added, modified and deleted triggers");
			try {
				TriggersAggregatorTask task = new TriggersAggregatorTask(
						triggers);
				// invoke blocks the caller until both the source and target loads are finished.
				Pair<SqlCodeResult, SqlCodeResult> result = CommonForkAndJoinPool.INSTANCE
						.invoke(task);
				// The source result is checked first, so when both loads fail the source's
				// SQLException is the one reported.
				if (result.getLeft().getException() != null) {
					throw result.getLeft().getException();
				}
				if (result.getRight().getException() != null) {
					throw result.getRight().getException();
				}

				monitor.setTaskName("Producing triggers SQL delta file content");

				// Header of triggers.sql, written before any step: spool, error, output, feedback
				// and timing settings, then the milestone for "triggers" started and set
				// IN_PROGRESS.
				writeToDisk(
						Paths.get(getDeltaRootPath(), "source")
								.toString(),
						"triggers.sql",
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
								+ String.format(
										QueryPropertiesUtility
												.getQuery("STARTING_MILESTONE"),
										"triggers")
								+ String.format(
										QueryPropertiesUtility
												.getQuery("UPDATE_MILESTONE_QUERY"),
										"IN_PROGRESS", "triggers"),
						true);

				DbObjectStepProducerContext context = new DbObjectStepProducerContext(
						getDeltaRootPath());
				context.setDelta(map);
				// Names of the triggers that currently exist on the target. The step producer uses
				// this list to choose between a drop and a skipped step.
				context.setTargetState(new DatabaseSchemaProvider(getTarget())
						.getTriggers());

				// Must run between the header and the footer writes so that the includes and drops
				// sit inside the IN_PROGRESS milestone.
				produceTriggerDeltaSteps(result, context, monitor);

				// Footer that sets the milestone to COMPLETED, closes it, turns spooling off and
				// commits.
				writeToDisk(
						Paths.get(getDeltaRootPath(), "source")
								.toString(),
						"triggers.sql",
						String.format(
								QueryPropertiesUtility
										.getQuery("UPDATE_MILESTONE_QUERY"),
								"COMPLETED", "triggers")
								+ String.format(
										QueryPropertiesUtility
												.getQuery("COMPLETING_MILESTONE"),
										"triggers")
								+ QueryPropertiesUtility
										.getQuery("SPOOL_OFF_COMMAND")
								+ QueryPropertiesUtility
										.getQuery("COMMIT_COMMAND"),
						true);
				monitor.setTaskName(
						"Finished producing triggers SQL delta file and its supporting contents");

			} catch (Exception e) {
				// Every failure, including the rethrown SQLException and IO errors, is wrapped
				// with the cause's message. Files already written are left as they are.
				throw new DeltaContentGenerationException(e.getMessage(), e);
			}

			return DeltaContentStatus.YES;
		}

		return DeltaContentStatus.NO;
	}

	private void produceTriggerDeltaSteps(
			Pair<SqlCodeResult, SqlCodeResult> result,
			DbObjectStepProducerContext context,
			DeltaGenerationProgressMonitor monitor) throws IOException {
		// Drop steps are gathered here and written only after the loop, so in triggers.sql every
		// drop comes after every include.
		List<DataModelDeltaExecutionStepContext> deleted = new ArrayList<>();

		monitor.setTaskName("Producing Triggers delta file content");

		// Iterates in HashMap order, not in the order of the input diffs.
		for (Map.Entry<String, DbObjectDTO> triggerEntry : context.getDelta()
				.entrySet()) {
			DataModelStatus deltaStatus = triggerEntry.getValue().getStatus();
			String triggerName = triggerEntry.getKey();

			if (deltaStatus == DataModelStatus.ADDED
					|| deltaStatus == DataModelStatus.MODIFIED) {
				// Takes the code from the source load, matching the name case-insensitively.
				Object headSb = getTrigger(triggerName, result.getLeft());
				String fileName = String.format("%s.sql",
						triggerEntry.getKey());
				monitor.setTaskName(String.format("Writing trigger content at %s",
						Paths.get(getDeltaRootPath(), "source",
						"triggers", fileName).toString()));

				// Writes the trimmed code followed by a line holding "/". For trigger TRG_A this
				// is <root>/source/triggers/TRG_A.sql.
				writeToDisk(
						Paths.get(getDeltaRootPath(), "source",
								"triggers").toString(),
						fileName,
						headSb.toString().trim()
								+ System.lineSeparator() + "/");

				// For TRG_A this appends "PROMPT [source\triggers\TRG_A.sql]" and then, on a new
				// line, "@source\triggers\TRG_A.sql". The backslashes are fixed whatever the
				// platform separator is.
				String content = String.format("PROMPT [source\\triggers\\%s.sql]",
						triggerEntry.getKey());
				String content1 = String.format(
						System.lineSeparator() + "@" + "source"
								+ "\\" + "triggers" + "\\%s.sql",
						triggerEntry.getKey());

				writeToDisk(
						Paths.get(getDeltaRootPath(), "source")
								.toString(),
						"triggers.sql",
						content + content1, true);
			} else if (deltaStatus == DataModelStatus.DELETED) {
				// When the target list is unknown (null) the drop is always emitted. The contains
				// check is case-sensitive, so "trg_a" does not match a target entry "TRG_A".
				if (context.getTargetState() == null
						|| context.getTargetState().contains(triggerName)) {
					// The trigger name fills both placeholders of the DROPTRIGGER query.
					deleted.add(DataModelUtilityMethods
							.getStepWithScript(
									String.format("Dropping trigger %s",
											triggerName),
									String.format(QueryPropertiesUtility
											.getQuery("DROPTRIGGER"),
											triggerName, triggerName)));
				} else {
					// Records that the drop was skipped because the trigger is missing from the
					// target list.
					deleted.add(DataModelUtilityMethods.getSkippedStep(
							String.format(
									"Skipped dropping trigger %s as trigger does not exist on target system",
									triggerName)));
				}
			}
		}

		// Skipped steps have no statement and are not written.
		for (DataModelDeltaExecutionStepContext step : deleted) {
			if (step.getStatement() != null && !step.getStatement().isEmpty()) {
				writeToDisk(Paths.get(getDeltaRootPath(), "source")
						.toString(), "triggers.sql",
						step.getStatement().trim(), true);
			}
		}
	}

	/**
	 * Scans the source result for the first SqlCode whose name matches case-insensitively and
	 * returns its code. It returns null for a null result, a null or empty code list, or no match.
	 */
	private Object getTrigger(String triggerName, SqlCodeResult sourceResults) {
		if (sourceResults != null) {
			List<SqlCode> codes = sourceResults.getHead();
			if (codes != null && !codes.isEmpty()) {
				for (SqlCode sqlCode : codes) {
					if (sqlCode.getName().equalsIgnoreCase(triggerName)) {
						return sqlCode.getCode();
					}
				}
			}
		}
		return null;
	}

}
