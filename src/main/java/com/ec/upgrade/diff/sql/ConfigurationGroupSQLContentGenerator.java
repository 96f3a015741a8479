/*
 * Builds SQL delta scripts that carry configuration data from a source database to a target
 * database. For each configuration group with listed differences, an aggregator task runs two
 * loader tasks in parallel to read the group's data from both databases. The two results are
 * diffed into a per-group delta, which is stored in a ConfigurationAnalysisModel shared through a
 * static setter on the base generator. produceConfigurationDelta then turns the model into
 * scripts: the CTRL_OBJECT group goes to config/ctrl_object.sql and every other group to
 * config/config.sql, each wrapped in a header and footer built from named queries. When
 * CTRL_OBJECT has a delta, trigger and package regeneration steps for its added, modified or
 * undefined objects go to a script under common.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.AuditColumnsStatusProvider;
import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.RegenrateTriggersStepProducer;
import com.ec.upgrade.deploy.model.AuditColumnsStatus;
import com.ec.upgrade.deploy.model.DeployModeStatus;
import com.ec.upgrade.diff.AbstractDeltaContentGenerator;
import com.ec.upgrade.diff.ClassConfigurationExtensiveDiffProvider;
import com.ec.upgrade.diff.ConfigurationGroupDeltaGenerationContext;
import com.ec.upgrade.diff.ConfigurationSettingGroupDataResult;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.diff.DeltaContentStatus;
import com.ec.upgrade.diff.DeltaGenerationProgressMonitor;
import com.ec.upgrade.diff.model.ConfigurationSettingDiff;
import com.ec.upgrade.ecconfig.ConfigurationSettingGroupDataProvider;
import com.ec.upgrade.ecconfig.EcCodeGenPackageStatusProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.infrastructure.CommonForkAndJoinPool;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.model.Schema;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.RecursiveTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This class is responsible for generating the sql content to transform one database to the other. The generator class makes use of the
 * {@link ClassConfigurationExtensiveDiffProvider} to compute the differences.
 */
public class ConfigurationGroupSQLContentGenerator
		extends AbstractDeltaContentSQLGenerator<ConfigurationGroupDeltaGenerationContext, DeltaGenerationProgressMonitor> {

	/**
	 * Fork/join task that loads one group's data from both databases at once; as an inner class it
	 * reads the source and target databases of the enclosing generator, and its pair holds the
	 * source result on the left and the target result on the right.
	 */
	class ConfigurationSettingGroupDataAggregatorTask
			extends RecursiveTask<Pair<ConfigurationSettingGroupDataResult, ConfigurationSettingGroupDataResult>> {

		private static final long serialVersionUID = 6862907166772268033L;
		private ConfigurationSettingGroup group;
		private String groupName;
		/**
		 * The same difference list is handed to both loaders, so source and target are loaded with
		 * identical filtering input.
		 */
		private List<ConfigurationSettingDiff> differences = null;
		private Schema schema = null;

		public ConfigurationSettingGroupDataAggregatorTask(Schema schema, ConfigurationSettingGroup group, String groupName,
				List<ConfigurationSettingDiff> differences) {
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

			// invokeAll forks both loaders and waits for both, so the two database reads overlap
			// and both joins below return completed results.
			invokeAll(source, target);
			return Pair.of((ConfigurationSettingGroupDataResult) source.join(), (ConfigurationSettingGroupDataResult) target.join());
		}

	}

	/**
	 * Loads one group's configuration data from a single database; SQL failures are captured in
	 * the result rather than thrown, so one failing side cannot cancel the sibling task.
	 */
	class ConfigurationSettingGroupDataLoaderTask extends RecursiveTask<ConfigurationSettingGroupDataResult> {
		private static final long serialVersionUID = 2806251635786688810L;
		private Schema schema;
		private Database db;
		private ConfigurationSettingGroup group;
		private String groupName;
		private List<ConfigurationSettingDiff> difference;

		public ConfigurationSettingGroupDataLoaderTask(Schema schema, Database db, ConfigurationSettingGroup group, String groupName,
				List<ConfigurationSettingDiff> difference) {
			this.schema = schema;
			this.db = db;
			this.group = group;
			this.groupName = groupName;
			this.difference = difference;
		}

		@Override
		protected ConfigurationSettingGroupDataResult compute() {
			ConfigurationSettingGroupDataProvider provider = new ConfigurationSettingGroupDataProvider(schema, db, group,
					groupName, difference);
			ConfigurationSettingGroupDataResult result = new ConfigurationSettingGroupDataResult();

			try {
				result.setData(provider.fetchConfigurationData());
			} catch (SQLException e) {
				result.setException(e);
				// An empty map replaces the data on failure, so getData never returns null; the
				// caller still checks hasFailed and rethrows the captured exception.
				result.setData(new HashMap<String, ConfigurationItemGroup>());
			}
			return result;
		}

	}

	/**
	 * Default mode, replaced by the constructor argument; it is passed to every added and modified
	 * step before its query is built.
	 */
	DeployModeStatus runAsMode = DeployModeStatus.CONFIGURATION_MANAGEMENT_MODE;
	
	/**
	 * Class responsible for generating the difference between two sets of {@link ConfigurationItemGroup} data
	 */
	private ClassConfigurationExtensiveDiffProvider extensiveDifferenceProvider = new ClassConfigurationExtensiveDiffProvider();

	public ConfigurationGroupSQLContentGenerator(String deltaRootPath, Database source, Database target, DeployModeStatus runAsMode) {
		super(deltaRootPath, source, target);
		this.runAsMode = runAsMode;
	}

	/**
	 * Returns NO when the context, its schema or its configurations are missing or empty, or the
	 * schema has no tables. Otherwise it returns YES after writing the scripts, even when no group
	 * produced a delta, and wraps any failure in DeltaContentGenerationException.
	 */
	@Override
	public DeltaContentStatus generate(ConfigurationGroupDeltaGenerationContext deltaGenerationContext,
			DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
		if (deltaGenerationContext == null)
			return DeltaContentStatus.NO;

		if (deltaGenerationContext.getSchema() == null || !deltaGenerationContext.getSchema().hasTables())
			return DeltaContentStatus.NO;

		if (deltaGenerationContext.getConfigurations() != null && !deltaGenerationContext.getConfigurations().isEmpty()) {
			// This call comes before the try block, so monitor must be non-null whenever
			// configurations are present.
			monitor.setTaskName("Partially loading and writing contents for configuration");
			try {
				monitor.setTaskName("Producing configuration settings delta file");

				SortedMap<String, ConfigurationSettingBundle> configBundles = deltaGenerationContext.getConfigurations();
				ConfigurationAnalysisModel configAnalysisModel = new ConfigurationAnalysisModel();
				configAnalysisModel.setConfigBundles(configBundles);
				// Published for PostConfigurationGroupSQLContentGenerator, which reads the group
				// deltas stored below.
				AbstractDeltaContentGenerator.setConfigurationAnalysisModel(configAnalysisModel);

				// Bundles are visited in the sorted map's key order, and within each bundle every
				// group is visited, but only groups named in the differences map are loaded.
				for (java.util.Map.Entry<String, ConfigurationSettingBundle> bndlEntry : configBundles.entrySet()) {
					for (java.util.Map.Entry<String, ConfigurationSettingGroup> grpEntry : bndlEntry.getValue().getGroups()
							.entrySet()) {

						if (!deltaGenerationContext.getDifferences().containsKey(grpEntry.getKey()))
							continue;

						List<ConfigurationSettingDiff> groupdiffs = deltaGenerationContext.getDifferences().get(grpEntry.getKey());

						// A group whose difference list is null or empty is skipped without
						// touching either database.
						if (groupdiffs == null || groupdiffs.isEmpty())
							continue;
						monitor.setTaskName(String.format("Partial loading configuration data for the group %s", grpEntry.getKey()));

						ConfigurationSettingGroupDataAggregatorTask task = new ConfigurationSettingGroupDataAggregatorTask(
								deltaGenerationContext.getSchema(), grpEntry.getValue(), grpEntry.getKey(), groupdiffs);
						// invoke blocks until both loaders have finished, so groups are processed
						// one at a time, each with its two reads running in parallel.
						Pair<ConfigurationSettingGroupDataResult, ConfigurationSettingGroupDataResult> result = CommonForkAndJoinPool.INSTANCE
								.invoke(task);
						// The source result is checked first, so when both sides failed only the
						// source exception is thrown, aborting the whole generation.
						if (result.getLeft().hasFailed()) {
							throw result.getLeft().getException();
						}
						if (result.getRight().hasFailed()) {
							throw result.getRight().getException();
						}

						Map<String, ConfigurationItemGroupExtended> delta = extensiveDifferenceProvider.execute(
								result.getLeft().getData(), result.getRight().getData());

						// A group with no delta is not recorded, so produceConfigurationDelta
						// later skips it and its source and target contents are not stored either.
						if (delta == null || delta.isEmpty()) {
							monitor.setTaskName(String.format("No delta content for configuration group %s", grpEntry.getKey()));
							continue;
						}
						configAnalysisModel.setGroupDelta(grpEntry.getKey(), delta);

						// Called once per changed group, so the model collects source and target
						// contents across every group processed.
						storeToConfigAnalysisModel(result.getLeft().getData(), result.getRight().getData(), configAnalysisModel);

					}
				}
				// Header for ctrl_object.sql, written whenever configurations exist, even if
				// CTRL_OBJECT has no delta. The substring strips the four-character ".sql"
				// extension: "ctrl_object.sql" has 15 characters, so substring(0, 11) yields
				// "ctrl_object" as the milestone name.
				writeToDisk(Paths.get(getDeltaRootPath(), "config").toString(), "ctrl_object.sql",
						new StringBuilder(String.format(QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"), "logs",
								"&upgrade append")).append(QueryPropertiesUtility.getQuery("ERROR_COMMANDS"))
								.append(QueryPropertiesUtility.getQuery("SERVEROUTPUT_ON_COMMAND"))
								.append(QueryPropertiesUtility.getQuery("FEEDBACK_ON_COMMAND"))
								.append(QueryPropertiesUtility.getQuery("TIMING_ON_COMMAND"))
								.append(QueryPropertiesUtility.getQuery("SET_DEFINE_OFF")).append("SET SQLBLANKLINES ON\n")
								.append(String.format(QueryPropertiesUtility.getQuery("STARTING_MILESTONE"),
										"ctrl_object.sql".substring(0, "ctrl_object.sql".length() - 4)))
								.append(String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "IN_PROGRESS",
										"ctrl_object.sql".substring(0, "ctrl_object.sql".length() - 4)))
								.toString(), true);

				// Anonymous ArrayList subclass whose initializer adds one element, giving a
				// single-group list with only CTRL_OBJECT; the serialVersionUID is there because
				// ArrayList is Serializable.
				produceConfigurationDelta(configAnalysisModel, "ctrl_object.sql", new ArrayList<String>() {
					private static final long serialVersionUID = 1L;

					{
						add("CTRL_OBJECT");
					}
				}, monitor);
				// Footer for ctrl_object.sql: it marks the milestone COMPLETED, then closes it,
				// commits and stops spooling.
				writeToDisk(Paths.get(getDeltaRootPath(), "config").toString(), "ctrl_object.sql",
						new StringBuilder(String.valueOf(QueryPropertiesUtility.getQuery("SET_DEFINE_ON")))
								.append(String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "COMPLETED",
										"ctrl_object.sql".substring(0, "ctrl_object.sql".length() - 4)))
								.append(String.format(QueryPropertiesUtility.getQuery("COMPLETING_MILESTONE"),
										"ctrl_object.sql".substring(0, "ctrl_object.sql".length() - 4)))
								.append(QueryPropertiesUtility.getQuery("COMMIT_COMMAND"))
								.append(QueryPropertiesUtility.getQuery("SPOOL_OFF_COMMAND")).toString(),
						true);
				List<String> groups = configAnalysisModel.getGroups();
				if (groups != null && !groups.isEmpty()) {
					// CTRL_OBJECT was already written to ctrl_object.sql; if it was the only group
					// present, the emptiness check below skips config.sql entirely.
					groups.remove("CTRL_OBJECT");

					if (!groups.isEmpty()) {

						// Unlike the ctrl_object.sql header, this one has no SQLBLANKLINES
						// setting, and its milestone name is the literal "config" rather than a
						// stripped file name.
						writeToDisk(Paths.get(getDeltaRootPath(), "config").toString(), "config.sql",
								new StringBuilder(String.format(QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"), "logs",
										"&upgrade append")).append(QueryPropertiesUtility.getQuery("ERROR_COMMANDS"))
										.append(QueryPropertiesUtility.getQuery("SERVEROUTPUT_ON_COMMAND"))
										.append(QueryPropertiesUtility.getQuery("SET_DEFINE_OFF"))
										.append(QueryPropertiesUtility.getQuery("FEEDBACK_ON_COMMAND"))
										.append(QueryPropertiesUtility.getQuery("TIMING_ON_COMMAND"))
										.append(String.format(QueryPropertiesUtility.getQuery("STARTING_MILESTONE"), "config"))
										.append(String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"),
												"IN_PROGRESS", "config"))
										.toString(), true);

						produceConfigurationDelta(configAnalysisModel, "config.sql", groups, monitor);
						// This footer has no completing milestone and stops spooling before it
						// commits, whereas the ctrl_object.sql footer commits first.
						writeToDisk(Paths.get(getDeltaRootPath(), "config").toString(), "config.sql",
								new StringBuilder(String.valueOf(QueryPropertiesUtility.getQuery("SET_DEFINE_ON")))
										.append(String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"),
												"COMPLETED", "config"))
										.append(QueryPropertiesUtility.getQuery("SPOOL_OFF_COMMAND"))
										.append(QueryPropertiesUtility.getQuery("COMMIT_COMMAND")).toString(),
								true);
					}
				}
				/**
				 * regenerate triggers and packages for group CTRL_OBJECT
				 */
				Set<String> regenObjects = null;
				String commentStr = null;
				DataModelStepProducer sp = null;
				// The step context gets an empty map, a null second argument and the delta root
				// path; it is used only when CTRL_OBJECT has a delta.
				DataModelStepProducerContext dataModelStepContext = new DataModelStepProducerContext(
						new HashMap(), null,
						Paths.get(getDeltaRootPath()).toString());
				if (configAnalysisModel.getGroupDelta("CTRL_OBJECT") != null) {
					// Selects the added, modified or undefined CTRL_OBJECT entries, excluding any
					// whose name ends with _JN.
					regenObjects = getRegenObjects(configAnalysisModel.getGroupDelta("CTRL_OBJECT"));
					commentStr = "-- Scripts for regenerating triggers and packages for group CTRL_OBJECT --";

					monitor.setTaskName("Generating scripts for regenerating triggers and packages");
					// The producer is given the code generation package status read from the
					// target database along with the selected objects.
					sp = new RegenrateTriggersStepProducer(
							dataModelStepContext, regenObjects, EcCodeGenPackageStatusProvider.getEcCodeGenPackageStatus(getTarget()));
					// Nothing is written and the regeneration flag stays unset when no objects
					// were selected or the producer yields no steps.
					if (regenObjects == null || regenObjects.isEmpty() || sp.getSteps() == null || sp.getSteps().isEmpty() ) {
					} else {
						// The header and steps are written only if the common regeneration script
						// does not yet exist; when it already exists, nothing is added to it, but
						// the flag below is still set.
						if (!(new File(Paths.get(getDeltaRootPath(), "common", "regenerate_packages_triggers_post_PVT.sql")
								.toString())).exists()) {
							writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
									"regenerate_packages_triggers_post_PVT.sql",
									new StringBuilder(String.format(QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"), "logs",
											"&upgrade append")).append(QueryPropertiesUtility.getQuery("ERROR_COMMANDS"))
											.append(QueryPropertiesUtility.getQuery("SERVEROUTPUT_ON_COMMAND"))
											.append(String.format(QueryPropertiesUtility.getQuery("STARTING_MILESTONE"),
													"regenerate_packages_triggers_post_PVT.sql".substring(0,
															"regenerate_packages_triggers_post_PVT.sql".length() - 4)))
											.append(String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"),
													"IN_PROGRESS",
													"regenerate_packages_triggers_post_PVT.sql".substring(0,
															"regenerate_packages_triggers_post_PVT.sql".length() - 4)))
											.toString(),
									true);

							writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
									"regenerate_packages_triggers_post_PVT.sql", sp.getSteps(), commentStr, true);
						}
						setRegenObjectExists(true);
					}

				}
				monitor.setTaskName("Finished producing configuration delta files and its supporting contents");
			} catch (Exception e) {
				// Any failure, including a loader's SQLException, is rethrown with its message and
				// original cause.
				throw new DeltaContentGenerationException(e.getMessage(), e);
			}
			return DeltaContentStatus.YES;
		}

		// Reached only when the configurations map is null or empty.
		return DeltaContentStatus.NO;
	}

	/**
	 * Selects the names of CTRL_OBJECT delta entries with status ADDED, MODIFIED or UNDEFINED
	 * whose trimmed, upper-cased name does not end with _JN; every other status is left out. For
	 * example, a key "well_jn " marked ADDED is dropped, while "WELL" marked MODIFIED is kept.
	 * Kept names are returned exactly as their keys stand, untrimmed.
	 */
	public static Set<String> getRegenObjects(Map<String, ConfigurationItemGroupExtended> ctrlObjectDelta) {
		Set<String> result = new HashSet<String>();

		for (java.util.Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : ctrlObjectDelta.entrySet()) {
			ConfigurationItemGroupExtended ctrlObject = (deltaEntry.getValue());

			// Only consider objects that have been added, modified or are undefined
			ConfigurationItemStatus status = ctrlObject.getStatus();
			if (status == ConfigurationItemStatus.ADDED || status == ConfigurationItemStatus.MODIFIED
					|| status == ConfigurationItemStatus.UNDEFINED) {
				// Skip objects whose name ends with _JN
				if (!deltaEntry.getKey().trim().toUpperCase().endsWith("_JN")) {
					result.add((deltaEntry.getKey()));
				}
			}

		}

		return result;
	}

	/**
	 * Copies each loaded item group into the model under the group's own file name rather than its
	 * map key; a null or empty side is skipped.
	 */
	private void storeToConfigAnalysisModel(Map<String, ConfigurationItemGroup> sourceData,
			Map<String, ConfigurationItemGroup> targetData, ConfigurationAnalysisModel configAnalysisModel) throws IOException {

		if (sourceData != null && !sourceData.isEmpty()) {
			for (java.util.Map.Entry<String, ConfigurationItemGroup> itemGroup : sourceData.entrySet()) {
				configAnalysisModel.setSourceConfigFileContent(itemGroup.getValue().getFileName(), itemGroup.getValue());
			}
		}

		if (targetData != null && !targetData.isEmpty()) {
			for (java.util.Map.Entry<String, ConfigurationItemGroup> itemGroup : targetData.entrySet()) {
				configAnalysisModel.setTargetConfigFileContent(itemGroup.getValue().getFileName(), itemGroup.getValue());
			}
		}

	}

	/**
	 * Writes the script body for the given groups into config/outputFilename. In the first pass,
	 * added steps, then modified steps, then merged added-and-deleted steps are written for each
	 * group in dependency sequence. In the second pass, deleted steps are written for the groups
	 * in reverse sequence. Each step emits a PROMPT line with its description followed by its
	 * query, and steps with a blank query are skipped.
	 */
	private void produceConfigurationDelta(ConfigurationAnalysisModel configAnalysisModel, String outputFilename, List<String> groups,
			DeltaGenerationProgressMonitor monitor) throws SQLException, IOException {

		// Producer to help with configuration data manipulation
		ConfigurationSettingGroupSQLDeltaStepProducer stepProducer = new ConfigurationSettingGroupSQLDeltaStepProducer();

		if (groups != null && !groups.isEmpty()) {
			monitor.setTaskName("Fetching audit columns for configuration");

			// Audit column status is read from the target database once, for all tables and views
			// in the model, and the same map is shared by every step.
			AuditColumnsStatusProvider auditProvider = new AuditColumnsStatusProvider(getTarget());
			Map<String, AuditColumnsStatus> configurationAuditColumns = auditProvider
					.getAuditColumnsStatus(configAnalysisModel.getAllTablesOrViews());

			/* Process Added and Modified differences */
			List<String> groupSequence = configAnalysisModel.getRelationProvider().getGroupSequenceInSelection(groups);
			// A comment header is written for each group with a non-empty delta before its steps
			// are generated, so it appears even if every step's query turns out blank.
			for (String inSequenceGroup : groupSequence) {

				// Fetch configuration delta for the group
				Map<String, ConfigurationItemGroupExtended> groupDelta = configAnalysisModel.getGroupDelta(inSequenceGroup);
				ConfigurationSettingGroup configGroup = configAnalysisModel.getGroupSetting(inSequenceGroup);

				List<Pair<String, String>> relations = configAnalysisModel.getRelationProvider().getRelationsInGroup(inSequenceGroup,
						true);

				if (groupDelta == null || groupDelta.isEmpty())
					continue;

				String commentStr = String.format("-- Script for applying configuration delta for group %s -- ", inSequenceGroup);

				monitor.setTaskName(
						String.format("Generating scripts for configuration delta for group %s please wait", inSequenceGroup));

				writeToDiskConfig(Paths.get(getDeltaRootPath(), "config").toString(), outputFilename,
						new StringBuilder(System.lineSeparator()).append(commentStr).append(System.lineSeparator()).toString(), "", true);

				for (ConfigurationSettingSQLDeltaExecutionStepContext step : stepProducer.getAddedSteps(groupDelta, inSequenceGroup,
						configGroup, relations, configAnalysisModel, groupDelta)) {
					// Only added steps report the current OBJECT_NAME to the monitor.
					if (step.getDeltaConfigurationItem() != null && step.getDeltaConfigurationItem().getPropertyValue("OBJECT_NAME") != null) {
						monitor.setTaskName(new StringBuilder("Current Object Name: ")
								.append(step.getDeltaConfigurationItem().getPropertyValue("OBJECT_NAME").toString()).toString());
					}
					step.setAuditCols(configurationAuditColumns);
					// The folder name is built from the current time for each step, so steps
					// written in different minutes carry different revision texts.
					String deltaFolderName = new StringBuilder("UTSQLDelta_")
							.append(new SimpleDateFormat("yyyyMMddhhmm").format(new Date())).toString();
					step.setDeltaFolderName(deltaFolderName);
					String revText = new StringBuilder("Created or updated by ").append(deltaFolderName).toString();

					step.setRevText(revText);

					step.setRunAsMode(runAsMode);
					step.setSourceDatabase(getSource());
					String query = step.getQueryToExecuteNParams();

					// Steps whose generated query is null or blank produce neither a PROMPT line
					// nor a query.
					if (query == null || StringUtils.isBlank(query))
						continue;

					writeToDiskConfig(Paths.get(getDeltaRootPath(), "config").toString(), outputFilename,
							new StringBuilder(System.lineSeparator()).append("PROMPT '").append(step.getDescription()).append("'")
									.append(System.lineSeparator()).toString(),
							"", true);

					writeToDiskConfig(Paths.get(getDeltaRootPath(), "config").toString(), outputFilename, query, "", true);
				}

				// Modified steps for the same group are written after all of its added steps,
				// using the same per-step setup.
				for (ConfigurationSettingSQLDeltaExecutionStepContext step : stepProducer.getModifiedSteps(groupDelta, inSequenceGroup,
						configGroup, relations, configAnalysisModel, groupDelta)) {
					step.setAuditCols(configurationAuditColumns);
					String deltaFolderName = new StringBuilder("UTSQLDelta_")
							.append(new SimpleDateFormat("yyyyMMddhhmm").format(new Date())).toString();
					step.setDeltaFolderName(deltaFolderName);
					String revText = new StringBuilder("Created or updated by ").append(deltaFolderName).toString();

					step.setRevText(revText);

					step.setRunAsMode(runAsMode);
					step.setSourceDatabase(getSource());
					String query = step.getQueryToExecuteNParams();

					if (query == null || StringUtils.isBlank(query))
						continue;

					writeToDiskConfig(Paths.get(getDeltaRootPath(), "config").toString(), outputFilename,
							new StringBuilder(System.lineSeparator()).append("PROMPT '").append(step.getDescription()).append("'")
									.append(System.lineSeparator()).toString(),
							"", true);

					writeToDiskConfig(Paths.get(getDeltaRootPath(), "config").toString(), outputFilename, query, "", true);
				}

				// Third pass over the group, for modified steps the producer derives by merging
				// added and deleted items, written after the plain modified steps.
				for (ConfigurationSettingSQLDeltaExecutionStepContext step : stepProducer.getModifiedStepsByMergingAddedNDeleted(
						groupDelta, inSequenceGroup, configGroup, relations, configAnalysisModel, groupDelta)) {
					step.setAuditCols(configurationAuditColumns);
					String deltaFolderName = new StringBuilder("UTSQLDelta_")
							.append(new SimpleDateFormat("yyyyMMddhhmm").format(new Date())).toString();
					step.setDeltaFolderName(deltaFolderName);
					String revText = new StringBuilder("Created or updated by ").append(deltaFolderName).toString();

					step.setRevText(revText);

					step.setRunAsMode(runAsMode);
					step.setSourceDatabase(getSource());
					String query = step.getQueryToExecuteNParams();

					if (query == null || StringUtils.isBlank(query))
						continue;

					writeToDiskConfig(Paths.get(getDeltaRootPath(), "config").toString(), outputFilename,
							new StringBuilder(System.lineSeparator()).append("PROMPT '").append(step.getDescription()).append("'")
									.append(System.lineSeparator()).toString(),
							"", true);

					writeToDiskConfig(Paths.get(getDeltaRootPath(), "config").toString(), outputFilename, query, "", true);
				}
			}

			// Deletions run in the reverse of the group sequence used above, so a group written
			// first for additions is written last for deletions.
			Collections.reverse(groupSequence);

			for (String inSequenceGroup : groupSequence) {

				// Fetch configuration delta for the group
				Map<String, ConfigurationItemGroupExtended> groupDelta = configAnalysisModel.getGroupDelta(inSequenceGroup);
				ConfigurationSettingGroup configGroup = configAnalysisModel.getGroupSetting(inSequenceGroup);

				List<Pair<String, String>> relations = configAnalysisModel.getRelationProvider().getRelationsInGroup(inSequenceGroup,
						true);

				if (groupDelta == null || groupDelta.isEmpty())
					continue;

				List<ConfigurationSettingSQLDeltaExecutionStepContext> deletedSteps = stepProducer.getDeletedSteps(groupDelta,
						inSequenceGroup, configGroup, relations, configAnalysisModel, groupDelta);

				// Unlike the forward pass, a group's header is written only when it actually has
				// deleted steps.
				if (deletedSteps == null || deletedSteps.isEmpty())
					continue;

				String commentStr = String.format("-- Script for applying configuration delta for group %s -- ", inSequenceGroup);

				monitor.setTaskName(String.format("Generating script for deletion of configuration delta for group %s please wait",
						inSequenceGroup));

				writeToDiskConfig(Paths.get(getDeltaRootPath(), "config").toString(), outputFilename,
						new StringBuilder(System.lineSeparator()).append(commentStr).append(System.lineSeparator()).toString(), "", true);
				for (ConfigurationSettingSQLDeltaExecutionStepContext step : deletedSteps) {
					step.setAuditCols(configurationAuditColumns);
					String deltaFolderName = new StringBuilder("UTSQLDelta_")
							.append(new SimpleDateFormat("yyyyMMddhhmm").format(new Date())).toString();
					step.setDeltaFolderName(deltaFolderName);
					String revText = new StringBuilder("Created or updated by ").append(deltaFolderName).toString();

					step.setRevText(revText);
					// Deleted steps get the same audit columns, folder name, revision text and
					// source database as the forward steps, but no run mode is set on them here.
					step.setSourceDatabase(getSource());
					String query = step.getQueryToExecuteNParams();

					if (query == null || StringUtils.isBlank(query))
						continue;

					writeToDiskConfig(Paths.get(getDeltaRootPath(), "config").toString(), outputFilename,
							new StringBuilder(System.lineSeparator()).append("PROMPT '").append(step.getDescription()).append("'")
									.append(System.lineSeparator()).toString(),
							"", true);

					writeToDiskConfig(Paths.get(getDeltaRootPath(), "config").toString(), outputFilename, query, "", true);
				}

			}
		}
	}
}
