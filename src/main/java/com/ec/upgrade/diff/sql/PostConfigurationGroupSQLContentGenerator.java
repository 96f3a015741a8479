/*
 * Assembles the script common/drop_auto_generated_regenerate_journal_pinc_triggers.sql under the
 * delta root. A milestone header is always written first. Optional sections follow, in this order:
 * post code generation and post upgrade data migration steps, drops of the auto generated
 * triggers, views and packages listed in the objects-to-drop state held statically by
 * AbstractDeltaContentGenerator, regeneration of journal and pinc triggers for tables that lost
 * columns, and synchronization of navigation models changed in the shared configuration analysis
 * model. A flag records whether any section was written. If one was, a closing footer is appended;
 * if none was, the header-only file is deleted. The remaining helpers derive table sets,
 * navigation model names and build-class queries from the delta models.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.commons.UpgradeConstants;
import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.DbObjectStepProducerContext;
import com.ec.upgrade.deploy.DbObjectsDeltaStepProducer;
import com.ec.upgrade.deploy.PackageDeltaStepProducer;
import com.ec.upgrade.deploy.PostCodeGenDeltaStepProducer;
import com.ec.upgrade.deploy.PostUpgradeDeltaStepProducer;
import com.ec.upgrade.deploy.RegenrateTriggersStepProducer;
import com.ec.upgrade.deploy.SynchronizeNavModelStepProducer;
import com.ec.upgrade.deploy.TriggerDeltaStepProducer;
import com.ec.upgrade.deploy.ViewDeltaStepProducer;
import com.ec.upgrade.deploy.model.DeployModeStatus;
import com.ec.upgrade.diff.AbstractDeltaContentGenerator;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.diff.DeltaContentStatus;
import com.ec.upgrade.diff.DeltaGenerationProgressMonitor;
import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.ecconfig.EcCodeGenPackageStatus;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.io.File;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;

public class PostConfigurationGroupSQLContentGenerator
        extends AbstractDeltaContentSQLGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {
    /**
     * Key of the related item list read from each TV_UNIT group.
     */
    private static final String TV_UOM_SETUP = "TV_UOM_SETUP";
    /**
     * Key names read from each TV_UOM_SETUP item; both values are collected when present.
     */
    private static final String MEASUREMENT_TYPE = "MEASUREMENT_TYPE";
    private static final String UNIT = "UNIT";
    DeployModeStatus runAsMode = DeployModeStatus.CONFIGURATION_MANAGEMENT_MODE;

    public PostConfigurationGroupSQLContentGenerator(String deltaRootPath, Database source, Database target,
            DeployModeStatus runAsMode) {
        super(deltaRootPath, source, target);
        this.runAsMode = runAsMode;
    }

    /**
     * Reads no deltas of its own beyond the data model context. The drop and navigation sections
     * depend on static state that must already be set on AbstractDeltaContentGenerator before this
     * is called.
     */
    public DeltaContentStatus generate(DataModelStepProducerContext dataModelStepsContext,
            DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
        try {

            if (dataModelStepsContext == null) {
                dataModelStepsContext = new DataModelStepProducerContext(new HashMap<String, TableDTO>(), null,
                        Paths.get(getDeltaRootPath()).toString());
            }

            String commentStr = "-- Scripts for Executing post code generation data migration scripts if any --";
            monitor.setTaskName("Generating scripts for Executing post code generation data migration scripts if any");
            // Set by every section that writes steps. It alone decides between appending the
            // footer and deleting the file at the end.
            boolean isFileExists = false;

            DataModelStepProducer stepProducer = new PostCodeGenDeltaStepProducer(dataModelStepsContext);

            // The header is written before knowing whether any section will follow, which is why
            // the file may have to be deleted at the end. The milestone name drops the last four
            // characters (".sql") of the file name, giving
            // drop_auto_generated_regenerate_journal_pinc_triggers.
            writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
                    "drop_auto_generated_regenerate_journal_pinc_triggers.sql",
                    String.format(QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"), "logs", "&upgrade append")
                            + QueryPropertiesUtility.getQuery("ERROR_COMMANDS")
                            + QueryPropertiesUtility.getQuery("SERVEROUTPUT_ON_COMMAND")
                            + QueryPropertiesUtility.getQuery("FEEDBACK_ON_COMMAND")
                            + QueryPropertiesUtility.getQuery("TIMING_ON_COMMAND")
                            + QueryPropertiesUtility.getQuery("SET_DEFINE_OFF") + String.format(
                                    QueryPropertiesUtility.getQuery("STARTING_MILESTONE"),
                                    "drop_auto_generated_regenerate_journal_pinc_triggers.sql".substring(0,
                                            "drop_auto_generated_regenerate_journal_pinc_triggers.sql".length() - 4))
                            + String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "IN_PROGRESS",
                                    "drop_auto_generated_regenerate_journal_pinc_triggers.sql".substring(0,
                                            "drop_auto_generated_regenerate_journal_pinc_triggers.sql".length() - 4))

                    , true);
            // Each section follows the same pattern: it writes only when its producer returns a
            // non-null, non-empty list, under its own comment line, and then sets the flag.
            if (stepProducer.getSteps() != null && !stepProducer.getSteps().isEmpty()) {
                isFileExists = true;
                writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
                        "drop_auto_generated_regenerate_journal_pinc_triggers.sql", stepProducer.getSteps(), commentStr,
                        true);
            }

            commentStr = "-- Script for post upgrade data migration scripts if any --";
            monitor.setTaskName("Generating script post upgrade data migration scripts if any");

            // The step producer variable is reused, so each section reads the steps of the
            // producer built just before it.
            stepProducer = new PostUpgradeDeltaStepProducer(dataModelStepsContext);
            if (stepProducer.getSteps() != null && !stepProducer.getSteps().isEmpty()) {
                isFileExists = true;
                writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
                        "drop_auto_generated_regenerate_journal_pinc_triggers.sql", stepProducer.getSteps(), commentStr,
                        true);
            }

            // All three drop sections depend on the objects-to-drop state; when it is null, none
            // of them runs.
            if (AbstractDeltaContentGenerator.getObjectsToDrop() != null) {

                commentStr = "-- Script for Dropping auto generated IU triggers --";
                // One context is shared by the trigger, view and package producers. Its delta and
                // target state are overwritten before each producer runs, so the order of these
                // assignments and calls matters.
                DbObjectStepProducerContext dbObjectStepContext = new DbObjectStepProducerContext(
                        Paths.get(getDeltaRootPath(), "common").toString());

                monitor.setTaskName("Generating script for dropping auto generated IU triggers");
                DbObjectsDeltaStepProducer producer = new TriggerDeltaStepProducer();
                dbObjectStepContext.setDelta(AbstractDeltaContentGenerator.getObjectsToDrop().getIuTriggers());
                // The target state is the list of names in the same map just set as the delta.
                dbObjectStepContext.setTargetState(new ArrayList<String>(
                        AbstractDeltaContentGenerator.getObjectsToDrop().getIuTriggers().keySet()));
                // getSteps is called again for the write, so the producer computes the steps from
                // the same context each time.
                if (producer.getSteps(dbObjectStepContext) != null
                        && !producer.getSteps(dbObjectStepContext).isEmpty()) {
                    isFileExists = true;
                    writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
                            "drop_auto_generated_regenerate_journal_pinc_triggers.sql",
                            producer.getSteps(dbObjectStepContext), commentStr, true);
                }

                commentStr = "-- Script for Dropping auto generated views/Classes --";
                monitor.setTaskName("Generating script for Dropping auto generated views");

                producer = new ViewDeltaStepProducer();
                dbObjectStepContext.setDelta(AbstractDeltaContentGenerator.getObjectsToDrop().getViews());
                dbObjectStepContext.setTargetState(new ArrayList<String>(
                        AbstractDeltaContentGenerator.getObjectsToDrop().getViews().keySet()));
                if (producer.getSteps(dbObjectStepContext) != null
                        && !producer.getSteps(dbObjectStepContext).isEmpty()) {
                    isFileExists = true;
                    writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
                            "drop_auto_generated_regenerate_journal_pinc_triggers.sql",
                            producer.getSteps(dbObjectStepContext), commentStr, true);
                }

                commentStr = "-- Script for Dropping auto generated packages --";
                monitor.setTaskName("Generating script for Dropping auto generated packages");

                producer = new PackageDeltaStepProducer();
                dbObjectStepContext.setDelta(AbstractDeltaContentGenerator.getObjectsToDrop().getPackages());
                dbObjectStepContext.setTargetState(new ArrayList<String>(
                        AbstractDeltaContentGenerator.getObjectsToDrop().getPackages().keySet()));
                if (producer.getSteps(dbObjectStepContext) != null
                        && !producer.getSteps(dbObjectStepContext).isEmpty()) {
                    isFileExists = true;
                    writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
                            "drop_auto_generated_regenerate_journal_pinc_triggers.sql",
                            producer.getSteps(dbObjectStepContext), commentStr, true);
                }
            }

            commentStr = "-- Script for regenerating journal and pinc triggers --";
            monitor.setTaskName("Generating script for regenerating journal and pinc triggers");

            // A NullPointerException here, for example from a context whose delta map is null, is
            // wrapped by the catch below like any other failure.
            Set<String> listOfTablesWithDroppedColumns = getListOfTablesWithDroppedColumns(
                    dataModelStepsContext.getDelta());

            if (listOfTablesWithDroppedColumns != null && !listOfTablesWithDroppedColumns.isEmpty()) {
                // All three code generation options are turned on for the regeneration of the
                // affected tables.
                EcCodeGenPackageStatus packageStatus = new EcCodeGenPackageStatus();
                packageStatus.setCreatePINCTriggersEnabled(true);
                packageStatus.setJournalTriggersEnabled(true);
                packageStatus.setGeneratePackagesEnabled(true);

                stepProducer = new RegenrateTriggersStepProducer(dataModelStepsContext, listOfTablesWithDroppedColumns,
                        packageStatus);

                if (stepProducer.getSteps() != null && !stepProducer.getSteps().isEmpty()) {
                    isFileExists = true;
                    // This section is written under the context's delta path, not the generator's
                    // root. The two match when the context was built by the null fallback above.
                    writeToDisk(Paths.get(dataModelStepsContext.getDeltaPath(), "common").toString(),
                            "drop_auto_generated_regenerate_journal_pinc_triggers.sql", stepProducer.getSteps(),
                            commentStr, true);
                }
            }

            // Only the names of navigation models that appear in the TV_NAV_MODEL group delta are
            // passed on for synchronization.
            if (AbstractDeltaContentGenerator.getConfigurationAnalysisModel() != null) {
                Set<String> navModelObjects = getNavModelObjectsFromDelta(
                        AbstractDeltaContentGenerator.getConfigurationAnalysisModel());
                if (navModelObjects != null && !navModelObjects.isEmpty()) {

                    commentStr = "-- Script for synchronizing navigation model --";
                    monitor.setTaskName("Generating script for synchronizing navigation model");

                    stepProducer = new SynchronizeNavModelStepProducer(dataModelStepsContext, navModelObjects);
                    if (stepProducer.getSteps() != null && !stepProducer.getSteps().isEmpty()) {
                        isFileExists = true;
                        writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
                                "drop_auto_generated_regenerate_journal_pinc_triggers.sql", stepProducer.getSteps(),
                                commentStr, true);
                    }
                }
            }

            // The footer mirrors the header: substitution on, the milestone set to COMPLETED and
            // closed, spooling off, then a commit.
            if (isFileExists) {
                writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
                        "drop_auto_generated_regenerate_journal_pinc_triggers.sql",
                        QueryPropertiesUtility.getQuery("SET_DEFINE_ON")
                                + String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "COMPLETED",
                                        "drop_auto_generated_regenerate_journal_pinc_triggers.sql".substring(0,
                                                "drop_auto_generated_regenerate_journal_pinc_triggers.sql".length()
                                                        - 4))
                                + String.format(QueryPropertiesUtility.getQuery("COMPLETING_MILESTONE"),
                                        "drop_auto_generated_regenerate_journal_pinc_triggers.sql".substring(0,
                                                "drop_auto_generated_regenerate_journal_pinc_triggers.sql".length()
                                                        - 4))
                                + QueryPropertiesUtility.getQuery("SPOOL_OFF_COMMAND")
                                + QueryPropertiesUtility.getQuery("COMMIT_COMMAND"),
                        true);
            } else {
                // With no section written the file holds only the header, so it is removed. The
                // result of the delete is not checked.
                if (new File(Paths.get(getDeltaRootPath(), "common",
                        "drop_auto_generated_regenerate_journal_pinc_triggers.sql").toString()).exists()) {
                    new File(Paths.get(getDeltaRootPath(), "common",
                            "drop_auto_generated_regenerate_journal_pinc_triggers.sql").toString()).delete();
                }
            }

        } catch (Exception e) {
            // Failures from any section are rethrown with their message and cause, and whatever
            // was already written stays on disk.
            throw new DeltaContentGenerationException(e.getMessage(), e);
        }

        // YES is returned even when the file was deleted because no section had content.
        return DeltaContentStatus.YES;
    }

    /**
     * Keeps tables whose status is MODIFIED or UNDEFINED and that have columns in a delete state,
     * skipping keys that end in _JN after trimming and upper-casing. For example, "WELL" is kept
     * while "well_jn " is skipped. The untrimmed key is what gets added. Added and deleted tables
     * are never included.
     */
    public static Set<String> getListOfTablesWithDroppedColumns(Map<String, TableDTO> dataModelDelta) {
        Set<String> result = new HashSet<String>();
        for (Map.Entry<String, TableDTO> deltaEntry : dataModelDelta.entrySet()) {
            DataModelStatus status = deltaEntry.getValue().getStatus();
            if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED) {

                if (deltaEntry.getValue().hasColumnsInDeleteState()) {
                    if (!deltaEntry.getKey().trim().toUpperCase().endsWith("_JN")) {
                        result.add(deltaEntry.getKey());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Merges the two query sets into the navigation model set, which is the set returned.
     */
    public Set<String> getBuildClasses(Set<String> navModelObjects,
            ConfigurationAnalysisModel configurationAnalysisModel) throws SQLException {
        Set<String> navResult = getNavModelBuildClasses(navModelObjects);
        Set<String> uomResult = getUOMBuildClasses(configurationAnalysisModel);
        navResult.addAll(uomResult);
        return navResult;
    }

    /**
     * Builds one OR condition over the model names, doubling single quotes. For example {A, O'B}
     * gives "MODEL = 'A' OR MODEL = 'O''B'", with term order following set iteration. The result
     * holds one formatted query string, not class names, and is empty when there are no models.
     */
    private Set<String> getNavModelBuildClasses(Set<String> navModelObjects) throws SQLException {
        List<String> condition = new ArrayList<String>();

        for (String model : navModelObjects) {
            condition.add(String.format("MODEL = '%s'", model.replace("'", "''")));

        }

        HashSet<String> resultSet = new HashSet<String>();

        if (!condition.isEmpty()) {
            String whereClause = StringUtils.join(condition, " OR ");
            // An anonymous HashSet subclass whose initializer adds the single query. It declares a
            // serialVersionUID because HashSet is serializable.
            resultSet = new HashSet<String>() {
                private static final long serialVersionUID = 4472303221784866880L;

                {
                    add(String.format(QueryPropertiesUtility.getQuery("GET_TV_NAV_MODEL_CLASSES"), whereClause));
                }
            };
        }
        return resultSet;

    }

    /**
     * Builds the same kind of single-query set as the navigation model variant, over the
     * measurement type and unit values. The compared column is PROPERTY_VALUE when
     * UpgradeConstants.EC_NEW_CLASSMODEL_FLAG is set and UOM_CODE otherwise.
     */
    private Set<String> getUOMBuildClasses(ConfigurationAnalysisModel conAnalysisModel) throws SQLException {
        Set<String> uomSetupValues = getMeasurementTypeUnitValues(conAnalysisModel);

        List<String> condition = new ArrayList<String>();
        for (String value : uomSetupValues) {
            if (UpgradeConstants.EC_NEW_CLASSMODEL_FLAG) {
                condition.add(String.format("PROPERTY_VALUE = '%s'", value.replace("'", "''")));
            } else {
                condition.add(String.format("UOM_CODE = '%s'", value.replace("'", "''")));
            }
        }

        HashSet<String> resultSet = new HashSet<String>();

        if (!condition.isEmpty()) {
            String whereClause = StringUtils.join(condition, " OR ");
            resultSet = new HashSet<String>() {
                private static final long serialVersionUID = -7908536831957790696L;

                {
                    add(String.format(QueryPropertiesUtility.getQuery("GET_CLASS_ATTR_PRESENTATION_CLASSES"),
                            whereClause));
                }
            };
        }
        return resultSet;

    }

    /**
     * Collects the measurement type and unit values from the TV_UOM_SETUP items of each changed
     * TV_UNIT group. Where the items come from depends on status: the group itself for MODIFIED or
     * UNDEFINED, the source file content for ADDED, and the target file content for DELETED.
     * Groups with any other status add nothing, and an empty or missing delta gives an empty set.
     */
    private Set<String> getMeasurementTypeUnitValues(ConfigurationAnalysisModel conAnalysisModel) {

        Set<String> result = new HashSet<String>();
        Map<String, ConfigurationItemGroupExtended> delta = conAnalysisModel.getGroupDelta("TV_UNIT");
        if (delta != null && !delta.isEmpty()) {
            ConfigurationItemGroupExtended group;
            ConfigurationItemStatus status;
            SortedMap<String, List<ConfigurationItem>> related;
            List<ConfigurationItem> relatedItemList;
            for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
                group = deltaEntry.getValue();
                status = group.getStatus();
                if (status == ConfigurationItemStatus.MODIFIED || status == ConfigurationItemStatus.UNDEFINED) {
                    related = group.getRelated();
                    if (related != null && !related.isEmpty()) {
                        relatedItemList = related.get(TV_UOM_SETUP);
                        if (relatedItemList != null && !relatedItemList.isEmpty()) {
                            Object measurementType;
                            Object unit;
                            for (ConfigurationItem relatedItem : relatedItemList) {
                                measurementType = relatedItem.getKeyValue(MEASUREMENT_TYPE);
                                unit = relatedItem.getKeyValue(UNIT);
                                if (measurementType != null) {
                                    result.add(measurementType.toString());
                                }
                                if (unit != null) {
                                    result.add(unit.toString());
                                }
                            }
                        }
                    }
                } else if (status == ConfigurationItemStatus.ADDED) {

                    // delta.get(key) is the same group as the loop entry; only its file name is
                    // used to load the full source side of a group that exists only there.
                    ConfigurationItemGroup sourceGroup = conAnalysisModel
                            .getSourceConfigFileContent(delta.get(deltaEntry.getKey()).getFileName());
                    SortedMap<String, List<ConfigurationItem>> sourceRelated = sourceGroup.getRelated();

                    if (sourceRelated != null && !sourceRelated.isEmpty()) {
                        List<ConfigurationItem> sourceRelatedItemList = sourceRelated.get(TV_UOM_SETUP);

                        if (sourceRelatedItemList != null && !sourceRelatedItemList.isEmpty()) {
                            Object measurementType;
                            Object unit;
                            for (ConfigurationItem sourceRelatedItem : sourceRelatedItemList) {
                                measurementType = sourceRelatedItem.getKeyValue(MEASUREMENT_TYPE);
                                unit = sourceRelatedItem.getKeyValue(UNIT);
                                if (measurementType != null) {
                                    result.add(measurementType.toString());
                                }
                                if (unit != null) {
                                    result.add(unit.toString());
                                }
                            }
                        }
                    }
                } else if (status == ConfigurationItemStatus.DELETED) {
                    // A deleted group survives only in the target, so its items are read from the
                    // target file content.
                    ConfigurationItemGroup targetGroup = conAnalysisModel
                            .getTargetConfigFileContent(delta.get(deltaEntry.getKey()).getFileName());
                    SortedMap<String, List<ConfigurationItem>> targetRelated = targetGroup.getRelated();

                    if (targetRelated != null && !targetRelated.isEmpty()) {
                        List<ConfigurationItem> targetRelatedItemList = targetRelated.get(TV_UOM_SETUP);

                        if (targetRelatedItemList != null && !targetRelatedItemList.isEmpty()) {
                            Object measurementType;
                            Object unit;
                            for (ConfigurationItem targetRelatedItem : targetRelatedItemList) {
                                measurementType = targetRelatedItem.getKeyValue(MEASUREMENT_TYPE);
                                unit = targetRelatedItem.getKeyValue(UNIT);
                                if (measurementType != null) {
                                    result.add(measurementType.toString());
                                }
                                if (unit != null) {
                                    result.add(unit.toString());
                                }
                            }
                        }

                    }

                }
            }
            // Both return paths give back the same set, which is empty when no TV_UNIT delta
            // exists.
            return result;
        }

        return result;

    }

    /**
     * Takes the MODEL key value of every group in the TV_NAV_MODEL delta, whatever its status, so
     * added, modified and deleted models are all included. Groups without a MODEL value are
     * skipped.
     */
    public static Set<String> getNavModelObjectsFromDelta(ConfigurationAnalysisModel configAnalysisModel) {
        Set<String> result = new HashSet<String>();
        Map<String, ConfigurationItemGroupExtended> navModelDelta = configAnalysisModel
                .getGroupDelta("TV_NAV_MODEL");

        if (navModelDelta != null && !navModelDelta.isEmpty()) {
            for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : navModelDelta.entrySet()) {
                ConfigurationItemGroupExtended group = deltaEntry.getValue();
                Object navModel = group.getKeyValue("MODEL");
                if (navModel != null) {
                    result.add(navModel.toString());
                }

            }
        }
        return result;
    }

    /**
     * Required by the generic base type. Writes nothing and returns null, so callers use the data
     * model context overload.
     */
    @Override
    public DeltaContentStatus generate(List<DbObjectDiff> deltaGenerationContext,
            DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {

        return null;
    }
}
