/*
 * Produces the creation steps for every delta table marked ADDED. For each such table it emits, in
 * this order, the create-table step in the data space, then one step per non-blank block of the
 * table's post-add data migration script, then its indexes, primary key, unique keys and check
 * constraints. Indexes, primary and unique keys are placed in the index space, which also replaces
 * the "&ts_index" placeholder inside migration blocks. Tables are handled one after another, so
 * all steps for one table precede those of the next.
 */
package com.ec.upgrade.deploy;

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
 * An implementation of {@link DataModelStepProducer} that is intended to create
 * the steps for the newly added tables.
 *
 */
public class AddTableDeltaStepProducer extends DataModelStepProducer {

    /**
     * Creates a new instance of the class and initializes it with the
     * {@link DataModelStepProducerContext} specified.
     *
     * @param context
     *            a reference to the {@link DataModelStepProducerContext} object.
     */
    public AddTableDeltaStepProducer(DataModelStepProducerContext context) {
        super(context);
    }

    /* (non-Javadoc)
     * @see com.ec.upgrade.deploy.DataModelStepProducer#getSteps() */
    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {
        List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();
        Map<String, TableDTO> delta = getDelta();

        if (delta == null || delta.isEmpty()) {
            return sequence;
        }

        TableDTO deltaTable = null;

        for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
            if (deltaTableEntry.getValue().getStatus() != DataModelStatus.ADDED) {
                continue;
            }

            // Cleared per table so a definition from the previous iteration can never be reused.
            deltaTable = null;
            // With output format "SQL" (any case) the definition is rebuilt from the source
            // schema's table through TableToDTOConverter; for any other format it is read from the
            // delta content provider.
            if ("SQL".equalsIgnoreCase(getOutputFormat())) {
                deltaTable = TableToDTOConverter.convertToDTO(getSourceSchema().findTableBy(deltaTableEntry.getKey()));
            } else {
                deltaTable = this.getDeltaContentProvider().getDeltaSourceTable(deltaTableEntry.getKey());
            }

            sequence.add(DataModelUtilityMethods.getStepToAddTable(deltaTable,
                    getDataSpace()));

            // identify if there are any migrate after table add scripts for the flow - order
            int stepNumber = 1;
            String target = "&ts_index";
            String replacement = getIndexSpace();

            for (String block : getContext().getScriptBlocks(
                    getPostTableAddDataMigrationSqlPath(deltaTableEntry.getKey()))) {
                if (StringUtils.isBlank(block)) {
                    continue;
                }

                DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
                step.setDescription(String.format("Step %s - Migrating data for newly added table %s", stepNumber,
                        deltaTableEntry.getKey()));
                step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);

                // Every occurrence of the placeholder is replaced, but only when an index space is
                // configured; with a blank index space the block keeps "&ts_index" unchanged.
                if (StringUtils.isNotBlank(replacement) && block.contains(target)) {
                    block = block.replace(target, replacement);
                }

                step.setStatement(block);

                sequence.add(step);
                stepNumber++;
            }

            // Index steps are added after the migration blocks, so migrated rows are already in
            // place when each index is built.
            if (deltaTable.hasIndexes()) {
                for (Map.Entry<String, IndexDTO> indexEntry : deltaTable.getIndexes().entrySet()) {
                    sequence.add(DataModelUtilityMethods.getStepToAddIndex(deltaTable, indexEntry.getValue(),
                            getIndexSpace()));
                }
            }

            if (deltaTable.hasCnstPrimaryKey()) {
                PrimaryKeyConstraintDTO pk = deltaTable.getCnstPrimaryKey();

                sequence.add(DataModelUtilityMethods.getStepToAddPrimaryKeyConstraint(deltaTableEntry.getKey(),
                        pk.getName(),
                        pk.getColumns(), getIndexSpace()));
            }

            // Each unique key becomes its own step, in the map's iteration order, also in the
            // index space.
            if (deltaTable.hasCnstUniqueKeys()) {
                for (Map.Entry<String, UniqueKeyConstraintDTO> ukEntry : deltaTable.getCnstUniqueKeys().entrySet()) {
                    UniqueKeyConstraintDTO uk = ukEntry.getValue();
                    sequence.add(DataModelUtilityMethods.getStepToAddUniqueKeyConstraint(deltaTableEntry.getKey(),
                            uk.getName(),
                            uk.getColumns(), getIndexSpace()));
                }
            }

            if (deltaTable.hasCnstChecks()) {
                for (Map.Entry<String, CheckConstraintDTO> ckEntry : deltaTable.getCnstChecks().entrySet()) {
                    CheckConstraintDTO ck = ckEntry.getValue();
                    // Only the first column of each check constraint is passed along with its
                    // search condition; any further columns in the list are not used here.
                    sequence.add(DataModelUtilityMethods.getStepToAddCheckConstraint(deltaTableEntry.getKey(),
                            ck.getName(),
                            ck.getColumns().get(0), ck.getSearchCondition()));
                }
            }
        }

        return sequence;
    }

}
