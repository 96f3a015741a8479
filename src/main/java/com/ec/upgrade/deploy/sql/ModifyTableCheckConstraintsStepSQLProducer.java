/*
 * Turns the table delta into an ordered list of execution steps that drop, re-create or add check
 * constraints on the target schema. getSteps walks each delta table and looks up the table of the
 * same key in the target schema. For each check constraint it then drops the constraint, records a
 * skipped step, or drops and then adds it. Every drop and add statement is wrapped by
 * ProcedureUtils under the procedure name "modify_table_check_constraint", which is the script
 * file name with its ".sql" suffix cut off. Steps are appended in the iteration order of the delta
 * maps.
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.CheckConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.CheckConstraint;
import com.ec.upgrade.schema.model.ConstraintType;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModifyTableCheckConstraintsStepSQLProducer extends DataModelStepProducer {
    public ModifyTableCheckConstraintsStepSQLProducer(DataModelStepProducerContext context) {
        super(context);
    }

    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {
        List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();

        // An absent or empty delta gives an empty list rather than null, so callers can iterate
        // the result without a check.
        Map<String, TableDTO> delta = getDelta();
        if (delta == null || delta.isEmpty()) {
            return sequence;
        }

        Schema targetSchema = getTargetSchema();
        for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
            TableDTO deltaTable = deltaTableEntry.getValue();
            // need not process if the status is not modified...
            DataModelStatus deltaTableStatus = deltaTable.getStatus();
            // Only MODIFIED or UNDEFINED tables that carry check constraint entries reach the
            // per-constraint loop below. ADDED tables and tables without check entries stop here,
            // and DELETED tables always take the branch below, whatever check entries they have.
            if ((deltaTableStatus != DataModelStatus.MODIFIED && deltaTableStatus != DataModelStatus.UNDEFINED)
                    || !deltaTable.hasCnstChecks()) {
                // A table being deleted gets one drop step for each check constraint still on the
                // target table; nothing is emitted if the target schema lacks the table.
                if (deltaTableStatus == DataModelStatus.DELETED) { // if table has to be deleted
                    Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
                    if (targetTable != null) {
                        if (targetTable.hasCheckConstraint()) {
                            for (CheckConstraint ckCnst: targetTable.getCheckConstraints()) {
                                DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(targetTable.getName(), ckCnst.getName(), ConstraintType.CHECK);
                                // "modify_table_check_constraint.sql" is 33 characters, so
                                // substring(0, 29) passes "modify_table_check_constraint" as the
                                // procedure name.
                                String statement = ProcedureUtils.prepareDropConstraintProcedure(
                                        context.getStatement(), "modify_table_check_constraint.sql".substring(0, "modify_table_check_constraint.sql".length() - 4));
                                context.setStatement(statement);
                                sequence.add(context);
                            }
                        }
                    }
                }
                continue;
            }

            Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
            for (Map.Entry<String, CheckConstraintDTO> cnstCheckEntry : deltaTable.getCnstChecks().entrySet()) {

                // When the target table is missing, every delta constraint is treated as absent on
                // the target.
                CheckConstraint targetCnst = targetTable != null ? targetTable.findCheckConstraintsBy(cnstCheckEntry.getKey()) : null;
                CheckConstraintDTO deltaCnst = cnstCheckEntry.getValue();

                // A deletion is scripted only when the constraint exists on the target; otherwise
                // a skipped step records why nothing ran.
                if (deltaCnst.getStatus() == DataModelStatus.DELETED) {
                    if (targetCnst != null) {
                        DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(), deltaCnst.getName(), ConstraintType.CHECK);
                        String statement = ProcedureUtils.prepareDropConstraintProcedure(
                                context.getStatement(), "modify_table_check_constraint.sql".substring(0, "modify_table_check_constraint.sql".length() - 4));
                        context.setStatement(statement);
                        sequence.add(context);
                    } else {
                        sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped dropping check constraint %s on %s as check constraint is missing on target", deltaCnst.getName(), deltaTableEntry.getKey())));
                    }

                } else if (deltaCnst.getStatus() == DataModelStatus.ADDED || deltaCnst.getStatus() == DataModelStatus.MODIFIED) {

                    // An existing constraint of the same name is dropped first so the ADDED or
                    // MODIFIED definition can be created again under that name; for example, a
                    // MODIFIED constraint present on the target yields two steps, drop then add.
                    if (targetCnst != null) {
                        // Drop to cater for the case when source is modified
                        DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(), deltaCnst.getName(), ConstraintType.CHECK);
                        String statement = ProcedureUtils.prepareDropConstraintProcedure(
                                context.getStatement(), "modify_table_check_constraint.sql".substring(0, "modify_table_check_constraint.sql".length() - 4));
                        context.setStatement(statement);
                        sequence.add(context);
                    }

                    // Only the first entry of the constraint's column list is passed, with the
                    // search condition. Constraints with any other status, such as UNDEFINED, add
                    // no step.
                    DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddCheckConstraint(deltaTableEntry.getKey(), deltaCnst.getName(), deltaCnst.getColumns().get(0), deltaCnst.getSearchCondition());
                    String statement = ProcedureUtils.prepareModifyColumnAddCheckConstraintsProcedure(
                            context.getStatement(), "modify_table_check_constraint.sql".substring(0, "modify_table_check_constraint.sql".length() - 4));
                    context.setStatement(statement);
                    sequence.add(context);
                }
            }
        }

        return sequence;
    }
}
