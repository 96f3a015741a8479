/*
 * Turns each non-blank block of the post-code-generation migration script into a numbered
 * executable step, independent of the delta. In upgrade mode it fills "&ts_index" with the index
 * space when one is set. It also fills "&DIRTY_FLAG_IND" with "Y" or "N" depending on
 * UpgradeConstants.MANUAL_CLASS_MIGRATION.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.commons.UpgradeConstants;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PostCodeGenDeltaStepProducer extends DataModelStepProducer {

  private boolean isUpgrade = false;

  public PostCodeGenDeltaStepProducer(DataModelStepProducerContext context) {
    super(context);
  }

  public PostCodeGenDeltaStepProducer(DataModelStepProducerContext context, boolean isUpgrade) {
    super(context);
    this.isUpgrade = isUpgrade;
  }

  @Override
  public List<DataModelDeltaExecutionStepContext> getSteps() {
    List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

    int i = 1;
    String tsIndex = "&ts_index";
    String dirtyFlagInd = "&DIRTY_FLAG_IND";
    String indexSpace = getIndexSpace();
    for (String block : getContext().getScriptBlocks(getPostCodeGenDataMigrationSqlPath())) {
      if (!StringUtils.isBlank(block)) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Step %s - Executing post code generation data migration script", i));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // Outside upgrade mode both placeholders stay in the statement text as written.
        if (isUpgrade) {
          if (block.contains(tsIndex) && StringUtils.isNotBlank(indexSpace)) {
            block = block.replace(tsIndex, indexSpace);
          }
          if (block.contains(dirtyFlagInd)) {
            // Every occurrence is replaced; with MANUAL_CLASS_MIGRATION false, "SET x =
            // '&DIRTY_FLAG_IND'" becomes "SET x = 'N'".
            block = block.replace(dirtyFlagInd, (UpgradeConstants.MANUAL_CLASS_MIGRATION ? "Y" : "N"));
          }
        }
        step.setStatement(block);
        sequence.add(step);
        i++;
      }
    }

    return sequence;
  }


}
