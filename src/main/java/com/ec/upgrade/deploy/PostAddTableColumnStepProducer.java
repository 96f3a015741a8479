/*
 * Adds data-migration steps for columns newly added to existing tables. For each added column of a
 * modified or undefined table, it loads the script blocks at that table and column's post-add
 * migration path and turns each non-blank block into an executable step. In upgrade mode the
 * "&ts_index" placeholder in a block is replaced with the index space, when one is set.
 */
package com.ec.upgrade.deploy;

import static com.ec.upgrade.schema.model.DataModelStatus.ADDED;
import static com.ec.upgrade.schema.model.DataModelStatus.MODIFIED;
import static com.ec.upgrade.schema.model.DataModelStatus.UNDEFINED;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public class PostAddTableColumnStepProducer extends DataModelStepProducer {

  /**
   * Stays false with the one-argument constructor, which leaves "&ts_index" placeholders in the
   * scripts untouched.
   */
  private boolean isUpgrade = false;

  public PostAddTableColumnStepProducer(DataModelStepProducerContext context) {
    super(context);
  }

  public PostAddTableColumnStepProducer(DataModelStepProducerContext context, boolean isUpgrade) {
    super(context);
    this.isUpgrade = isUpgrade;
  }

  @Override
  public List<DataModelDeltaExecutionStepContext> getSteps() {

    List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

    Map<String, TableDTO> delta = getDelta();

    if (delta == null || delta.isEmpty()) {
      return sequence;
    }

    for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
      DataModelStatus deltaTableStatus = deltaTableEntry.getValue().getStatus();
      // Columns of added tables get no migration steps here; only tables with status modified or
      // undefined are scanned.
      if (deltaTableStatus == MODIFIED || deltaTableStatus == UNDEFINED) {
        TableDTO deltaTable = deltaTableEntry.getValue();
        if (deltaTable.hasColumns()) {
          Map<String, ColumnDTO> deltaColumns = deltaTable.getColumns();
          for (Entry<String, ColumnDTO> deltaColumnEntry : deltaColumns.entrySet()) {
            ColumnDTO deltaColumn = deltaColumnEntry.getValue();
            DataModelStatus columnStatus = deltaColumn.getStatus();
            if (columnStatus == ADDED) {
              addPostColumnAddDataMigrationScript(sequence, deltaTableEntry, deltaColumnEntry, deltaColumn);
            }
          }
        }
      }
    }

    return sequence;
  }

  private void addPostColumnAddDataMigrationScript(List<DataModelDeltaExecutionStepContext> sequence, Entry<String, TableDTO> deltaTableEntry,
      Entry<String, ColumnDTO> deltaColumnEntry, ColumnDTO colToAdd) {

    // Numbering restarts at 1 for each column and counts only non-blank blocks; blocks "a", "  ",
    // "b" become Step 1 and Step 2.
    int i = 1;
    String target = "&ts_index";
    String replacement = getIndexSpace();

    for (String block : getContext()
        .getScriptBlocks(getPostColumnAddDataMigrationSqlPath(deltaTableEntry.getKey(), colToAdd.getColumnName()))) {
      if (!StringUtils.isBlank(block)) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format(
            "Step %s - Migrating data for column %s from table %s  after adding new column as nullable.", i,
            deltaColumnEntry.getKey(), deltaTableEntry.getKey()));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // Replacement happens only when upgrading and the index space is non-blank; otherwise the
        // placeholder text passes through as written.
        if (isUpgrade && StringUtils.isNotBlank(replacement) && block.contains(target)) {
          block = block.replace(target, replacement);
        }
        step.setStatement(block);
        sequence.add(step);
        i++;
      }
    }
  }
}
