/*
 * Produces the steps that add unique and primary key constraints to MODIFIED and UNDEFINED tables,
 * checking each one against the target schema. For each table, unique keys are handled first and
 * the primary key last. The add steps use the producer's index space, and every statement is
 * wrapped by ProcedureUtils with the milestone name modify_table_add_PU_constraint. An added
 * constraint that already exists on the target becomes a skipped step. A modified primary key is
 * either re-added when its columns differ, or renamed along with its index when only other
 * attributes differ.
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.PrimaryKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;
import com.ec.upgrade.schema.model.UniqueKeyConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Recipe for steps to add primary and unique constraint to tables
 */
public class ModifyTableAddPUConstraintStepSQLProducer extends DataModelStepProducer
{
    public ModifyTableAddPUConstraintStepSQLProducer(DataModelStepProducerContext context)
    {
        super(context);
    }

    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps()
    {
        final List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();

        Map<String, TableDTO> delta = getDelta();

        // A null or empty delta yields an empty list.
        if (delta == null || delta.isEmpty())
        {
            return sequence;
        }

        Schema targetSchema = getTargetSchema();
        for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet())
        {
            TableDTO deltaTable = deltaTableEntry.getValue();
            // ADDED tables are skipped here, so this producer emits no primary or unique key steps
            // for tables whose status is ADDED.
            if (deltaTable.getStatus() != DataModelStatus.MODIFIED &&
                    deltaTable.getStatus() != DataModelStatus.UNDEFINED)
            {
                continue;
            }

            // Let's inspect the unique constraints
            final Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
            if (deltaTable.hasCnstUniqueKeys())
            {
                for (Map.Entry<String, UniqueKeyConstraintDTO> ukDeltaEntry : deltaTable.getCnstUniqueKeys().entrySet())
                {
                    UniqueKeyConstraintDTO deltaUniqueKey = ukDeltaEntry.getValue();
                    // The unique key is looked up by its map key, while the skip message reports
                    // the DTO's name.
                    UniqueKeyConstraint targetUniqueKey = targetTable.findUniqueKeyConstraintsBy(ukDeltaEntry.getKey());

                    // If UK added, create that
                    if (deltaUniqueKey.getStatus() == DataModelStatus.ADDED)
                    {
                        // When the target already has this unique key, a skipped step records why,
                        // and no add step is made.
                        if (targetUniqueKey != null)
                        {
                            sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped adding unique key constraint %s on %s as unique key constraint is present on target",
                                    deltaUniqueKey.getName(), deltaTableEntry.getKey())));
                            continue;
                        }

                        // The index space returned by getIndexSpace is passed in for the index
                        // that backs the new unique key.
                        DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddUniqueKeyConstraint(deltaTableEntry.getKey(), deltaUniqueKey.getName(), getIndexSpace(), deltaUniqueKey.getColumns());
                        // Stripping ".sql" from "modify_table_add_PU_constraint.sql" gives the
                        // milestone name "modify_table_add_PU_constraint"; the primary key steps
                        // below use the same name.
                        String statement = ProcedureUtils
                                .prepareModifyColumnAddUKProcedure(context.getStatement(), "modify_table_add_PU_constraint.sql"
                                        .substring(0, "modify_table_add_PU_constraint.sql".length() - 4));
                        context.setStatement(statement);
                        sequence.add(context);
                    }
                    else if (deltaUniqueKey.getStatus() == DataModelStatus.MODIFIED)
                    {
                        // A modified unique key is re-added only when the target has it and it
                        // differs; otherwise it produces no step.
                        if (targetUniqueKey != null && !DataModelUtilityMethods.areEqual(deltaUniqueKey, targetUniqueKey))
                        {
                            DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddUniqueKeyConstraint(deltaTableEntry.getKey(), deltaUniqueKey.getName(), getIndexSpace(), deltaUniqueKey.getColumns());
                            String statement = ProcedureUtils
                                    .prepareModifyColumnAddUKProcedure(context.getStatement(), "modify_table_add_PU_constraint.sql"
                                            .substring(0, "modify_table_add_PU_constraint.sql".length() - 4));
                            context.setStatement(statement);
                            sequence.add(context);
                        }
                    }
                }
            }

            // Let's inspect primary key constraint
            if (deltaTable.hasCnstPrimaryKey())
            {
                PrimaryKeyConstraintDTO pk = deltaTable.getCnstPrimaryKey();
                // The table can have at most one primary key, so the target's key is taken
                // directly rather than looked up by name.
                PrimaryKeyConstraint pkTarget = targetTable.getPrimaryKeyConstraint();

                if (pk.getStatus() == DataModelStatus.ADDED)
                {
                    // If the target already has any primary key, whatever its name, the add
                    // becomes a skipped step. The continue then moves on to the next table, which
                    // is harmless because the primary key is the last thing checked.
                    if (pkTarget != null)
                    {
                        sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped adding primary key constraint %s on %s as table has primary key constraint",
                                pk.getName(), deltaTableEntry.getKey())));
                        continue;
                    }

                    DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddPrimaryKeyConstraint(deltaTableEntry.getKey(), pk.getName(), getIndexSpace(), pk.getColumns());
                    String statement = ProcedureUtils
                            .prepareModifyColumnAddPKProcedure(context.getStatement(), "modify_table_add_PU_constraint.sql"
                                    .substring(0, "modify_table_add_PU_constraint.sql".length() - 4));
                    context.setStatement(statement);
                    sequence.add(context);

                }
                else if (pk.getStatus() == DataModelStatus.MODIFIED)
                {
                    if (pkTarget != null && !DataModelUtilityMethods.areEqual(pk, pkTarget))
                    {
                        // If the column lists differ, a full add step is emitted.
                        if (!DataModelUtilityMethods.areColumnsEqual(pk, pkTarget))
                        {
                            DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddPrimaryKeyConstraint(deltaTableEntry.getKey(), pk.getName(), getIndexSpace(), pk.getColumns());
                            String statement = ProcedureUtils
                                    .prepareModifyColumnAddPKProcedure(context.getStatement(), "modify_table_add_PU_constraint.sql"
                                            .substring(0, "modify_table_add_PU_constraint.sql".length() - 4));
                            context.setStatement(statement);
                            sequence.add(context);
                        }
                        else
                        {
                            // Constraints with SYS_ names are not renamed
                            if (!StringUtils.startsWithIgnoreCase(pk.getName(), "SYS_"))
                            {
                                // Same columns but otherwise unequal: a rename step for the
                                // constraint is built from the delta name and the target's name,
                                // followed by a matching rename of its index, and both go through
                                // the same wrapper.
                                DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToRenamePrimaryKeyConstraint(deltaTableEntry.getKey(), pk.getName(), pkTarget.getName());
                                String statement = ProcedureUtils
                                        .prepareRenamePrimaryKeyConstraint(context.getStatement(), "modify_table_add_PU_constraint.sql"
                                                .substring(0, "modify_table_add_PU_constraint.sql".length() - 4));
                                context.setStatement(statement);
                                sequence.add(context);

                                // The index rename takes the same two names as the constraint
                                // rename, so the constraint and its index end up renamed together
                                // in this order.
                                context = DataModelUtilityMethods.getStepToRenamePrimaryKeyIndex(deltaTableEntry.getKey(), pk.getName(), pkTarget.getName());
                                statement = ProcedureUtils
                                        .prepareRenamePrimaryKeyConstraint(context.getStatement(), "modify_table_add_PU_constraint.sql"
                                                .substring(0, "modify_table_add_PU_constraint.sql".length() - 4));
                                context.setStatement(statement);
                                sequence.add(context);
                            }
                        }
                    }
                }
            }
        }

        return sequence;
    }
}
