/*
 * Produces the ordered steps that add foreign key constraints for the table delta, each wrapped by
 * ProcedureUtils into a procedure tagged with the milestone name modify_table_add_FK_constraint. A
 * first pass adds every foreign key of each table whose status is ADDED. A second pass covers
 * MODIFIED and UNDEFINED tables and compares each changed key with the target schema. A key
 * already present on the target yields a skipped step, and a modified key that differs from the
 * target is added again. Because the passes run in this order, every step for a new table comes
 * before any step for a modified table.
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.diff.TableToDTOConverter;
import com.ec.upgrade.schema.dto.ForeignKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Recipe for steps to add foreign key constraints
 */
public class ModifyTableAddFKConstraintStepSQLProducer extends DataModelStepProducer
{
    public ModifyTableAddFKConstraintStepSQLProducer(DataModelStepProducerContext context)
    {
        super(context);
    }

    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps()
    {
        final List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();

        // A null or empty delta yields an empty list, so no foreign key steps are generated.
        Map<String, TableDTO> delta = getDelta();

        if (delta == null || delta.isEmpty())
        {
            return sequence;
        }

        Schema targetSchema = getTargetSchema();
        for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet())
        {
            // For newly added tables, add all of their foreign keys
            if (deltaTableEntry.getValue().getStatus() == DataModelStatus.ADDED)
            {
                TableDTO deltaTable = null;

                // For SQL output, the key definitions come from the source schema table converted
                // to a DTO. Otherwise they come from the delta content provider's copy of the
                // source table.
                if ("SQL".equalsIgnoreCase(getOutputFormat()))
                {
                    Table table = getSourceSchema().findTableBy(deltaTableEntry.getKey());
                    deltaTable = TableToDTOConverter.convertToDTO(table);
                }
                else
                {
                    deltaTable = getDeltaContentProvider().getDeltaSourceTable(deltaTableEntry.getKey());
                }

                if (deltaTable.hasCnstForeignKeys())
                {
                    for (Map.Entry<String, ForeignKeyConstraintDTO> deltaFKEntry : deltaTable.getCnstForeignKeys().entrySet())
                    {
                        ForeignKeyConstraintDTO fk = deltaFKEntry.getValue();

                        // A new table has nothing on the target to compare against, so each of its
                        // keys becomes an add step without checks.
                        DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddForeignKeyConstraint(deltaTableEntry.getKey(), fk.getPrimaryTable(),
                                fk.getName(), fk.getColumns(), fk.getDeleteAction());
                        // Stripping the four-character ".sql" suffix gives the milestone name
                        // "modify_table_add_FK_constraint", which is passed with the statement
                        // into the wrapping procedure.
                        String statement = ProcedureUtils
                                .prepareModifyColumnAddFKProcedure(context.getStatement(), "modify_table_add_FK_constraint.sql"
                                        .substring(0, "modify_table_add_FK_constraint.sql".length() - 4));
                        context.setStatement(statement);
                        sequence.add(context);
                    }
                }
            }
        }

        // Now check for any new foreign key constraints - i.e. added or modified.
        for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet())
        {
            // Only MODIFIED and UNDEFINED tables are compared here; ADDED tables were handled
            // above, and other statuses produce no foreign key steps.
            if (deltaTableEntry.getValue().getStatus() != DataModelStatus.MODIFIED
                    && deltaTableEntry.getValue().getStatus() != DataModelStatus.UNDEFINED
            )
            {
                continue;
            }

            TableDTO deltaTable = deltaTableEntry.getValue();
            Table target = targetSchema.findTableBy(deltaTableEntry.getKey());

            if (deltaTable.hasCnstForeignKeys())
            {
                for (Map.Entry<String, ForeignKeyConstraintDTO> deltaFKEntry : deltaTable.getCnstForeignKeys().entrySet())
                {
                    ForeignKeyConstraintDTO fk = deltaFKEntry.getValue();
                    // The target key is looked up by the delta key's name, so a key with the same
                    // name but different columns still counts as present.
                    ForeignKeyConstraint targetfk = target.findForeignKeyConstraintsBy(fk.getName());

                    if (fk.getStatus() == DataModelStatus.ADDED)
                    {
                        // An added key whose name already exists on the target becomes a skipped
                        // step that records the reason, instead of an add step.
                        if (targetfk != null)
                        {
                            sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped adding foreign key constraint %s on table %s which references %s, as foreign key is present on target system",
                                    fk.getName(), deltaTableEntry.getKey(), fk.getPrimaryTable())));
                            continue;
                        }

                        DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddForeignKeyConstraint(deltaTableEntry.getKey(), fk.getPrimaryTable(),
                                fk.getName(), fk.getColumns(), fk.getDeleteAction());
                        String statement = ProcedureUtils
                                .prepareModifyColumnAddFKProcedure(context.getStatement(), "modify_table_add_FK_constraint.sql"
                                        .substring(0, "modify_table_add_FK_constraint.sql".length() - 4));
                        context.setStatement(statement);
                        sequence.add(context);
                    }
                    else if (fk.getStatus() == DataModelStatus.MODIFIED)
                    {
                        // A modified key produces an add step only when the target has a key of
                        // that name and the two differ. A modified key missing from the target, or
                        // one equal to it, produces nothing.
                        if (targetfk != null && !DataModelUtilityMethods.areEqual(fk, targetfk))
                        {
                            DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddForeignKeyConstraint(deltaTableEntry.getKey(), fk.getPrimaryTable(),
                                    fk.getName(), fk.getColumns(), fk.getDeleteAction());
                            String statement = ProcedureUtils
                                    .prepareModifyColumnAddFKProcedure(context.getStatement(), "modify_table_add_FK_constraint.sql"
                                            .substring(0, "modify_table_add_FK_constraint.sql".length() - 4));
                            context.setStatement(statement);
                            sequence.add(context);
                        }
                    }
                }
            }
        }

        return sequence;
    }
}
