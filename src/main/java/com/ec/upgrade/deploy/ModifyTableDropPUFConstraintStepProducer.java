/*
 * Builds the ordered steps that drop primary, unique and foreign key constraints, comparing each
 * table in the delta from getDelta() with the same table in getTargetSchema(). For modified or
 * undefined tables it drops two kinds of constraint: deleted ones still present on the target, and
 * modified ones whose target definition differs. Deleted ones already gone from the target get a
 * skipped step instead. For deleted tables it drops every key constraint the target table has.
 * Foreign-key drops are gathered separately and placed ahead of all primary and unique drops, and
 * added constraints or added tables produce no steps here.
 */
package com.ec.upgrade.deploy;

import static com.ec.upgrade.schema.model.DataModelStatus.DELETED;
import static com.ec.upgrade.schema.model.DataModelStatus.MODIFIED;
import static com.ec.upgrade.schema.model.DataModelStatus.UNDEFINED;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.ForeignKeyConstraintDTO;
import com.ec.upgrade.schema.dto.PrimaryKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.schema.model.ConstraintType;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;
import com.ec.upgrade.schema.model.UniqueKeyConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * Produces sequence for dropping modified and deleted primary, unique and foreign key
 * constraints
 */
public class ModifyTableDropPUFConstraintStepProducer extends DataModelStepProducer {

  public ModifyTableDropPUFConstraintStepProducer(DataModelStepProducerContext context) {
    super(context);
  }

  /**
   * Returns an empty list when the delta is null or empty; otherwise the list holds all
   * foreign-key steps followed by all primary-key and unique-key steps, each group in the delta
   * map's iteration order.
   */
  @Override
  public List<DataModelDeltaExecutionStepContext> getSteps() {

    List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

    Map<String, TableDTO> delta = getDelta();

    if (delta == null || delta.isEmpty()) {
      return sequence;
    }

    // Two buckets let every foreign-key drop, across all tables, come before any primary or unique
    // drop, since a database commonly refuses to drop a key that a foreign key still references.
    List<DataModelDeltaExecutionStepContext> fkSequence = new ArrayList<DataModelDeltaExecutionStepContext>();
    List<DataModelDeltaExecutionStepContext> pkUkSequence = new ArrayList<DataModelDeltaExecutionStepContext>();

    Schema schemaToUpgrade = getTargetSchema();

    for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
      TableDTO deltaTable = deltaTableEntry.getValue();
      DataModelStatus deltaTableStatus = deltaTable.getStatus();
      if (deltaTableStatus == MODIFIED || deltaTableStatus == UNDEFINED) {
        // A table missing on the target produces no step, because the lookups below need it.
        Table targetTable = schemaToUpgrade.findTableBy(deltaTableEntry.getKey());
        if (targetTable == null) {
          continue;
        }

        if (deltaTable.hasCnstForeignKeys()) {
          for (Entry<String, ForeignKeyConstraintDTO> fkDeltaEntry : deltaTable.getCnstForeignKeys().entrySet()) {
            ForeignKeyConstraintDTO deltaForeignKey = fkDeltaEntry.getValue();
            ForeignKeyConstraint targetForeignKey = targetTable.findForeignKeyConstraintsBy(fkDeltaEntry.getKey());
            // A deleted foreign key becomes a drop only when the target still has one of that
            // name; otherwise a skipped step is recorded so the result still reports it.
            if (deltaForeignKey.getStatus() == DELETED) {
              if (targetForeignKey != null) {
                fkSequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(),
                    deltaForeignKey.getName(), ConstraintType.FOREIGNKEY));
              } else {
                fkSequence.add(DataModelUtilityMethods.getSkippedStep(String.format(
                    "Skipped dropping foreign key constraint %s on %s as foreign key constraint is missing on target",
                    deltaForeignKey.getName(), deltaTableEntry.getKey())));
              }
            } else if (deltaForeignKey.getStatus() == MODIFIED && targetForeignKey != null) {
              // A modified foreign key is dropped only when it differs from the target's; one
              // absent from the target, or already identical, yields no step.
              if (!DataModelUtilityMethods.areEqual(deltaForeignKey, targetForeignKey)) {
                fkSequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(),
                    deltaForeignKey.getName(), ConstraintType.FOREIGNKEY));
              }
            }
          }

        }

        if (deltaTable.hasCnstUniqueKeys()) {
          for (Entry<String, UniqueKeyConstraintDTO> ukDeltaEntry : deltaTable.getCnstUniqueKeys().entrySet()) {
            UniqueKeyConstraintDTO deltaUniqueKey = ukDeltaEntry.getValue();
            UniqueKeyConstraint targetUniqueKey = targetTable.findUniqueKeyConstraintsBy(ukDeltaEntry.getKey());
            // Unique keys follow the same rules as foreign keys but go into the primary/unique
            // bucket.
            if (deltaUniqueKey.getStatus() == DELETED) {
              if (targetUniqueKey != null) {
                pkUkSequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(),
                    deltaUniqueKey.getName(), ConstraintType.UNIQUEKEY));
              } else {
                pkUkSequence.add(DataModelUtilityMethods.getSkippedStep(String.format(
                    "Skipped dropping unique key constraint %s on %s as unique key constraint is missing on target",
                    deltaUniqueKey.getName(), deltaTableEntry.getKey())));
              }
            } else if (deltaUniqueKey.getStatus() == MODIFIED && targetUniqueKey != null) {
              if (!DataModelUtilityMethods.areEqual(deltaUniqueKey, targetUniqueKey)) {
                pkUkSequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(),
                    deltaUniqueKey.getName(), ConstraintType.UNIQUEKEY));
              }
            }
          }

        }

        if (deltaTable.hasCnstPrimaryKey()) {
          PrimaryKeyConstraintDTO pkDelta = deltaTable.getCnstPrimaryKey();
          PrimaryKeyConstraint pkTarget = targetTable.getPrimaryKeyConstraint();
          // The delta primary key counts as present only when the target's primary key has the
          // same name ignoring case; delta "PK_ORDERS" against target "pk_orders" is dropped,
          // while against target "SYS_PK1" a skipped step is written even though the table has a
          // primary key.
          if (pkDelta.getStatus() == DELETED) {
            if (pkTarget != null && StringUtils.equalsIgnoreCase(pkTarget.getName(), pkDelta.getName())) {
              pkUkSequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(),
                  pkDelta.getName(), ConstraintType.PRIMARYKEY));
            } else {
              pkUkSequence.add(DataModelUtilityMethods.getSkippedStep(String.format(
                  "Skipped dropping primary key constraint %s on %s as primary key constraint is missing on target",
                  pkDelta.getName(), deltaTableEntry.getKey())));
            }
          } else if (pkDelta.getStatus() == MODIFIED && pkTarget != null) {
            // A modified primary key is dropped only when both the full comparison and the column
            // comparison report a difference, so a change that leaves the key's columns equal
            // produces no step.
            if (!DataModelUtilityMethods.areEqual(pkDelta, pkTarget)
                && !DataModelUtilityMethods.areColumnsEqual(pkDelta, pkTarget)) {

              // The drop must name the constraint as it exists on the target: with delta "PK_A"
              // and target "SYS_C0042" the step drops SYS_C0042.
              if (StringUtils.equalsIgnoreCase(pkDelta.getName(), pkTarget.getName())) {
                pkUkSequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(),
                    pkDelta.getName(), ConstraintType.PRIMARYKEY));
              } else {
                pkUkSequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(),
                    pkTarget.getName(), ConstraintType.PRIMARYKEY));
              }
            }

          }
        }
      } else if (deltaTableStatus == DELETED) {
        // For a deleted table the delta's constraint maps are not consulted; every key constraint
        // on the target table is dropped under its target name.
        Table targetTable = schemaToUpgrade.findTableBy(deltaTableEntry.getKey());
        if (targetTable != null) {
          if (targetTable.hasPrimaryKeyConstraint()) {
            pkUkSequence.add(DataModelUtilityMethods.getStepToDropConstraint(targetTable.getName(),
                targetTable.getPrimaryKeyConstraint().getName(), ConstraintType.PRIMARYKEY));
          }
          if (targetTable.hasUniqueKeyConstraint()) {
            for (UniqueKeyConstraint ukCnst : targetTable.getUniqueKeyConstraints()) {
              pkUkSequence.add(DataModelUtilityMethods.getStepToDropConstraint(targetTable.getName(), ukCnst.getName(),
                  ConstraintType.UNIQUEKEY));
            }
          }
          if (targetTable.hasForeignKeyConstraint()) {
            for (ForeignKeyConstraint fkCnst : targetTable.getForeignKeyConstraints()) {
              fkSequence.add(DataModelUtilityMethods.getStepToDropConstraint(targetTable.getName(), fkCnst.getName(),
                  ConstraintType.FOREIGNKEY));
            }
          }

        }
      }

    }

    // Foreign-key drops first, then primary and unique drops; reversing this would let a key drop
    // run while a foreign key still references that key.
    sequence.addAll(fkSequence);
    sequence.addAll(pkUkSequence);

    return sequence;
  }

}
