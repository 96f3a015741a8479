/*
 * Turns the table delta from difference analysis into ordered steps that add unique key and
 * primary key constraints, or rename a primary key, on the target schema. getSteps walks each
 * delta table whose status is MODIFIED or UNDEFINED and looks up the same-named table in the
 * target schema. It then compares each delta constraint with the target's current one and chooses
 * between a real step and a skipped step that carries a reason. For each table, unique key steps
 * are appended before its primary key steps, and every step lands in one list returned to the
 * caller.
 */
package com.ec.upgrade.deploy;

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
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public class ModifyTableAddPUConstraintStepProducer extends DataModelStepProducer {
    public ModifyTableAddPUConstraintStepProducer(DataModelStepProducerContext context) {
        super(context);
    }

    /**
     * Constructs a list of schema upgrade execution steps for a schema. This
     * method uses the schema delta which was established during difference
     * analysis, and constructs the steps required to add or change the unique
     * key and primary key constraints of the target schema.
     */
    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {
        final List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();

        final Map<String, TableDTO> delta = getDelta();
        // A missing or empty delta yields an empty list rather than null, so callers can always
        // iterate the result.
        if (delta == null || delta.isEmpty()) {
            return sequence;
        }

        //prepare context for db table delta changes
        final Schema targetSchema = getTargetSchema();
        Table targetTable;

        for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
            final TableDTO deltaTable = deltaTableEntry.getValue();
            // Tables with any other status produce no steps from this producer.
            if (deltaTable.getStatus() != DataModelStatus.MODIFIED && deltaTable.getStatus() != DataModelStatus.UNDEFINED) {
                continue;
            }

            // from this point, the database table is either modified or of undefined status.
            targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());

            if (deltaTable.hasCnstUniqueKeys()) {
                UniqueKeyConstraintDTO deltaUniqueKey;
                UniqueKeyConstraint targetUniqueKey;

                for (Entry<String, UniqueKeyConstraintDTO> ukDeltaEntry : deltaTable.getCnstUniqueKeys().entrySet()) {
                    deltaUniqueKey = ukDeltaEntry.getValue();
                    // The target lookup uses the delta map key as the constraint name, so a null
                    // here means the target table has no unique key of that name.
                    targetUniqueKey = targetTable.findUniqueKeyConstraintsBy(ukDeltaEntry.getKey());

                    // An added unique key that already exists on the target becomes a skipped step
                    // with a message instead of a second add; for example, adding UK_A when the
                    // target already has UK_A yields one skipped step and no add.
                    if (deltaUniqueKey.getStatus() == DataModelStatus.ADDED) {
                        if (targetUniqueKey != null) {
                            sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped adding unique key constraint %s on %s as unique key constraint is present on target", deltaUniqueKey.getName(), deltaTableEntry.getKey())));
                        } else {
                            sequence.add(DataModelUtilityMethods.getStepToAddUniqueKeyConstraint(deltaTableEntry.getKey(), deltaUniqueKey.getName(), deltaUniqueKey.getColumns(), this.getIndexSpace()));
                        }
                        continue;
                    }

                    // A modified unique key is re-added only when the target has it and the two
                    // differ; if the target lacks it, or it already matches, nothing is emitted.
                    if (deltaUniqueKey.getStatus() == DataModelStatus.MODIFIED && targetUniqueKey != null && (!DataModelUtilityMethods.areEqual(deltaUniqueKey, targetUniqueKey))) {
                        sequence.add(DataModelUtilityMethods.getStepToAddUniqueKeyConstraint(deltaTableEntry.getKey(), deltaUniqueKey.getName(), deltaUniqueKey.getColumns(), this.getIndexSpace()));
                    }
                }
            }


            if (deltaTable.hasCnstPrimaryKey()) {
                PrimaryKeyConstraintDTO pk = deltaTable.getCnstPrimaryKey();
                PrimaryKeyConstraint pkTarget = targetTable.getPrimaryKeyConstraint();

                // The added case follows the same rule as unique keys: one skipped step if the
                // target table already has a primary key, otherwise one add step.
                if (pk.getStatus() == DataModelStatus.ADDED) {
                    if (pkTarget != null) {
                        sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped adding primary key constraint %s on %s as table has primary key constraint", pk.getName(), deltaTableEntry.getKey())));
                    } else {
                        sequence.add(DataModelUtilityMethods.getStepToAddPrimaryKeyConstraint(deltaTableEntry.getKey(), pk.getName(), pk.getColumns(), this.getIndexSpace()));
                    }
                    // This continue ends work on the current table, which has nothing left to
                    // process after its primary key.
                    continue;
                }

                if (pk.getStatus() == DataModelStatus.MODIFIED && pkTarget != null && !DataModelUtilityMethods.areEqual(pk, pkTarget)) {
                    // When areEqual reports a difference but the columns match, the difference is
                    // handled as a rename; differing columns instead produce an add step with the
                    // delta's columns.
                    if (!DataModelUtilityMethods.areColumnsEqual(pk, pkTarget)) {
                        sequence.add(DataModelUtilityMethods.getStepToAddPrimaryKeyConstraint(deltaTableEntry.getKey(), pk.getName(), pk.getColumns(), this.getIndexSpace()));
                    } else if (!StringUtils.startsWithIgnoreCase(pk.getName(), "SYS_")) {
                        // The constraint rename is appended before the index rename, and both
                        // receive the delta name and the target's current name.
                        sequence.add(DataModelUtilityMethods.getStepToRenamePrimaryKeyConstraint(deltaTableEntry.getKey(), pk.getName(), pkTarget.getName()));
                        sequence.add(DataModelUtilityMethods.getStepToRenamePrimaryKeyIndex(deltaTableEntry.getKey(), pk.getName(), pkTarget.getName()));
                    }
                }
            }
        }

        return sequence;
    }


}
