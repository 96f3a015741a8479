/*
 * Builds a delta package on disk from the compare results handed in through the setters, after the
 * constructor has supplied the two open databases. generateDelta merges the table and package,
 * trigger and view differences into one list. It gives each generator only its own kind, in either
 * the SQL*Plus or the YAML layout. It then adds the differences workbook, the execution
 * configuration and, in upgrade mode, the upgrade content, and finishes with the stamp. The SQL
 * generators talk to each other through static state on their base classes, so their call order in
 * generateSqlDelta is fixed.
 */
package com.ec.upgrade.batch.create.main;

import com.ec.upgrade.batch.deploy.main.DeltaPackageType;
import com.ec.upgrade.batch.model.CMTConfigGroupTreeModel;
import com.ec.upgrade.batch.model.CMTConfigRelatedTreeModel;
import com.ec.upgrade.batch.model.ClassSummaryModel;
import com.ec.upgrade.batch.model.ConfigMetaInfo;
import com.ec.upgrade.batch.model.ConfigurationModel;
import com.ec.upgrade.batch.model.ConfigurationSettingGroupModel;
import com.ec.upgrade.batch.model.DataModelSummaryModel;
import com.ec.upgrade.batch.model.PTVModel;
import com.ec.upgrade.commons.DeltaPackageConstants;
import com.ec.upgrade.deploy.model.DeltaExecutionConfiguration;
import com.ec.upgrade.deploy.model.DeployModeStatus;
import com.ec.upgrade.deploy.model.ToolRunningMode;
import com.ec.upgrade.deploy.sql.MilestoneUtils;
import com.ec.upgrade.diff.AbstractDeltaContentGenerator;
import com.ec.upgrade.diff.ClassDeltaContentGenerator;
import com.ec.upgrade.diff.ClassDeltaGenerationContext;
import com.ec.upgrade.diff.ConfigurationGroupDeltaContentGenerator;
import com.ec.upgrade.diff.ConfigurationGroupDeltaGenerationContext;
import com.ec.upgrade.diff.DataMigrationDeltaContentGenerator;
import com.ec.upgrade.diff.DataModelDeltaContentGenerator;
import com.ec.upgrade.diff.DbObjectsSummaryGenerator;
import com.ec.upgrade.diff.DeclaredTypeDeltaContentGenerator;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.diff.DeltaGenerationProgressMonitor;
import com.ec.upgrade.diff.PackageDeltaContentGenerator;
import com.ec.upgrade.diff.TriggerDeltaContentGenerator;
import com.ec.upgrade.diff.ViewDeltaContentGenerator;
import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.diff.sql.AbstractDeltaContentSQLGenerator;
import com.ec.upgrade.diff.sql.ClassConfigurationSQLGenerator;
import com.ec.upgrade.diff.sql.ConfigurationGroupSQLContentGenerator;
import com.ec.upgrade.diff.sql.DataModelSQLContentGenerator;
import com.ec.upgrade.diff.sql.DeclaredTypeSQLContentGenerator;
import com.ec.upgrade.diff.sql.PackageSQLContentGenerator;
import com.ec.upgrade.diff.sql.PostClassConfigurationSQLGenerator;
import com.ec.upgrade.diff.sql.PostConfigurationGroupSQLContentGenerator;
import com.ec.upgrade.diff.sql.PostPackageSQLContentGenerator;
import com.ec.upgrade.diff.sql.PreDataModelDeltaSQLContentGenerator;
import com.ec.upgrade.diff.sql.TriggerSQLContentGenerator;
import com.ec.upgrade.diff.sql.ViewSQLContentGenerator;
import com.ec.upgrade.ecconfig.DataMigrationScriptCollector;
import com.ec.upgrade.ecconfig.configuration.SelectedConfigurationElementsProvider;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.licensing.DeltaAssetManager;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.repository.SoftwareModuleProvider;
import com.ec.upgrade.repository.UpgradePackageProvider;
import com.ec.upgrade.repository.UpgradePathProvider;
import com.ec.upgrade.repository.model.SoftwareRelease;
import com.ec.upgrade.schema.DeltaExecutionConfigSerializationProvider;
import com.ec.upgrade.schema.dto.DbObjectType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the delta package of a create run from the differences the compares found. Each model
 * is set only when it has differences, so any of them may be null.
 */
public class SummaryMain {
	private static final ILogger LOGGER = LoggerFactory.getLogger(SummaryMain.class);

	/** The differences workbook, one sheet per kind of database object. */
	public static final String SUMMARY_REPORT_FILE = "DeltaSummary.xls";

	/**
	 * Supplies the source and target databases and the chosen package type; it is read on every
	 * generateDelta call.
	 */
	private final ConnectionModelMain connectionModel;
	/**
	 * A null model means that kind was not compared, and generateDelta then takes nothing from it.
	 */
	private DataModelSummaryModel dataModelModel;
	private PTVModel ptvModel;
	private ClassSummaryModel classSelectionModel;
	private ConfigurationSettingGroupModel configurationSettingGroupModel;
	private ConfigurationModel configurationModel;

	/**
	 * Folder and milestone name of each script of the SQL package that updates a milestone, in the
	 * order the scripts run.
	 */
	private static final String[][] SQL_MILESTONES = { { "datamodel", "PreUpgrade" },
			{ "common", "drop_auto_generated_jn_pinc_triggers" }, { "datamodel", "datamodel" }, { "datamodel", "declaredtypes" },
			{ "source", "packages" }, { "source", "views" }, { "source", "triggers" }, { "config", "ctrl_object" },
			{ "config", "config" }, { "common", "regenerate_packages_triggers_post_PVT" },
			{ "common", "drop_auto_generated_regenerate_journal_pinc_triggers" }, { "config", "class_configuration" },
			{ "datamodel", "drop_columns_tables" } };

	/**
	 * Receives each generator's progress messages and only logs them at INFO; it is shared by
	 * every generator of a run.
	 */
	private final DeltaGenerationProgressMonitor monitor = task -> LOGGER.log(LogType.INFO, task);

	public SummaryMain(ConnectionModelMain connectionModel) {
		this.connectionModel = connectionModel;
	}

	public void setDataModelModel(DataModelSummaryModel dataModelModel) {
		this.dataModelModel = dataModelModel;
	}

	public void setPtvModel(PTVModel ptvModel) {
		this.ptvModel = ptvModel;
	}

	public void setClassSelectionModel(ClassSummaryModel classSelectionModel) {
		this.classSelectionModel = classSelectionModel;
	}

	public void setConfigurationSettingGroupModel(ConfigurationSettingGroupModel configurationSettingGroupModel) {
		this.configurationSettingGroupModel = configurationSettingGroupModel;
	}

	public void setConfigurationModel(ConfigurationModel configurationModel) {
		this.configurationModel = configurationModel;
	}

	/**
	 * Writes the package into DELTA_PATH/DELTA_FOLDER_NAME, each generator given only its own kind
	 * of differences, then the differences workbook, the execution configuration for the deploy
	 * run and, last, the package stamp.
	 */
	public void generateDelta() throws DeltaContentGenerationException {
		ConfigMetaInfo metaInfo = ConfigMetaInfo.getInstance();
		// Both settings are trimmed, so surrounding spaces in the properties file do not reach the
		// folder name.
		String deltaRootPath = Paths.get(metaInfo.getDeltaPath().trim(), metaInfo.getDeltaFolderName().trim()).toString();
		// Creates any missing parent folders before a generator writes into the package root.
		Paths.get(deltaRootPath).toFile().mkdirs();
		Database source = connectionModel.getSource().getDatabase();
		Database target = connectionModel.getTarget().getDatabase();

		// Holds table, declared type, view, package and trigger differences together; ofType
		// splits them per generator.
		List<DbObjectDiff> dbObjectDiffs = new ArrayList<>();
		if (dataModelModel != null) {
			dbObjectDiffs.addAll(dataModelModel.getDifferences());
		}
		if (ptvModel != null) {
			dbObjectDiffs.addAll(ptvModel.getDifferences());
		}

		LOGGER.log(LogType.INFO, "Generating the delta package in " + deltaRootPath);
		if (connectionModel.getDeltaPackageType() == DeltaPackageType.SQL) {
			// Any run mode other than UPGRADE is mapped to the configuration management deploy
			// mode.
			generateSqlDelta(deltaRootPath, source, target, dbObjectDiffs, metaInfo.getRunAsMode() == ToolRunningMode.UPGRADE
					? DeployModeStatus.UPGRADE_MODE : DeployModeStatus.CONFIGURATION_MANAGEMENT_MODE);
		} else {
			// Each YAML generator receives a fresh list filtered by type, so a type with no
			// differences gets an empty list rather than null.
			new DataModelDeltaContentGenerator(deltaRootPath, source, target).generate(ofType(dbObjectDiffs, DbObjectType.TABLE), monitor);
			new DeclaredTypeDeltaContentGenerator(deltaRootPath, source, target).generate(ofType(dbObjectDiffs, DbObjectType.USER_DECLARED), monitor);
			new ViewDeltaContentGenerator(deltaRootPath, source, target).generate(ofType(dbObjectDiffs, DbObjectType.VIEW), monitor);
			new PackageDeltaContentGenerator(deltaRootPath, source, target).generate(ofType(dbObjectDiffs, DbObjectType.PACKAGE), monitor);
			new TriggerDeltaContentGenerator(deltaRootPath, source, target).generate(ofType(dbObjectDiffs, DbObjectType.TRIGGER), monitor);
			new ClassDeltaContentGenerator(deltaRootPath, source, target).generate(getClassContext(), monitor);
			ConfigurationGroupDeltaGenerationContext configurationContext = getConfigurationContext();
			// The configuration generator runs only when both configuration models were set,
			// because getConfigurationContext returns null otherwise.
			if (configurationContext != null) {
				new ConfigurationGroupDeltaContentGenerator(deltaRootPath, source, target).generate(configurationContext, monitor);
			}
		}

		if (!dbObjectDiffs.isEmpty()) {
			Map<String, List<DbObjectDiff>> sheets = new LinkedHashMap<>();
			// Sheets follow the declaration order of DbObjectType, and types with no differences
			// get no sheet; with only VIEW and TABLE differences, the workbook has exactly those
			// two sheets.
			for (DbObjectType type : DbObjectType.values()) {
				List<DbObjectDiff> sheet = ofType(dbObjectDiffs, type);
				if (!sheet.isEmpty()) {
					sheets.put(type.toString(), sheet);
				}
			}
			new DbObjectsSummaryGenerator(Paths.get(deltaRootPath, SUMMARY_REPORT_FILE).toString()).generateExcelReport(sheets);
		}

		// The execution configuration is written for every package type and run mode.
		writeDeltaFile(deltaRootPath, DeltaPackageConstants.DELTA_EXECUTION_CONFIG_FILE, new DeltaExecutionConfigSerializationProvider()
				.serialize(new DeltaExecutionConfiguration(true, metaInfo.getRunAsMode(), false)));
		if (metaInfo.getRunAsMode() == ToolRunningMode.UPGRADE) {
			generateUpgradeContent(metaInfo, deltaRootPath, source, target);
		}
		// Coming after the upgrade content, this stamp is computed only once every other file of
		// the run has been written.
		writeDeltaFile(deltaRootPath, DeltaAssetManager.PACKAGE_CHECKSUM_FILE, new DeltaAssetManager(deltaRootPath).stamp(null));
		LOGGER.log(LogType.INFO, "The delta package is written to " + deltaRootPath);
	}

	/**
	 * Writes the SQL*Plus scripts of the package. The generators share static state, which fixes
	 * their order: the data model first (it publishes its step context, the objects to drop and
	 * its file list), then the class, object and configuration scripts, the post scripts that read
	 * what those published, and last the milestone table of the scripts written.
	 */
	private void generateSqlDelta(String deltaRootPath, Database source, Database target, List<DbObjectDiff> dbObjectDiffs,
			DeployModeStatus mode) throws DeltaContentGenerationException {
		// Both static flags must be set before any SQL generator runs, because they are class-wide
		// and outlive this call.
		List<DbObjectDiff> tableDiffs = ofType(dbObjectDiffs, DbObjectType.TABLE);
		ClassDeltaGenerationContext classContext = getClassContext();
		AbstractDeltaContentSQLGenerator.setDataModelAnalysisModelPresent(!tableDiffs.isEmpty());
		AbstractDeltaContentSQLGenerator.setClassAnalysisModelPresent(classContext != null);

		new PreDataModelDeltaSQLContentGenerator(deltaRootPath, source, target).generate(null, monitor);
		new DataModelSQLContentGenerator(deltaRootPath, source, target, DeltaPackageType.SQL.name()).generate(tableDiffs, monitor);
		new DeclaredTypeSQLContentGenerator(deltaRootPath, source, target).generate(ofType(dbObjectDiffs, DbObjectType.USER_DECLARED), monitor);
		new ClassConfigurationSQLGenerator(deltaRootPath, source, target, mode).generate(classContext, monitor);
		new PackageSQLContentGenerator(deltaRootPath, source, target).generate(ofType(dbObjectDiffs, DbObjectType.PACKAGE), monitor);
		new ViewSQLContentGenerator(deltaRootPath, source, target).generate(ofType(dbObjectDiffs, DbObjectType.VIEW), monitor);
		new TriggerSQLContentGenerator(deltaRootPath, source, target).generate(ofType(dbObjectDiffs, DbObjectType.TRIGGER), monitor);
		new ConfigurationGroupSQLContentGenerator(deltaRootPath, source, target, mode).generate(getConfigurationContext(), monitor);
		// getDataModelStepContext is read only here, after DataModelSQLContentGenerator has run,
		// so it holds what that generator published in this run.
		new PostPackageSQLContentGenerator(deltaRootPath, source, target).generate(AbstractDeltaContentGenerator.getDataModelStepContext(), monitor);
		new PostConfigurationGroupSQLContentGenerator(deltaRootPath, source, target, mode)
				.generate(AbstractDeltaContentGenerator.getDataModelStepContext(), monitor);
		new PostClassConfigurationSQLGenerator(deltaRootPath, source, target, mode).generate(classContext, monitor);

		// Key "datamodel" also adds a row for each data model step script.
		Map<String, String> milestones = new LinkedHashMap<>();
		// A milestone gets a row only if its script file exists, and LinkedHashMap keeps the
		// SQL_MILESTONES order. For example, if only datamodel/datamodel.sql and source/views.sql
		// were written, the map is {datamodel=datamodel, views=views}.
		for (String[] script : SQL_MILESTONES) {
			if (Files.exists(Paths.get(deltaRootPath, script[0], script[1] + ".sql"))) {
				milestones.put(script[1], script[1]);
			}
		}
		new MilestoneUtils(deltaRootPath).writeMilestoneTableProcedure(milestones);
	}

	/**
	 * Upgrade mode: copies the data migration scripts of the releases after UPGRADE_FROM_RELEASE
	 * on the upgrade path (read from the release catalogue of the source) into
	 * DataMigrationScripts/, and writes the upgrade zip of that path into the package. A missing or
	 * unknown setting stops this part with the reason logged; the delta stays as written.
	 */
	private void generateUpgradeContent(ConfigMetaInfo metaInfo, String deltaRootPath, Database source, Database target) {
		String repositoryPath = metaInfo.getRepositoryPath();
		String from = metaInfo.getUpgradeFromRelease();
		String to = metaInfo.getUpgradeToRelease();
		String module = metaInfo.getUpgradeModule();
		try {
			// The settings are never null because ConfigMetaInfo returns "" for an absent one, so
			// an isEmpty check is enough.
			if (repositoryPath.isEmpty() || from.isEmpty() || to.isEmpty() || module.isEmpty()) {
				throw new IllegalArgumentException(String.format("%s, %s, %s and %s must be set in upgradeConfig.properties",
						ConfigMetaInfo.REPOSITORY_PATH, ConfigMetaInfo.UPGRADE_FROM_RELEASE, ConfigMetaInfo.UPGRADE_TO_RELEASE,
						ConfigMetaInfo.UPGRADE_MODULE));
			}
			if (!Files.isDirectory(Paths.get(repositoryPath))) {
				throw new IllegalArgumentException("No repository folder " + repositoryPath);
			}
			UpgradePathProvider pathProvider = new UpgradePathProvider(source);
			// The path is looked up in the source database, so the releases must be known there.
			List<SoftwareRelease> path = pathProvider.getShortestPath(from, to);
			if (path == null || path.isEmpty()) {
				throw new IllegalArgumentException(String.format("No upgrade path from release %s to release %s", from, to));
			}
			// An empty list of relevant modules is taken to mean the module code is unknown.
			if (new SoftwareModuleProvider(source).getRelevantModules(module).isEmpty()) {
				throw new IllegalArgumentException("Unknown module " + module);
			}
			List<String> releases = new ArrayList<>();
			// The first release of the path is skipped; a path [A, B, C] from A yields releases
			// [B, C].
			for (SoftwareRelease release : path.subList(1, path.size())) {
				releases.add(release.getName());
			}
			new DataMigrationDeltaContentGenerator(deltaRootPath, source, target, releases, repositoryPath)
					.generate(new DataMigrationScriptCollector().collectScripts(repositoryPath, releases, module), monitor);
			new UpgradePackageProvider(pathProvider).generatePackage(from, to, module, repositoryPath, deltaRootPath);
			LOGGER.log(LogType.INFO, String.format("The upgrade package from release %s to release %s is written", from, to));
		} catch (IllegalArgumentException | IllegalStateException | SQLException | IOException | DeltaContentGenerationException e) {
			LOGGER.log(LogType.ERROR, "No upgrade content is written: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null when no class compare ran; the SQL branch turns that into the class-analysis
	 * flag.
	 */
	private ClassDeltaGenerationContext getClassContext() {
		return classSelectionModel == null ? null
				: new ClassDeltaGenerationContext(classSelectionModel.getSourceConfiguration(), classSelectionModel.getTargetConfiguration());
	}

	// The checked configuration with the differences of its groups, or null when none was compared.
	private ConfigurationGroupDeltaGenerationContext getConfigurationContext() {
		if (configurationModel == null || configurationSettingGroupModel == null) {
			return null;
		}
		// Only the configuration elements of the checked keys go into the context, while the
		// differences and schema cover every compared group.
		ConfigurationGroupDeltaGenerationContext context = new ConfigurationGroupDeltaGenerationContext();
		context.setConfigurations(new SelectedConfigurationElementsProvider().process(getSelectedConfigurationKeys(),
				configurationModel.getConfiguration()));
		context.setDifferences(configurationSettingGroupModel.getDifferences());
		context.setSchema(configurationSettingGroupModel.getSchema());
		return context;
	}

	// Group and related keys of the checked configuration, each once.
	private List<String> getSelectedConfigurationKeys() {
		// Bundle nodes, and any other checked object, are skipped because key stays null. Group
		// and related keys share one list, so a related key equal to a group key is kept once.
		// Order follows the first checking.
		List<String> selected = new ArrayList<>();
		for (Object checked : configurationModel.getCheckedObjsList()) {
			String key = null;
			if (checked instanceof CMTConfigGroupTreeModel) {
				key = ((CMTConfigGroupTreeModel) checked).getKey();
			} else if (checked instanceof CMTConfigRelatedTreeModel) {
				key = ((CMTConfigRelatedTreeModel) checked).getKey();
			}
			if (key != null && !selected.contains(key)) {
				selected.add(key);
			}
		}
		return selected;
	}

	/**
	 * Returns a new list that keeps the input order; an empty input or no match gives an empty
	 * list, never null.
	 */
	private static List<DbObjectDiff> ofType(List<DbObjectDiff> diffs, DbObjectType type) {
		List<DbObjectDiff> result = new ArrayList<>();
		for (DbObjectDiff diff : diffs) {
			if (diff.getType() == type) {
				result.add(diff);
			}
		}
		return result;
	}

	/**
	 * Writes content as UTF-8, creating the file or truncating an existing one. An IOException is
	 * rethrown as DeltaContentGenerationException so callers deal with one exception type.
	 */
	private static void writeDeltaFile(String deltaRootPath, String fileName, String content) throws DeltaContentGenerationException {
		try {
			Files.write(Paths.get(deltaRootPath, fileName), content.getBytes(StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new DeltaContentGenerationException(e.getMessage(), e);
		}
	}
}
