/*
 * Turns the table delta from difference analysis into ordered steps that drop, add or replace
 * check constraints on the target schema. getSteps walks each delta table. Deleted tables get a
 * drop step for every check constraint still present on the matching target table, while MODIFIED
 * or UNDEFINED tables with check entries in the delta are compared with the target one constraint
 * at a time. Target lookups tolerate a missing table, and every step, including skipped steps that
 * record why nothing was done, is appended to one list returned to the caller.
 */
package com.ec.upgrade.deploy;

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
import java.util.Map.Entry;

public class ModifyTableCheckConstraintsStepProducer extends DataModelStepProducer {
    public ModifyTableCheckConstraintsStepProducer(DataModelStepProducerContext context) {
        super(context);
    }

    /**
     * Constructs a list of schema upgrade execution steps for a schema. This
     * method uses the schema delta which was established during difference
     * analysis, and constructs the steps required to drop, add or replace the
     * check constraints of the target schema.
     */
    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {
        final List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();

        final Map<String, TableDTO> delta = getDelta();
        if (delta == null || delta.isEmpty()) {
            return sequence;
        }

        //prepare context for db table delta changes
        final Schema targetSchema = getTargetSchema();
        Table targetTable;
        CheckConstraintDTO deltaCnst;
        CheckConstraint targetCnst;

        for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
            final TableDTO deltaTable = deltaTableEntry.getValue();

            final DataModelStatus deltaTableStatus = deltaTable.getStatus();
            // Tables that are neither MODIFIED nor UNDEFINED, or that carry no check entries in
            // the delta, go through this branch; only DELETED ones produce steps from it.
            if ((deltaTableStatus != DataModelStatus.MODIFIED && deltaTableStatus != DataModelStatus.UNDEFINED)
                    || !deltaTable.hasCnstChecks()) {

                // A deleted table drops the check constraints found on the target itself, not
                // those listed in the delta, and uses the target table's own name.
                if (deltaTableStatus == DataModelStatus.DELETED) {
                    targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
                    if (targetTable != null && targetTable.hasCheckConstraint()) {
                        for (CheckConstraint ckCnst : targetTable.getCheckConstraints()) {
                            sequence.add(DataModelUtilityMethods.getStepToDropConstraint(targetTable.getName(), ckCnst.getName(), ConstraintType.CHECK));
                        }
                    }
                }
                continue;
            }

            // from this point, the database table is either modified or of undefined status
            // and has check constraints in the delta.
            targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());

            for (Entry<String, CheckConstraintDTO> cnstCheckEntry : deltaTable.getCnstChecks().entrySet()) {
                // A missing target table makes every constraint look absent, so deletions become
                // skipped steps and additions go straight to an add.
                targetCnst = targetTable != null ? targetTable.findCheckConstraintsBy(cnstCheckEntry.getKey()) : null;
                deltaCnst = cnstCheckEntry.getValue();

                if (deltaCnst.getStatus() == DataModelStatus.DELETED) {
                    if (targetCnst != null) {
                        sequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(), deltaCnst.getName(), ConstraintType.CHECK));
                    } else {
                        sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped dropping check constraint %s on %s as check constraint is missing on target", deltaCnst.getName(), deltaTableEntry.getKey())));
                    }
                    continue;
                }

                // Any status other than DELETED, ADDED or MODIFIED is ignored.
                if (deltaCnst.getStatus() != DataModelStatus.ADDED && deltaCnst.getStatus() != DataModelStatus.MODIFIED) {
                    continue;
                }

                // An existing same-named constraint is dropped first so the add that follows
                // replaces it instead of meeting a name already in use; for example, a MODIFIED
                // constraint present on the target yields a drop and then an add.
                if (targetCnst != null) {
                    sequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(), deltaCnst.getName(), ConstraintType.CHECK));
                }

                // Only the first column of the delta constraint is passed, so the delta must list
                // at least one column.
                sequence.add(DataModelUtilityMethods.getStepToAddCheckConstraint(deltaTableEntry.getKey(), deltaCnst.getName(), deltaCnst.getColumns().get(0), deltaCnst.getSearchCondition()));
            }
        }

        return sequence;
    }
}
