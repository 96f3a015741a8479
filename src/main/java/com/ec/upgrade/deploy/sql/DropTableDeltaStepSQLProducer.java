/*
 * Builds the steps that drop, or in retain mode only migrate data for, every table the delta marks
 * DELETED. getSteps first collects the deleted table names and emits the global pre-drop migration
 * blocks when retainTables is set. It then handles each name against the target schema: an
 * existing table gets either its own migration blocks or a DROP TABLE ... CASCADE CONSTRAINTS
 * step, and a missing one gets a SKIP step. Drop and skip statements are wrapped by ProcedureUtils
 * with the milestone name minus ".sql".
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Produce the ordered sequence of SQL statements (with other meta data information) that will do table dropping from the
 * target milestone.
 * 
 */
public class DropTableDeltaStepSQLProducer extends DataModelStepProducer {

    /**
     * When true, no table is dropped; only migration scripts are emitted for the deleted tables
     * that exist on the target.
     */
    private boolean retainTables = false;
    /**
     * Must be non-null and at least four characters long, since its last four characters are cut
     * to form the procedure name, e.g. "m1.sql" gives "m1".
     */
    private String milestoneName = null;

    /**
     * Constructor.
     * 
     * @param context Context for supply information for a step producer.
     */
    public DropTableDeltaStepSQLProducer(final DataModelStepProducerContext context, boolean retainTables,
            String milestoneName) {
        super(context);
        this.retainTables = retainTables;
        this.milestoneName = milestoneName;
    }

    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {
        List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

        Map<String, TableDTO> delta = getDelta();
        if (delta == null || delta.isEmpty()) {
            return sequence;
        }

        // Names are gathered first so the global script can be emitted before any per-table step.
        List<String> droppedTables = new ArrayList<String>();
        for (Map.Entry<String, TableDTO> entry : delta.entrySet()) {
            if (entry.getValue().getStatus() == DataModelStatus.DELETED) {
                droppedTables.add(entry.getKey());
            }
        }

        // Global migration script for all tables to be dropped
        if (retainTables) {
            int i = 1;
            // This global script is read whenever retainTables is set and the delta is non-empty,
            // even if no table is marked DELETED, because the empty check on droppedTables comes
            // after it.
            for (String block : this.getContext().getScriptBlocks(getPreAllDropTableDataMigrationSqlPath())) {
                if (!StringUtils.isBlank(block)) {
                    DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
                    step.setDescription(String.format("Step %s - Migrating data for all the tables to be dropped", i));
                    step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
                    step.setStatement(block);
                    sequence.add(step);
                    i++;
                }
            }
        }

        if (droppedTables.isEmpty()) {
            return sequence;
        }

        Schema targetSchema = getTargetSchema();

        // Steps to drop tables or migrate data of tables specified for drop
        for (String droppedTable : droppedTables) {
            // A null target schema sends every deleted table to the skip branch.
            if (targetSchema != null && targetSchema.hasTable(droppedTable)) {
                // Table specified for drop exists on specified target milestone

                if (retainTables) {
                    // In retain mode an existing table produces only its non-blank migration
                    // blocks, numbered from 1 per table; if all are blank, nothing is added for
                    // that table.
                    int j = 1;
                    for (String block : this.getContext().getScriptBlocks(getPreDropTableDataMigrationSqlPath(droppedTable))) {
                        if (!StringUtils.isBlank(block)) {
                            DataModelDeltaExecutionStepContext migrationStep = new DataModelDeltaExecutionStepContext();
                            migrationStep.setDescription(String.format("Step %s - Migrating data for to be dropped table %s", j, droppedTable));
                            migrationStep.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
                            migrationStep.setStatement(block);
                            sequence.add(migrationStep);
                            j++;
                        }
                    }
                } else {
                    DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
                    // Step to drop specified table from the milestone
                    step.setStatement(String.format("DROP TABLE %s CASCADE CONSTRAINTS", droppedTable));
                    step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
                    step.setDescription(String.format("Dropping table %s", droppedTable));
                    String statement1 = ProcedureUtils.prepareDropTableProcedure(step.getStatement(),
                            milestoneName.substring(0, milestoneName.length() - ".sql".length()));
                    step.setStatement(statement1);
                    sequence.add(step);
                }

            } else {
                // Table specified for drop does not even exist on the milestone
                // Skip for drop or retain

                DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
                // The skipped step still carries the wrapped DROP statement but is marked SKIP
                // instead of EXECUTE.
                step.setStatement(String.format("DROP TABLE %s CASCADE CONSTRAINTS", droppedTable));
                step.setExecutionIndicator(DeltaExecutionIndicator.SKIP);
                step.setDescription(String.format("Skipped dropping table %s as specified table does not exist on target", droppedTable));

                if (retainTables) {
                    // In retain mode the description is overwritten to speak of migration, while
                    // the statement stays the DROP text.
                    step.setDescription(String.format("Skipped migrating data for table %s as specified table does not exist on target", droppedTable));
                }
                String statement1 = ProcedureUtils.prepareDropTableProcedure(step.getStatement(),
                        milestoneName.substring(0, milestoneName.length() - ".sql".length()));
                step.setStatement(statement1);
                sequence.add(step);

            }
        }
        return sequence;
    }
}
