/*
 * Builds the package delta script using the same steps as the declared-type generator, but writes
 * to source/packages.sql and source/packages. generate converts diffs to DTOs keyed by name and
 * loads package heads and bodies from both databases in parallel through the aggregator task. It
 * rethrows the first SQL failure, then writes opening commands that also switch on feedback and
 * timing. producePackageDeltaSteps appends per-package include lines and then the drop statements,
 * and generate writes the closing commands last. All writes to packages.sql append, so the call
 * order is the script order.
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

public class PackageSQLContentGenerator
		extends AbstractDeltaContentSQLGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {

	/**
	 * Runs one loader per database over the same package list. The result has the source on the
	 * left and the target on the right.
	 */
	class PackagesAggregatorTask extends RecursiveTask<Pair<SqlCodeResult, SqlCodeResult>> {

		private static final long serialVersionUID = 512625123127879478L;
		private List<String> packages;

		public PackagesAggregatorTask(final List<String> packages) {
			this.packages = packages;
		}

		@Override
		protected Pair<SqlCodeResult, SqlCodeResult> compute() {

			final RecursiveTask<SqlCodeResult> source = new PackagesLoaderTask(
					PackageSQLContentGenerator.this.getSource(), packages);

			final RecursiveTask<SqlCodeResult> target = new PackagesLoaderTask(
					PackageSQLContentGenerator.this.getTarget(), this.packages);

			invokeAll(source, target);

			return Pair.of(source.join(), target.join());
		}

	}

	/**
	 * Loads head and body code for the named packages from one database. A SQLException is stored
	 * in the result for the caller to rethrow, because compute cannot throw checked exceptions.
	 */
	class PackagesLoaderTask extends RecursiveTask<SqlCodeResult> {

		private static final long serialVersionUID = -5877256158600384610L;
		private Database db;
		private List<String> packages;

		public PackagesLoaderTask(final Database db, final List<String> packages) {
			this.db = db;
			this.packages = packages;
		}

		@Override
		protected SqlCodeResult compute() {
			SqlCodeResult result = new SqlCodeResult();
			try {
				DatabaseSchemaProvider provider = new DatabaseSchemaProvider(db);
				result.setHead(provider.buildPackageHead(packages));
				result.setBody(provider.buildPackageBody(packages));
			} catch (SQLException e) {
				result.setException(e);
			}
			return result;
		}

	}

	public PackageSQLContentGenerator(String deltaRootPath, Database source, Database target) {
		super(deltaRootPath, source, target);
	}

	/**
	 * Returns NO without touching disk for a null or empty list. Otherwise it returns YES once
	 * packages.sql has been opened, filled and closed. Any failure is wrapped in a
	 * DeltaContentGenerationException.
	 */
	@Override
	public DeltaContentStatus generate(List<DbObjectDiff> deltaGenerationContext, DeltaGenerationProgressMonitor monitor)
			throws DeltaContentGenerationException {

		if (deltaGenerationContext != null && !deltaGenerationContext.isEmpty()) {
			Map<String, DbObjectDTO> map = new HashMap<>();
			List<String> packages = new ArrayList<>();
			// convert diffs to dto
			for (DbObjectDiff dbObjectDiff : deltaGenerationContext) {
				
					map.put(dbObjectDiff.getName(), DbObjectDiffToDTOConverter.convertToDTO(dbObjectDiff));
					packages.add(dbObjectDiff.getName());
			}

			monitor.setTaskName(
					"Partially loading and writing SQL contents for added, modified and deleted packages");

			try {

				PackagesAggregatorTask task = new PackagesAggregatorTask(packages);

				Pair<SqlCodeResult, SqlCodeResult> result = CommonForkAndJoinPool.INSTANCE.invoke(task);

				// The source exception is checked before the target one, so when both loads fail
				// only the source failure surfaces.
				if (result.getLeft().getException() != null)
					throw result.getLeft().getException();

				if (result.getRight().getException() != null)
					throw result.getRight().getException();

				// now that we have contents let's create the packages.sql file
				// and write its opening commands
				writeToDisk(Paths.get(getDeltaRootPath(), "source").toString(), "packages.sql",
						String.format(QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"), "logs", "&upgrade append")
								+ QueryPropertiesUtility.getQuery("ERROR_COMMANDS")
								+ QueryPropertiesUtility.getQuery("SERVEROUTPUT_ON_COMMAND")
								+ QueryPropertiesUtility.getQuery("FEEDBACK_ON_COMMAND")
								+ QueryPropertiesUtility.getQuery("TIMING_ON_COMMAND")
								+ String.format(QueryPropertiesUtility.getQuery("STARTING_MILESTONE"), "packages")
								+ String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "IN_PROGRESS",
										"packages"),
						true);

				monitor.setTaskName("Generating script for creating, replacing or dropping packages");

				// Here the opening commands are written before the target package list is read, so
				// a failure from this point on leaves packages.sql with its opening commands but
				// no closing ones.
				DbObjectStepProducerContext context = new DbObjectStepProducerContext(getDeltaRootPath());
				context.setDelta(map);
				// Package names currently on the target. A DELETED package becomes a drop only if
				// its name appears here or the list is null.
				context.setTargetState(new DatabaseSchemaProvider(getTarget()).getPackages());
				// The whole pair is passed in, but only its left, source-side result supplies the
				// written code.
				producePackageDeltaSteps(result, context, monitor);

				// close the packages.sql file
				writeToDisk(Paths.get(getDeltaRootPath(), "source").toString(), "packages.sql",
						String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "COMPLETED",
								"packages")
								+ String.format(QueryPropertiesUtility.getQuery("COMPLETING_MILESTONE"), "packages")
								+ QueryPropertiesUtility.getQuery("SPOOL_OFF_COMMAND")
								+ QueryPropertiesUtility.getQuery("COMMIT_COMMAND"),
						true);

				monitor.setTaskName("Finished producing packages SQL delta file and its supporting contents");

			} catch (Exception e) {
				throw new DeltaContentGenerationException(e.getMessage(), e);
			}

			return DeltaContentStatus.YES;
		}

		return DeltaContentStatus.NO;
	}

	/**
	 * For ADDED and MODIFIED entries the head file and its include are written with no null check.
	 * If the source has no head for the name, getPackageHead returns null, toString throws, and
	 * generate wraps that exception. The body is written only when a non-empty one exists. Drops
	 * are collected and appended after every include.
	 */
	private void producePackageDeltaSteps(Pair<SqlCodeResult, SqlCodeResult> result,
			DbObjectStepProducerContext context, DeltaGenerationProgressMonitor monitor) throws IOException {

		final List<DataModelDeltaExecutionStepContext> deleted = new ArrayList<>();

		monitor.setTaskName("Producing packages delta file content");

		monitor.setTaskName("Producing source package contents");

		for (Map.Entry<String, DbObjectDTO> packageEntry : context.getDelta().entrySet()) {

			DataModelStatus deltaStatus = packageEntry.getValue().getStatus();

			if (deltaStatus == DataModelStatus.ADDED || deltaStatus == DataModelStatus.MODIFIED) {

				// write the head
				String fileName = String.format("%s_HEAD.sql", packageEntry.getKey());
				monitor.setTaskName(String.format("Writing package head content at %s",
						Paths.get(getDeltaRootPath(), "source", "packages", fileName).toString()));

				writeToDisk(Paths.get(getDeltaRootPath(), "source", "packages").toString(), fileName,
						new StringBuilder(getPackageHead(packageEntry.getKey(), result.getLeft()).toString().trim())
								.append(System.lineSeparator()).append("/").toString());

				// Unlike the declared-type script, the PROMPT text keeps the "@" prefix. For
				// package PKG_A it reads "PROMPT [@source\packages\PKG_A_HEAD.sql]", followed on
				// the next line by "@source\packages\PKG_A_HEAD.sql".
				String content = String.format("PROMPT [@source\\packages\\%s_HEAD.sql]", packageEntry.getKey());

				String includeCommand = String.format(System.lineSeparator() + "@" + "source" + "\\" + "packages"
						+ "\\%s_HEAD.sql", packageEntry.getKey());

				writeToDisk(Paths.get(getDeltaRootPath(), "source").toString(), "packages.sql", content + includeCommand,
						true);

				// write the body
				StringBuilder sb = getPackageBody(packageEntry.getKey(), result.getLeft());

				if (sb != null && sb.length() > 0) {

					fileName = String.format("%s_BODY.sql", packageEntry.getKey());

					monitor.setTaskName(String.format("Writing package body content at %s",
							Paths.get(getDeltaRootPath(), "source", "packages", fileName).toString()));

					// Looks the body up a second time instead of reusing sb. The same first match
					// is found, so the content written is the same.
					writeToDisk(Paths.get(getDeltaRootPath(), "source", "packages").toString(), fileName,
							new StringBuilder(getPackageBody(packageEntry.getKey(), result.getLeft()).toString().trim())
									.append(System.lineSeparator()).append("/")
									.toString());

					content = String.format("PROMPT [@source\\packages\\%s_BODY.sql]", packageEntry.getKey());

					includeCommand = String.format(System.lineSeparator() + "@" + "source" + "\\" + "packages"
							+ "\\%s_BODY.sql", packageEntry.getKey());

					writeToDisk(Paths.get(getDeltaRootPath(), "source").toString(), "packages.sql", content + includeCommand,
							true);
				}

			} else if (deltaStatus == DataModelStatus.DELETED) {
				if (context.getTargetState() == null || context.getTargetState().contains(packageEntry.getKey())) {
					// The DROPPACKAGE query template receives the package name as both of its
					// arguments.
					deleted.add(DataModelUtilityMethods.getStepWithScript(
							String.format("Dropping package %s", packageEntry.getKey()),
							String.format(QueryPropertiesUtility.getQuery("DROPPACKAGE"), packageEntry.getKey(),
									packageEntry.getKey())));
				} else {
					deleted.add(
							DataModelUtilityMethods.getSkippedStep(String.format("Skipped dropping package %s as package does not exist on target system", packageEntry.getKey())));
				}
			}
		}

		// adding the drops at end of the spool
		for (DataModelDeltaExecutionStepContext step : deleted) {
			// Drops are appended after all create/replace includes. Unlike declared-type drops, no
			// ";" is added here. Skipped steps have no statement and are not written.
			if (step.getStatement() != null && !step.getStatement().isEmpty()) {
				writeToDisk(Paths.get(getDeltaRootPath(), "source").toString(), "packages.sql", new StringBuilder(step.getStatement().trim()).toString(), true);
			}
		}
	}

	/**
	 * Returns the first head whose name matches ignoring case, or null. Unlike the declared-type
	 * head, the text is returned without any FORCE rewrite.
	 */
	private StringBuilder getPackageHead(String packageKey, SqlCodeResult sourceResults) {
		if (sourceResults != null) {
			List<SqlCode> codes = sourceResults.getHead();
			if (codes != null && !codes.isEmpty()) {
				for (SqlCode sqlCode : codes) {
					if (sqlCode.getName().equalsIgnoreCase(packageKey)) {
						return sqlCode.getCode();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same case-insensitive first-match lookup over the bodies. It returns null when there is no
	 * content or no match, which makes the caller skip the body file.
	 */
	private StringBuilder getPackageBody(String packageKey, SqlCodeResult sourceResults) {
		if (sourceResults != null) {
			List<SqlCode> codes = sourceResults.getBody();
			if (codes != null && !codes.isEmpty()) {
				for (SqlCode sqlCode : codes) {
					if (sqlCode.getName().equalsIgnoreCase(packageKey)) {
						return sqlCode.getCode();
					}
				}
			}
		}
		return null;
	}

}
