/*
 * Builds the delta script for user-declared types from a list of type diffs. generate turns each
 * diff into a DTO keyed by name, then loads type heads and bodies from the source and target
 * databases in parallel through the fork-join aggregator task, and rethrows the first SQL failure
 * it finds. It then writes the opening spool and milestone commands to
 * datamodel/declaredtypes.sql. produceDeclaredTypeSteps writes one head file and one body file per
 * type and appends their include lines, followed by the drop statements. generate finishes with
 * the closing commands. Every write after the first appends to the same file, so the order of
 * these calls is the order of the script.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * DeclaredTypeSQLContentGenerator is used to generate the delta
 * sql content for user declared types.
 */
public class DeclaredTypeSQLContentGenerator extends AbstractDeltaContentSQLGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {

	/**
	 * Loads source and target content side by side for one name list. The pair is always source on
	 * the left and target on the right, and generate relies on that order when it checks for
	 * exceptions and picks the content to write.
	 */
	class DeclaredTypesAggregatorTask extends RecursiveTask<Pair<SqlCodeResult, SqlCodeResult>> {

		private static final long serialVersionUID = -4077133519775258362L;
		/**
		 * The same list instance is handed to both loader tasks, so it must not be changed while
		 * they run.
		 */
		private List<String> types;

		public DeclaredTypesAggregatorTask(final List<String> types) {
			this.types = types;
		}

		@Override
		protected Pair<SqlCodeResult, SqlCodeResult> compute() {

			final RecursiveTask<SqlCodeResult> source = new DeclaredTypesLoaderTask(DeclaredTypeSQLContentGenerator.this.getSource(), this.types);

			final RecursiveTask<SqlCodeResult> target = new DeclaredTypesLoaderTask(DeclaredTypeSQLContentGenerator.this.getTarget(), this.types);

			// Forks both loaders and waits until each finishes, so the joins below do not block.
			invokeAll(source, target);

			return Pair.of(source.join(), target.join());
		}

	}

	/**
	 * Loads head and body definitions for the given type names from one database. A SQLException
	 * is stored in the result instead of thrown, because compute cannot throw checked exceptions.
	 * If the body query fails after the head succeeded, the result holds both the head and the
	 * exception.
	 */
	class DeclaredTypesLoaderTask extends RecursiveTask<SqlCodeResult> {

		private static final long serialVersionUID = -2382871892958574583L;
		private Database db;
		private List<String> types;

		public DeclaredTypesLoaderTask(final Database db, final List<String> types) {
			this.db = db;
			this.types = types;
		}

		@Override
		protected SqlCodeResult compute() {
			SqlCodeResult result = new SqlCodeResult();
			try {
				DatabaseSchemaProvider provider = new DatabaseSchemaProvider(db);
				result.setHead(provider.buildTypeHead(types));
				result.setBody(provider.buildTypeBody(types));
			} catch (SQLException e) {
				result.setException(e);
			}
			return result;
		}

	}

	public DeclaredTypeSQLContentGenerator(String deltaRootPath, Database source, Database target) {
		super(deltaRootPath, source, target);
	}

	/**
	 * Returns NO and writes nothing for a null or empty diff list. Otherwise it returns YES once
	 * the script is complete. Any exception from loading, querying or writing is wrapped in a
	 * DeltaContentGenerationException that keeps the original message.
	 */
	@Override
	public DeltaContentStatus generate(List<DbObjectDiff> deltaGenerationContext, DeltaGenerationProgressMonitor monitor)
			throws DeltaContentGenerationException {
		if (deltaGenerationContext != null && !deltaGenerationContext.isEmpty()) {

			Map<String, DbObjectDTO> map = new HashMap<>();
			List<String> types = new ArrayList<>();

			// convert diff models to dto for use by utility
			for (DbObjectDiff dbObjectDiff : deltaGenerationContext) {
				// If two diffs share a name, the later DTO replaces the earlier one in the map,
				// but the name is still added to the list twice.
				map.put(dbObjectDiff.getName(), DbObjectDiffToDTOConverter.convertToDTO(dbObjectDiff));
				types.add(dbObjectDiff.getName());
			}

			monitor.setTaskName("Partially loading and writing contents for added, modified and deleted user declared types");

			try {

				DeclaredTypesAggregatorTask task = new DeclaredTypesAggregatorTask(types);

				// Blocks until both database loads finish.
				Pair<SqlCodeResult, SqlCodeResult> result = CommonForkAndJoinPool.INSTANCE.invoke(task);

				// The source result is checked first, so when both loads fail only the source
				// exception is thrown.
				if (result.getLeft().getException() != null)
					throw result.getLeft().getException();

				if (result.getRight().getException() != null)
					throw result.getRight().getException();

				monitor.setTaskName("Creating, replacing or dropping user declared types");

				DbObjectStepProducerContext context = new DbObjectStepProducerContext(getDeltaRootPath());
				context.setDelta(map);
				// Type names present on the target right now. produceDeclaredTypeSteps uses them
				// to choose between a drop and a skipped step.
				context.setTargetState(new DatabaseSchemaProvider(getTarget()).getTypes());
				// The opening commands go first. The include lines, the drops and the closing
				// commands written later are all appended after them.
				writeToDisk(Paths.get(getDeltaRootPath(), "datamodel").toString(), "declaredtypes.sql",
						String.format(QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"), "logs", "&upgrade append")
								+ QueryPropertiesUtility.getQuery("ERROR_COMMANDS")
								+ QueryPropertiesUtility.getQuery("SERVEROUTPUT_ON_COMMAND")
								+ String.format(QueryPropertiesUtility.getQuery("STARTING_MILESTONE"), "declaredtypes")
								+ String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "IN_PROGRESS",
										"declaredtypes"),
						true);

				// Only the source-side content is written, so added and modified types take their
				// definitions from the source database.
				produceDeclaredTypeSteps(context, result.getLeft(), monitor);
				// close the datamodel\declaredtypes.sql file
				writeToDisk(Paths.get(getDeltaRootPath(), "datamodel").toString(), "declaredtypes.sql",
						String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "COMPLETED", "declaredtypes")
								+ String.format(QueryPropertiesUtility.getQuery("COMPLETING_MILESTONE"), "declaredtypes")
								+ QueryPropertiesUtility.getQuery("SPOOL_OFF_COMMAND")
								+ QueryPropertiesUtility.getQuery("COMMIT_COMMAND"),
						true);

				monitor.setTaskName("Finished producing declared types delta file and its supporting contents");
			} catch (Exception e) {
				throw new DeltaContentGenerationException(e.getMessage(), e);
			}
			return DeltaContentStatus.YES;
		}
		return DeltaContentStatus.NO;
	}

	/**
	 * Walks the delta map in HashMap order, so the script order does not follow the input list.
	 * ADDED and MODIFIED types get a head file and then a body file, each ending with a line
	 * holding only "/", plus a PROMPT line and an @ include line in declaredtypes.sql. DELETED
	 * types are collected and written only after the loop. Any other status produces nothing.
	 */
	private void produceDeclaredTypeSteps(DbObjectStepProducerContext context, SqlCodeResult sourceSQLContent,
			DeltaGenerationProgressMonitor monitor) throws IOException {

		final Map<String, DbObjectDTO> delta = context.getDelta();
		final List<DataModelDeltaExecutionStepContext> deleted = new ArrayList<>();

		monitor.setTaskName("Producing declared type delta file content");
		monitor.setTaskName("Producing source declared type contents");

		for (Map.Entry<String, DbObjectDTO> typeEntry : delta.entrySet()) {

			DataModelStatus deltaStatus = typeEntry.getValue().getStatus();

			if (deltaStatus == DataModelStatus.ADDED || deltaStatus == DataModelStatus.MODIFIED) {

				// write the head
				StringBuilder headSb = getTypeHead(typeEntry.getKey(), sourceSQLContent);
				// A type with no matching head in the source content, or with an empty head, gets
				// neither a head file nor an include line.
				if (headSb != null && headSb.length() > 0) {
					String fileName = String.format("%s_HEAD.sql", typeEntry.getKey());

					monitor.setTaskName(String.format("Writing declared type head content at %s",
							Paths.get(getDeltaRootPath(), "datamodel", "declaredtypes", fileName).toString()));

					// write the create/replace statement to declared type head
					// file
					writeToDisk(
							Paths.get(getDeltaRootPath(), "datamodel", "declaredtypes").toString(), fileName, new StringBuilder(
									headSb.toString().trim()).append(System.lineSeparator()).append("/").toString());

					// The include path is built with backslashes whatever the host OS. For key
					// EMP_T this yields "PROMPT [datamodel\declaredtypes\EMP_T_HEAD.sql]" and, on
					// the next line, "@datamodel\declaredtypes\EMP_T_HEAD.sql".
					String content = String.format("PROMPT [datamodel\\declaredtypes\\%s_HEAD.sql]", typeEntry.getKey());

					String includeCommand = String.format(System.lineSeparator() + "@" + "datamodel" + "\\" + "declaredtypes"
							+ "\\%s_HEAD.sql", typeEntry.getKey());
					// write the command to include the above file
					writeToDisk(Paths.get(getDeltaRootPath(), "datamodel").toString(), "declaredtypes.sql", content + includeCommand, true);
				}

				// write the body
				StringBuilder bodySb = getTypeBody(typeEntry.getKey(), sourceSQLContent);
				// The body is optional. When the source has no matching body, or it is empty, no
				// body file or include is written.
				if (bodySb != null && bodySb.length() > 0) {
					String fileName = String.format("%s_BODY.sql", typeEntry.getKey());
					monitor.setTaskName(String.format("Writing declared type body content at %s",
							Paths.get(getDeltaRootPath(), "datamodel", "declaredtypes", fileName).toString()));

					// write the create/replace statement to declaredtypes body
					// file
					writeToDisk(Paths.get(getDeltaRootPath(), "datamodel", "declaredtypes").toString(), fileName,
							new StringBuilder(bodySb.toString().trim()).append(System.lineSeparator()).append("/").toString());
					// write the command to the common file
					String content = String.format("PROMPT [datamodel\\declaredtypes\\%s_BODY.sql]", typeEntry.getKey());
					String includeCommand = String.format(System.lineSeparator() + "@" + "datamodel" + "\\" + "declaredtypes"
							+ "\\%s_BODY.sql", typeEntry.getKey());
					writeToDisk(Paths.get(getDeltaRootPath(), "datamodel").toString(), "declaredtypes.sql", content + includeCommand, true);
				}
			} else if (deltaStatus == DataModelStatus.DELETED) {
				// A null target state counts as "exists", so a drop is emitted. For example, with
				// target state [A, B], deleting C gives a skipped step and no DROP.
				List<String> targetState = context.getTargetState();
				// check if its exists in the target
				if (targetState == null || targetState.contains(typeEntry.getKey())) {
					// type exists and marked for deletion, so drop it
					deleted.add(DataModelUtilityMethods.getStepWithScript(
							String.format("Dropping type %s", typeEntry.getKey()),
							String.format("DROP TYPE %s ", typeEntry.getKey())));
				} else {
					deleted.add(DataModelUtilityMethods.getSkippedStep(
							String.format("Skipped dropping type %s as type does not exist on target system", typeEntry.getKey())));
				}
			}
		}
		// Drops come after all create/replace includes. Each statement is trimmed and ended with
		// ";". Skipped steps have no statement and are not written.
		for (DataModelDeltaExecutionStepContext step : deleted) {
			if (step.getStatement() != null && !step.getStatement().isEmpty()) {
				writeToDisk(Paths.get(getDeltaRootPath(), "datamodel").toString(), "declaredtypes.sql",
						new StringBuilder(step.getStatement().trim()).append(";").toString(), true);
			}
		}
	}

	/**
	 * Returns the first head whose name matches the key ignoring case, or null when there is no
	 * content or no match. On a match the text is modified to include FORCE.
	 */
	private StringBuilder getTypeHead(String typeKey, SqlCodeResult sourceSQLContent) {
		StringBuilder sbResult = new StringBuilder();
		if (sourceSQLContent != null) {
			List<SqlCode> headCodeList = sourceSQLContent.getHead();
			if (headCodeList != null && !headCodeList.isEmpty()) {
				for (SqlCode headCode : headCodeList) {
					if (headCode.getName().equalsIgnoreCase(typeKey)) {
						sbResult.append(headCode.getCode());
						// add FORCE after the type name unless it is already present
						if (sbResult.length() > 0 && StringUtils.indexOfIgnoreCase(sbResult, " FORCE ") == -1
								&& sbResult.toString().contains(new StringBuilder(System.getProperty("line.separator")).append("FORCE ").toString()) == false) {
							// The insert point is one character past the first case-insensitive
							// occurrence of the key. For "TYPE EMP_T AS OBJECT" and key EMP_T, the
							// key sits at index 5, so 5 + 5 + 1 = 11 and the text becomes "TYPE
							// EMP_T  FORCE AS OBJECT".
							sbResult.insert(StringUtils.indexOfIgnoreCase(sbResult, typeKey) + typeKey.length() + 1,
									" FORCE ");
						}
						return sbResult;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same first-match, case-insensitive lookup over the bodies, without the FORCE rewrite. A null
	 * return tells the caller to skip the body.
	 */
	private StringBuilder getTypeBody(String typeKey, SqlCodeResult sourceSQLContent) {
		StringBuilder sbResult = new StringBuilder();
		if (sourceSQLContent != null) {
			List<SqlCode> bodyCodeList = sourceSQLContent.getBody();
			if (bodyCodeList != null && !bodyCodeList.isEmpty()) {
				for (SqlCode bodyCode : bodyCodeList) {
					if (bodyCode.getName().equalsIgnoreCase(typeKey)) {
						sbResult.append(bodyCode.getCode());
						return sbResult;
					}
				}
			}
		}
		return null;
	}
}
