/*
 * Runs the headless delta creation: it connects to the source and target databases, runs each
 * comparison the configuration options select, and hands the results to a SummaryMain that
 * generates the delta package. The data model, packages/views/triggers and class comparisons each
 * go through their own summary helper, and a result reaches SummaryMain only when it has
 * differences. For configuration settings, all bundles, groups and related items from
 * ConfigurationSettings.yml are taken as selected. The tables and views they need are read from
 * the source database into one schema, and each group is compared separately. A failed connection,
 * a schema read failure or any group comparison error ends the run before generateDelta is called.
 */
package com.ec.upgrade.batch.create.main;

import com.ec.upgrade.batch.model.CMTConfigBundleTreeModel;
import com.ec.upgrade.batch.model.CMTConfigGroupTreeModel;
import com.ec.upgrade.batch.model.CMTConfigRelatedTreeModel;
import com.ec.upgrade.batch.model.ClassSummaryModel;
import com.ec.upgrade.batch.model.ConfigMetaInfo;
import com.ec.upgrade.batch.model.ConfigurationModel;
import com.ec.upgrade.batch.model.ConfigurationSettingGroupModel;
import com.ec.upgrade.batch.model.ConnectionMain;
import com.ec.upgrade.batch.model.DataModelSummaryModel;
import com.ec.upgrade.batch.model.PTVModel;
import com.ec.upgrade.deploy.UtilityMethods;
import com.ec.upgrade.diff.CompareException;
import com.ec.upgrade.diff.ConfigurationSettingGroupCompareExecutor;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.exception.TimeoutException;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.schema.ConfigurationSettingSchemaProvider;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.io.File;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * This class is used to create delta package through command line
 */
public class DeltaCreationApplicationMain {
	private static final ILogger LOGGER = LoggerFactory.getLogger(DeltaCreationApplicationMain.class);

	/**
	 * Starts the headless creation run in the working directory, which holds upgradeConfig.properties.
	 */
	public static void main(String[] args) throws DeltaContentGenerationException {
		new DeltaCreationApplicationMain().execute();
	}

	/**
	 * Steps run in a fixed order: connect, check that an option is selected, create the delta
	 * folder, run the data model, PTV, class and configuration comparisons, and finally call
	 * generateDelta. Each early return skips delta generation.
	 */
	public void execute() throws DeltaContentGenerationException {

		try {
			LOGGER.log(LogType.INFO, "The tool is launched in headless Creation mode.");

			ConnectionModelMain connectionModel = connectToDb();

			if (connectionModel == null) {
				LOGGER.log(LogType.ERROR, "Could not connect to the database");
				return;
			}

			// Initialize summary screen
			SummaryMain summaryMain = new SummaryMain(connectionModel);

			if (!connectionModel.getDbSelectOptions().isAnyOptionSelected()) {
				LOGGER.log(LogType.ERROR, "No database objects mentioned in upgradeConfig.properties file for comparison.");
				return;
			}
			
			ConfigMetaInfo metaInfo = ConfigMetaInfo.getInstance();
			// Both configured parts are trimmed before joining, so surrounding whitespace in the
			// properties does not end up in the folder path.
			String deltaRootPath = Paths.get(metaInfo.getDeltaPath().trim(), metaInfo.getDeltaFolderName().trim()).toString();

			File directory = new File(deltaRootPath);
			if (!directory.exists()) {
				directory.mkdirs();
			}

			// Data Model comparision
			if (connectionModel.getDbSelectOptions().isDataModelSelected()) {
				LOGGER.log(LogType.INFO, "Comparing data model objects on source and target..");
				DataModelSummaryModel dataModelModel = getDataModelDifferences(connectionModel);
				// Store data model details to summary page
				if (dataModelModel.getDifferences() != null && !dataModelModel.getDifferences().isEmpty()) {
					summaryMain.setDataModelModel(dataModelModel);
				}
				
				LOGGER.log(LogType.INFO, String.format("The total data model differences found are %s", dataModelModel.getDifferences().size()));
			}

			// PTV comparison
			if (connectionModel.getDbSelectOptions().isViewsPackagesTriggersSelected()) {
				LOGGER.log(LogType.INFO, "Comparing PVT objects on source and target..");
				PTVModel ptvModel = getPTVDifferences(connectionModel);
				// store PVT details to summary page
				if (ptvModel.getDifferences() != null && !ptvModel.getDifferences().isEmpty()) {
					summaryMain.setPtvModel(ptvModel);
				}
				
				LOGGER.log(LogType.INFO, String.format("The total Packages/Views/Triggers differences found are %s", ptvModel.getDifferences().size()));
			}

			// Class comparison
			if (connectionModel.getDbSelectOptions().isClassSelected()) {
				LOGGER.log(LogType.INFO, "Comparing Class Configuration objects on source and target..");
				
				ClassSummaryModel classSummaryModel = getClassDifferences(connectionModel);
				// store class configuration details to summary page
				if (classSummaryModel.getDifferences() != null && !classSummaryModel.getDifferences().isEmpty()) {
					summaryMain.setClassSelectionModel(classSummaryModel);
				}

				LOGGER.log(LogType.INFO, String.format("The total Class configurations differences found are %s", classSummaryModel.getDifferences().size()));
			}

			if (connectionModel.getDbSelectOptions().isConfigurationsSelected()) {
				LOGGER.log(LogType.INFO, "Reading database model for changed configuration tables/views");
				ConfigurationModel configurationModel = new ConfigurationModel();
				configurationModel.setConfiguration(loadConfiguration());

				// get selected groups
				List<String> selectedGroups = new ArrayList<>();
				List<String> selectedRelateds = new ArrayList<>();
				List<String> fullSelection = new ArrayList<String>();

				// With no user selection in headless mode, every bundle, each object in its groups
				// and each related item of a group is added to the checked list. Group keys go to
				// selectedGroups, related keys go to selectedRelateds, and both go to
				// fullSelection, which may hold the same name more than once.
				for (Map.Entry<String, CMTConfigBundleTreeModel> bndl : configurationModel.getBundles().entrySet()) {
					configurationModel.getCheckedObjsList().add(bndl.getValue());

					for (Object obj : bndl.getValue().getGroups()) {
						configurationModel.getCheckedObjsList().add(obj);

						// Only group tree models contribute keys; other objects in a bundle's
						// groups are still checked, but neither their keys nor their related items
						// are collected.
						if (obj instanceof CMTConfigGroupTreeModel) {
							String key = ((CMTConfigGroupTreeModel) obj).getKey();
							selectedGroups.add(key);
							fullSelection.add(key);

							CMTConfigGroupTreeModel model = (CMTConfigGroupTreeModel) obj;
							for (Object object : model.getRelated()) {
								if (object instanceof CMTConfigRelatedTreeModel) {
									String keyRelated = ((CMTConfigRelatedTreeModel) object).getKey();
									selectedRelateds.add(keyRelated);
									fullSelection.add(keyRelated);

									configurationModel.getCheckedObjsList().add(object);
								}
							}
						}
					}
				}

				ConfigurationSettingGroupModel configurationSettingGroupModel = new ConfigurationSettingGroupModel();

				ConfigurationSettingSchemaProvider sProvider = new ConfigurationSettingSchemaProvider(
						connectionModel.getSource().getDatabase(), configurationModel.getConfiguration());

				// filter out tables/views what we do not have in schema model yet
				List<String> loadTablesOrViews = new ArrayList<>();

				// Only names not already in the model's schema are queried, each once, keeping the
				// database read to what is missing.
				Schema currentSchema = configurationSettingGroupModel.getSchema();
				// For example, a fullSelection of A, B, A checked against a schema that already
				// holds B queues only A.
				for (String tableOrViewName : fullSelection) {
					if (!currentSchema.hasTable(tableOrViewName) && !loadTablesOrViews.contains(tableOrViewName)) {
						loadTablesOrViews.add(tableOrViewName);
					}
				}

				try {
					// The partial schema is read from the source database only, and its tables are
					// merged into the model's schema, which every group comparison below shares.
					Schema partial = sProvider.build(loadTablesOrViews);
					if (partial.hasTables()) {
						for (Map.Entry<String, Table> tableEntry : partial.getTables().entrySet()) {
							currentSchema.addTable(tableEntry.getValue());
						}
					}
				} catch (SQLException e) {
					LOGGER.log(LogType.FATAL, "Error occurred while reading database model for changed configuration tables/views", e);
					return;
				} catch (TimeoutException e) {
					LOGGER.log(LogType.FATAL, "Error occurred while reading database model for changed configuration tables/views", e);
					return;
				}

				// store differences for newly loaded tables
				for (String group : selectedGroups) {
					// Groups for which the model already returns a difference are not compared
					// again.
					if (configurationSettingGroupModel.getDifference(group) == null) {
						LOGGER.log(LogType.INFO, String.format("Comparing %s", group));

						try {
							// find the configuration group matching this key
							ConfigurationSettingGroup currentGroup = null;
							// Bundles are searched in map order and the first bundle whose
							// findGroupByAnyKey matches wins; if none matches, currentGroup stays
							// null and is passed to the executor as is.
							for (Map.Entry<String, ConfigurationSettingBundle> bndlEntry : configurationModel.getConfiguration().entrySet()) {
								currentGroup = bndlEntry.getValue().findGroupByAnyKey(group);
								if (currentGroup != null) {
									break;
								}
							}

							// Each executor receives both databases, the shared schema, the group
							// key and all collected related keys, not only those belonging to this
							// group.
							ConfigurationSettingGroupCompareExecutor executor = new ConfigurationSettingGroupCompareExecutor(
									connectionModel.getSource().getDatabase(), connectionModel.getTarget().getDatabase(),
									currentSchema, group, currentGroup, selectedRelateds);

							configurationSettingGroupModel.setDifferences(group, executor.execute());

							// Store configuration model to summary page
							summaryMain.setConfigurationSettingGroupModel(configurationSettingGroupModel);
						} catch (CompareException e) {
							// One failing group ends the whole run, so later groups are not
							// compared and no delta package is generated.
							LOGGER.log(LogType.FATAL, "Error occurred while comparing " + group, e);
							return;
						}
					}

				}

				// Set again here so the summary holds the model even when no group was compared.
				summaryMain.setConfigurationSettingGroupModel(configurationSettingGroupModel);
				summaryMain.setConfigurationModel(configurationModel);
			}

			// Generate a delta package
			summaryMain.generateDelta();

		} catch (Exception e) {
			// Any other exception, including one from generateDelta, is only logged, so execute
			// returns normally and main does not see it.
			LOGGER.log(LogType.FATAL, "Error occurred while processing " + e);
		}
	}

	/*
	 * PRIVATE METHODS
	 */

	/**
	 * Method to get the connection parameters
	 * @return the connect object
	 */
	private static ConnectionModelMain connectToDb() {
		// execute treats a null result as a failed connection and stops.
		return new ConnectionMain().connectToDatabases();
	}

	/**
	 * Method to fetch the data model differences
	 * @param connectionModel
	 * @return dataModelModel
	 */
	private static DataModelSummaryModel getDataModelDifferences(ConnectionModelMain connectionModel) {
		// Each helper builds a new summary object, so the models those classes cache per instance
		// start empty on every run.
		return new DataModelSummaryMain(connectionModel).calculateDifferences();
	}

	/**
	 * Method to fetch the ptv differences
	 * @param connectionModel
	 * @return PTVModel
	 */
	private static PTVModel getPTVDifferences(ConnectionModelMain connectionModel) {
		return new ViewSummaryMain(connectionModel).calculateDifferences();
	}

	/**
	 * Method to get the class differences
	 * @param connectionModel
	 * @return classSummaryModel
	 */
	private static ClassSummaryModel getClassDifferences(ConnectionModelMain connectionModel) {
		return new ClassSummaryMain(connectionModel).calculateDifferences();
	}

	private SortedMap<String, ConfigurationSettingBundle> loadConfiguration() {
		// The settings definition is resolved against the working directory.
		return UtilityMethods.loadConfigSettingsDefinition(Paths.get("ConfigurationSettings.yml"));
	}

}
