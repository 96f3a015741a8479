/*
 * Builds the steps that create each table the delta marks ADDED, followed by that table's data
 * migration, indexes and constraints. getSteps takes the table definition either from the source
 * schema (SQL output) or from the delta content provider. It emits a create-table step, then the
 * non-blank blocks of the table's post-add migration script, then one step per index, the primary
 * key, each unique key and each check constraint. Every statement passes through a ProcedureUtils
 * helper with the procedure name "add_table" before being stored back on its step. Tables follow
 * the delta map's iteration order; within a table the order above is fixed.
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.diff.TableToDTOConverter;
import com.ec.upgrade.schema.dto.CheckConstraintDTO;
import com.ec.upgrade.schema.dto.IndexDTO;
import com.ec.upgrade.schema.dto.PrimaryKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Produce the ordered sequence of SQL statements (with other meta data information) that will do add new tables,
 * associated indexes and constraints.
 * 
 */
public class AddTableDeltaStepSQLProducer extends DataModelStepProducer {

    /**
     * Constructor.
     * 
     * @param context Context for supply information for a step producer.
     */
    public AddTableDeltaStepSQLProducer(final DataModelStepProducerContext context) {
        super(context);
    }

    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {

        List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

        Map<String, TableDTO> delta = getDelta();
        // A null or empty delta returns an empty list, never null.
        if (delta == null || delta.isEmpty()) {
            return sequence;
        }

        for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
            // Only ADDED tables are handled; columns added to existing tables come from
            // AddTableColumnStepSQLProducer, and deleted tables from
            // DropTableDeltaStepSQLProducer.
            if (deltaTableEntry.getValue().getStatus() != DataModelStatus.ADDED) {
                continue;
            }

            // --------------------------------------------------------------------------------------------
            // Create table
            // --------------------------------------------------------------------------------------------
            TableDTO deltaTable = null;
            // For SQL output the table definition is taken from the source schema
            if ("SQL".equalsIgnoreCase(getOutputFormat())) {
                // The SQL output format (matched case-insensitively) rebuilds the DTO from the
                // source schema table found by the delta key; any other format asks the delta
                // content provider for the source table. Either way, deltaTable, not the delta
                // entry's value, supplies the indexes and constraints used below.
                deltaTable = TableToDTOConverter.convertToDTO(this.getSourceSchema().findTableBy(
                        deltaTableEntry.getKey()));
            } else {
                deltaTable = getDeltaContentProvider().getDeltaSourceTable(deltaTableEntry.getKey());
            }

            // The table is built with the space from getDataSpace, while the index and key
            // constraint steps below use getIndexSpace.
            DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddTable(getDataSpace(),
                    deltaTable);

            // The generated statement is first formatted by MilestoneUtils for SQL*Plus and then
            // wrapped with the procedure name "add_table", which the substring gets by cutting the
            // ".sql" suffix.
            String statement = MilestoneUtils.formatStringForSQLPLUS(context.getStatement().toString());
            statement = ProcedureUtils.prepareAddIndexOrTableProcedure(statement,
                    "add_table.sql".substring(0, "add_table.sql".length() - 4));
            context.setStatement(statement);

            sequence.add(context);
            // j numbers only the non-blank migration blocks and restarts at 1 for each table: for
            // blocks "a", " ", "b" the descriptions read Step 1 and Step 2.
            int j = 1;

            // Migration blocks are added right after the create-table step and before any index or
            // constraint step, so the data is loaded into the new table before its indexes and
            // keys are built.
            for (String block : this.getContext().getScriptBlocks(
                    getPostTableAddDataMigrationSqlPath(deltaTableEntry.getKey()))) {
                if (!StringUtils.isBlank(block)) {
                    DataModelDeltaExecutionStepContext migrationStep = new DataModelDeltaExecutionStepContext();
                    migrationStep.setDescription(String.format("Step %s - Migrating data for newly added table %s", j,
                            deltaTableEntry.getKey()));
                    // Migration blocks are always marked EXECUTE and are wrapped with
                    // prepareAddDataProcedure instead of the add-table helper.
                    migrationStep.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
                    String statement1 = ProcedureUtils.prepareAddDataProcedure(block,
                            "add_table.sql".substring(0, "add_table.sql".length() - 4));
                    migrationStep.setStatement(statement1);
                    sequence.add(migrationStep);

                    j++;
                }
            }
            // --------------------------------------------------------------------------------------------

            // --------------------------------------------------------------------------------------------
            // Create Indexes
            // --------------------------------------------------------------------------------------------
            if (deltaTable.hasIndexes()) {
                Map<String, IndexDTO> indexes = deltaTable.getIndexes();
                for (Map.Entry<String, IndexDTO> indexEntry : indexes.entrySet()) {

                    // Each index step is built from the full table definition and the index space,
                    // and gets the same SQL*Plus formatting and "add_table" wrapping as the
                    // create-table step.
                    DataModelDeltaExecutionStepContext context1 = DataModelUtilityMethods.getStepToAddIndex(deltaTable,
                            indexEntry.getValue(), getIndexSpace());

                    String statement1 = MilestoneUtils.formatStringForSQLPLUS(context1.getStatement().toString());
                    statement1 = ProcedureUtils.prepareAddIndexOrTableProcedure(statement1,
                            "add_table.sql".substring(0, "add_table.sql".length() - 4));
                    context1.setStatement(statement1);

                    sequence.add(context1);
                }
            }
            // --------------------------------------------------------------------------------------------

            // --------------------------------------------------------------------------------------------
            // Create Primary Key Constraint
            // --------------------------------------------------------------------------------------------
            if (deltaTable.hasCnstPrimaryKey()) {
                PrimaryKeyConstraintDTO pk = deltaTable.getCnstPrimaryKey();
                // At most one primary key step per table, built from the delta key, the constraint
                // name, its column list and the index space.
                DataModelDeltaExecutionStepContext context1 = DataModelUtilityMethods.getStepToAddPrimaryKeyConstraint(
                        deltaTableEntry.getKey(), pk.getName(), pk.getColumns(), getIndexSpace());

                // Constraint statements skip the SQL*Plus formatting used for tables and indexes
                // and go straight to their own ProcedureUtils wrapper.
                String statement1 = ProcedureUtils.prepareModifyColumnAddPKProcedure(context1.getStatement(),
                        "add_table.sql".substring(0, "add_table.sql".length() - 4));
                context1.setStatement(statement1);

                sequence.add(context1);
            }
            // --------------------------------------------------------------------------------------------

            // --------------------------------------------------------------------------------------------
            // Create Unique Key Constraints
            // --------------------------------------------------------------------------------------------
            if (deltaTable.hasCnstUniqueKeys()) {
                Map<String, UniqueKeyConstraintDTO> uks = deltaTable.getCnstUniqueKeys();
                for (Map.Entry<String, UniqueKeyConstraintDTO> ukEntry : uks.entrySet()) {
                    UniqueKeyConstraintDTO uk = ukEntry.getValue();
                    // One step per unique key, built the same way as the primary key step.
                    DataModelDeltaExecutionStepContext context1 = DataModelUtilityMethods.getStepToAddUniqueKeyConstraint(
                            deltaTableEntry.getKey(), uk.getName(), uk.getColumns(), getIndexSpace());

                    String statement1 = ProcedureUtils.prepareModifyColumnAddUKProcedure(context1.getStatement(),
                            "add_table.sql".substring(0, "add_table.sql".length() - 4));
                    context1.setStatement(statement1);

                    sequence.add(context1);
                }
            }
            // --------------------------------------------------------------------------------------------

            // --------------------------------------------------------------------------------------------
            // Create Check Constraints
            // --------------------------------------------------------------------------------------------
            if (deltaTable.hasCnstChecks()) {
                Map<String, CheckConstraintDTO> cks = deltaTable.getCnstChecks();
                for (Map.Entry<String, CheckConstraintDTO> ckEntry : cks.entrySet()) {
                    CheckConstraintDTO ck = ckEntry.getValue();
                    // Only the first column of the check constraint is passed, so each check
                    // constraint must list at least one column or get(0) throws.
                    DataModelDeltaExecutionStepContext context1 = DataModelUtilityMethods.getStepToAddCheckConstraint(
                            deltaTableEntry.getKey(), ck.getName(), ck.getColumns().get(0), ck.getSearchCondition());

                    String statement1 = ProcedureUtils.prepareModifyColumnAddCheckConstraintsProcedure(
                            context1.getStatement(), "add_table.sql".substring(0, "add_table.sql".length() - 4));
                    context1.setStatement(statement1);

                    sequence.add(context1);
                }
            }
            // --------------------------------------------------------------------------------------------

        }
        return sequence;
    }

}
