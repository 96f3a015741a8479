/*
 * Builds the steps that remove columns marked DELETED from MODIFIED or UNDEFINED tables, either by
 * dropping them or, when retainAsNullable is set, by running migration scripts and making them
 * nullable. getSteps first emits the global pre-drop migration blocks (retain mode only). Then,
 * for each deleted column, it checks the target schema: a column present on the target becomes
 * either migration blocks plus a nullability step, or a drop step wrapped by ProcedureUtils; a
 * column missing on the target becomes a skipped step. Steps follow the iteration order of the
 * delta map and of each table's column map.
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.Nullable;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Produce the ordered sequence of SQL statements (with other meta data information) that will do alter table by dropping
 * columns that are no longer used or present in the target data model.
 * 
 */
public class DropTableColumnDeltaStepSQLProducer extends DataModelStepProducer {

    /**
     * When true, deleted columns are kept and made nullable after their migration scripts; when
     * false they are dropped.
     */
    private boolean retainAsNullable = false;
    /**
     * File name from which drop steps take their procedure name by cutting the last four
     * characters, e.g. "m1.sql" gives "m1"; it must be non-null and at least four characters long
     * whenever a drop step is built.
     */
    private String milestoneName = null;

    /**
     * Constructor.
     * 
     * @param context Context for supply information for a step producer
     */
    public DropTableColumnDeltaStepSQLProducer(final DataModelStepProducerContext context,
            final boolean retainAsNullable, final String milestoneName) {
        super(context);
        this.retainAsNullable = retainAsNullable;
        this.milestoneName = milestoneName;
    }

    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {

        List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

        Map<String, TableDTO> delta = getDelta();
        // A null or empty delta returns an empty list before even the global migration script is
        // read.
        if (delta == null || delta.isEmpty()) {
            return sequence;
        }

        // Global migration script
        if (retainAsNullable) {
            int i = 1;
            for (String block : this.getContext().getScriptBlocks(getPreAllDropColumnDataMigrationSqlPath())) {
                if (!StringUtils.isBlank(block)) {
                    DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
                    step.setDescription(String.format("Step %s - Migrating data for all to be dropped columns", i));
                    step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
                    step.setStatement(block);
                    sequence.add(step);
                    i++;
                }
            }
        }

        // For all table delta entries
        Schema targetSchema = getTargetSchema();
        for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {

            // Drop columns in modified or undefined tables only
            if (deltaTableEntry.getValue().getStatus() != DataModelStatus.MODIFIED
                    && deltaTableEntry.getValue().getStatus() != DataModelStatus.UNDEFINED) {
                continue;
            }

            // With no target schema, target is null and every deleted column below becomes a
            // skipped step.
            Table target = targetSchema != null ? targetSchema.findTableBy(deltaTableEntry.getKey()) : null;

            TableDTO deltaTable = deltaTableEntry.getValue();

            // If table has columns
            if (deltaTable.hasColumns()) {
                Map<String, ColumnDTO> deltaColumns = deltaTable.getColumns();

                // For all columns of the table
                for (Map.Entry<String, ColumnDTO> deltaColumnEntry : deltaColumns.entrySet()) {

                    ColumnDTO deltaColumn = deltaColumnEntry.getValue();
                    if (deltaColumn.getStatus() == DataModelStatus.DELETED) {
                        // The column must still exist on the target table; this lookup uses the
                        // column map key, while the per-column script path below uses the column's
                        // own name.
                        if (target != null && target.findColumnBy(deltaColumnEntry.getKey()) != null) {
                            if (retainAsNullable) {
                                int j = 1;
                                // Per-column migration blocks come before the nullability change,
                                // and j restarts at 1 for each column.
                                for (String block : this.getContext().getScriptBlocks(
                                        getPreDropColumnDataMigrationSqlPath(deltaTableEntry.getKey(),
                                                deltaColumn.getColumnName()))) {
                                    if (!StringUtils.isBlank(block)) {
                                        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
                                        step.setDescription(String.format(
                                                "Step %s - Migrating data for to be drop column %s from table %s", j,
                                                deltaColumnEntry.getKey(), deltaTableEntry.getKey()));
                                        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
                                        step.setStatement(block);
                                        sequence.add(step);
                                        j++;
                                    }
                                }
                                // The nullability step is added without a ProcedureUtils wrapper,
                                // unlike the drop step, and is added even when the column has no
                                // migration blocks.
                                sequence.add(DataModelUtilityMethods.getStepToModifyColumnNullability(
                                        deltaTableEntry.getKey(), deltaColumnEntry.getKey(), Nullable.YES));
                            } else {
                                DataModelDeltaExecutionStepContext context1 = DataModelUtilityMethods.getStepToDropColumn(
                                        deltaTableEntry.getKey(), deltaColumnEntry.getKey());
                                // Drop statements are wrapped with the milestone name minus its
                                // ".sql" suffix.
                                String statement1 = ProcedureUtils
                                        .prepareDropTableColumn(
                                                context1.getStatement(),
                                                this.milestoneName.substring(0, this.milestoneName.length()
                                                        - ".sql".length()));
                                context1.setStatement(statement1);
                                sequence.add(context1);
                            }

                        } else if (retainAsNullable) {
                            // A column missing on the target produces a skipped step rather than
                            // nothing, with a message that depends on the mode.
                            sequence.add(DataModelUtilityMethods.getSkippedStep(String.format(
                                    "Skipped changing column null-ability for to drop column %s from table %s as column"
                                            + " is missing on target", deltaColumnEntry.getKey(),
                                    deltaTableEntry.getKey())));
                        } else {
                            sequence.add(DataModelUtilityMethods.getSkippedStep(String.format(
                                    "Skipped dropping column %s from table %s as column is missing on target",
                                    deltaColumnEntry.getKey(), deltaTableEntry.getKey())));
                        }
                    }
                }
            }
        }
        return sequence;
    }
}
