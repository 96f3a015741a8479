/*
 * Builds index steps for a table upgrade, with every index drop first and every index creation
 * after. An added or modified index is dropped by name if it already exists on the target, then
 * re-created from the delta definition. Deleted indexes are dropped, or reported as skipped when
 * absent from the target, and a deleted table has each of its target indexes dropped.
 */
package com.ec.upgrade.deploy;

import static com.ec.upgrade.schema.model.DataModelStatus.ADDED;
import static com.ec.upgrade.schema.model.DataModelStatus.DELETED;
import static com.ec.upgrade.schema.model.DataModelStatus.MODIFIED;
import static com.ec.upgrade.schema.model.DataModelStatus.UNDEFINED;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.IndexDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.Index;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Generates a sequence of steps for dropping and re-adding added, modified and deleted indexes
 */
public class ModifyTableIndexesStepProducer extends DataModelStepProducer {

  public ModifyTableIndexesStepProducer(DataModelStepProducerContext context) {
    super(context);
  }

  @Override
  public List<DataModelDeltaExecutionStepContext> getSteps() {
    List<DataModelDeltaExecutionStepContext> dropSequence = new ArrayList<DataModelDeltaExecutionStepContext>();
    List<DataModelDeltaExecutionStepContext> addSequence = new ArrayList<DataModelDeltaExecutionStepContext>();

    Map<String, TableDTO> delta = getDelta();

    if (delta == null || delta.isEmpty()) {
      // An empty or null delta returns the still-empty drop list.
      return dropSequence;
    }
    
    Schema schemaToUpgrade = getTargetSchema();
    for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
      TableDTO deltaTable = deltaTableEntry.getValue();
      DataModelStatus deltaTableStatus = deltaTable.getStatus();
      // Tables with any other status, such as added, produce no index steps here, and a modified
      // table without indexes is passed over.
      if ((deltaTableStatus == MODIFIED || deltaTableStatus == UNDEFINED) && deltaTable.hasIndexes()) {
        Table targetTable = schemaToUpgrade.findTableBy(deltaTableEntry.getKey());
        Map<String, IndexDTO> deltaIndexes = deltaTable.getIndexes();
        for (Entry<String, IndexDTO> indexEntry : deltaIndexes.entrySet()) {
          // A target table missing on the target is treated as having none of the indexes.
          Index targetIndex = targetTable != null ? targetTable.findIndexBy(indexEntry.getKey()) : null;
          IndexDTO deltaIndex = indexEntry.getValue();
          if (deltaIndex.getStatus() == DELETED) {
            if (targetIndex != null) {
              dropSequence.add(DataModelUtilityMethods.getStepToDropIndex(deltaIndex.getIndexName()));
            } else {
              dropSequence.add(DataModelUtilityMethods.getSkippedStep(
                  String.format("Skipped dropping index %s as index is missing on target", deltaIndex.getIndexName())));
            }
          } else if (deltaIndex.getStatus() == ADDED || deltaIndex.getStatus() == MODIFIED) {
            // Dropping first lets an index that already exists on the target, even one marked
            // added, be recreated without a name clash; the add step uses the delta table, the
            // delta index and the value of getIndexSpace().
            if (targetIndex != null) {
              dropSequence.add(DataModelUtilityMethods.getStepToDropIndex(deltaIndex.getIndexName()));
            }
            addSequence.add(DataModelUtilityMethods.getStepToAddIndex(deltaTable, deltaIndex, getIndexSpace()));
          }
        }

      } else if (deltaTableStatus == DELETED) {
        Table targetTable = schemaToUpgrade.findTableBy(deltaTableEntry.getKey());
        if (targetTable != null && targetTable.hasIndexes()) {
          for (Index index : targetTable.getIndexes()) {
            dropSequence.add(DataModelUtilityMethods.getStepToDropIndex(index.getIndexName()));
          }
        }
      }
    }

    // Appending the adds after the drops means a modified index is removed before its replacement
    // is created, even within one table.
    dropSequence.addAll(addSequence);
    return dropSequence;
  }

}
