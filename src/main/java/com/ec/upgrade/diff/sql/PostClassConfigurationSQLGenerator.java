/*
 * Compares the class configuration of the context's source and target and, only when they differ,
 * turns that delta into SQL steps in a fixed order: added, then modified, then deleted. Every step
 * is then stamped with the target's audit column status, the delta folder name and the run mode.
 * The steps, the class view and report layer build and a milestone header and footer all go to one
 * script under the delta root's config folder. The order of the four writes sets their order in
 * the script.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.AuditColumnsStatusProvider;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.model.AuditColumnsStatus;
import com.ec.upgrade.deploy.model.DeployModeStatus;
import com.ec.upgrade.diff.ClassConfigurationExtensiveDiffProvider;
import com.ec.upgrade.diff.ClassDeltaGenerationContext;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.diff.DeltaContentStatus;
import com.ec.upgrade.diff.DeltaGenerationProgressMonitor;
import com.ec.upgrade.ecconfig.ClassConfigurationTableListProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.DatabaseSchemaProvider;
import com.ec.upgrade.schema.model.Schema;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Writes config/class_configuration.sql: the inserts, updates and deletes that bring the class
 * configuration of the target to that of the source, then the view and report layer build of the
 * changed classes, between an opening and a closing milestone block.
 */
public class PostClassConfigurationSQLGenerator
        extends AbstractDeltaContentSQLGenerator<ClassDeltaGenerationContext, DeltaGenerationProgressMonitor> {

    /** The script, and its milestone without the ".sql" suffix. */
    private static final String CLASS_CONFIGURATION_FILE = "class_configuration.sql";
    private static final String MILESTONE = "class_configuration";

    /** In UPGRADE_MODE the updates leave out the columns kept on upgrade. */
    DeployModeStatus runAsMode = DeployModeStatus.CONFIGURATION_MANAGEMENT_MODE;

    /**
     * Keeps the run mode here so that every step built in the class overload of generate can be
     * tagged with it.
     */
    public PostClassConfigurationSQLGenerator(String deltaRootPath, Database source, Database target,
            DeployModeStatus runAsMode) {
        super(deltaRootPath, source, target);
        this.runAsMode = runAsMode;
    }

    /**
     * This overload ignores both arguments, writes nothing and always reports YES.
     */
    public DeltaContentStatus generate(DataModelStepProducerContext dataModelStepsContext,
            DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {

        return DeltaContentStatus.YES;
    }

    /**
     * Returns NO, writing nothing, for a null context or when the source and target classes do not
     * differ. The class tables, their links and their schema are read from the source, the audit
     * columns from the target.
     */
    @Override
    public DeltaContentStatus generate(ClassDeltaGenerationContext deltaGenerationContext,
            DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
        // A null context yields NO before the monitor is touched or any database is read.
        if (deltaGenerationContext == null) {
            return DeltaContentStatus.NO;
        }
        try {
            // The diff uses the databases carried by the context, while the table list, schema and
            // audit columns further down use the generator's own source and target.
            Map<String, ConfigurationItemGroupExtended> classDelta = new ClassConfigurationExtensiveDiffProvider()
                    .execute(deltaGenerationContext.getSource(), deltaGenerationContext.getTarget());
            if (classDelta == null || classDelta.isEmpty()) {
                return DeltaContentStatus.NO;
            }
            monitor.setTaskName("Generating scripts for applying class configuration delta");

            ClassConfigurationTableListProvider tlProvider = new ClassConfigurationTableListProvider(getSource());
            // The same table list feeds both the schema build and the audit column lookup, so both
            // cover the same tables.
            List<String> tables = tlProvider.getRelatedTables();
            List<Pair<String, String>> relations = tlProvider.getRelatedTableLinks();
            Schema schema = new DatabaseSchemaProvider(getSource()).build(tables);

            SQLClassConfigurationDeltaStepProducer producer = new SQLClassConfigurationDeltaStepProducer();
            // Added steps come first, then modified steps, then deleted steps, and they are
            // written in that order. Only the modified and deleted producers are also given the
            // context's target.
            List<SQLDeltaStepExecutionContext> steps = new ArrayList<>(
                    producer.getAddedSteps(classDelta, relations, schema, deltaGenerationContext.getSource()));
            steps.addAll(producer.getModifiedSteps(classDelta, deltaGenerationContext.getTarget(), relations, schema,
                    deltaGenerationContext.getSource()));
            steps.addAll(producer.getDeletedSteps(classDelta, deltaGenerationContext.getTarget(), relations, schema,
                    deltaGenerationContext.getSource()));

            // One audit status map, keyed by table, is shared by every step rather than being
            // built per step.
            Map<String, AuditColumnsStatus> auditColumns = new AuditColumnsStatusProvider(getTarget())
                    .getAuditColumnsStatus(tables);
            // The folder name is the last element of the delta root, so a root of /work/delta_7
            // gives "delta_7" and the revision text "Created or updated by delta_7".
            String deltaFolderName = Paths.get(getDeltaRootPath()).getFileName().toString();
            for (SQLDeltaStepExecutionContext step : steps) {
                step.setAuditCols(auditColumns);
                step.setDeltaFolderName(deltaFolderName);
                step.setRevText("Created or updated by " + deltaFolderName);
                step.setRunAsMode(runAsMode);
            }

            // Every write goes to the config subfolder of the delta root and to the same file
            // name.
            String folder = Paths.get(getDeltaRootPath(), "config").toString();
            // The header turns spooling on to the logs folder, then error handling and server
            // output, turns substitution off and turns blank lines on. It then opens the milestone
            // and marks it IN_PROGRESS before any step is written.
            writeToDisk(folder, CLASS_CONFIGURATION_FILE,
                    String.format(QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"), "logs", "&upgrade append")
                            + QueryPropertiesUtility.getQuery("ERROR_COMMANDS")
                            + QueryPropertiesUtility.getQuery("SERVEROUTPUT_ON_COMMAND")
                            + QueryPropertiesUtility.getQuery("SET_DEFINE_OFF") + "SET SQLBLANKLINES ON\n"
                            + String.format(QueryPropertiesUtility.getQuery("STARTING_MILESTONE"), MILESTONE)
                            + String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "IN_PROGRESS", MILESTONE),
                    true);
            writeToDiskClass(folder, CLASS_CONFIGURATION_FILE, steps, true,
                    "-- Scripts for applying class configuration delta --");
            // Handed the same folder and file name, and called after the steps and before the
            // footer.
            BuildClassViewLayer.buildViewReportLayer(classDelta, monitor, folder, CLASS_CONFIGURATION_FILE);
            // The footer reverses the header: substitution back on, the milestone marked COMPLETED
            // and closed, spooling off, then a commit.
            writeToDisk(folder, CLASS_CONFIGURATION_FILE,
                    QueryPropertiesUtility.getQuery("SET_DEFINE_ON")
                            + String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "COMPLETED", MILESTONE)
                            + String.format(QueryPropertiesUtility.getQuery("COMPLETING_MILESTONE"), MILESTONE)
                            + QueryPropertiesUtility.getQuery("SPOOL_OFF_COMMAND")
                            + QueryPropertiesUtility.getQuery("COMMIT_COMMAND"),
                    true);
        } catch (Exception e) {
            // Any failure is rethrown with its message and cause. Writes that already happened
            // before the failure are not undone here.
            throw new DeltaContentGenerationException(e.getMessage(), e);
        }
        return DeltaContentStatus.YES;
    }

}
