/*
 * Builds the steps that add new columns to tables already present in the target. It walks the
 * delta tables from getDelta(), keeps only tables marked MODIFIED or UNDEFINED, and for each
 * column marked ADDED asks DataModelUtilityMethods for an add-nullable-column step using the
 * column's name, type and default. The result is in delta iteration order and is empty when the
 * delta is null or empty.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An instance of {@link DataModelStepProducer} that produces the steps to be
 * executed for adding new columns to existing tables.
 *
 */
public class AddTableColumnStepProducer extends DataModelStepProducer {

    /**
     * Creates a new instance of the class and initializes it with the
     * {@link DataModelStepProducerContext} specified.
     *
     * @param context
     *            a reference to the {@link DataModelStepProducerContext} object.
     */
    public AddTableColumnStepProducer(DataModelStepProducerContext context) {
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

        // These holders are reassigned on every iteration, so no value carries over from one table
        // or column to the next.
        DataModelStatus deltaTableStatus = null;
        TableDTO deltaTable = null;
        Map<String, ColumnDTO> deltaColumns = null;
        DataModelStatus columnStatus = null;
        ColumnDTO deltaColumn = null;

        for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
            deltaTableStatus = deltaTableEntry.getValue().getStatus();

            // ADDED tables are left out here because AddTableDeltaStepProducer emits their full
            // creation; DELETED or other statuses produce no column steps either.
            if (deltaTableStatus != DataModelStatus.MODIFIED && deltaTableStatus != DataModelStatus.UNDEFINED) {
                continue;
            }

            deltaTable = deltaTableEntry.getValue();
            if (deltaTable.hasColumns()) {
                deltaColumns = deltaTable.getColumns();
                for (Map.Entry<String, ColumnDTO> deltaColumnEntry : deltaColumns.entrySet()) {
                    deltaColumn = deltaColumnEntry.getValue();
                    columnStatus = deltaColumn.getStatus();

                    // Exactly one table/column pair is excluded, matched case-sensitively: an
                    // ADDED PINC_TRIGGER_IND on CTRL_OBJECT gets no step, while PINC_TRIGGER_IND
                    // on any other table, or any other ADDED column on CTRL_OBJECT, does.
                    if (columnStatus == DataModelStatus.ADDED
                            && !("CTRL_OBJECT".equals(deltaTableEntry.getKey())
                                    && "PINC_TRIGGER_IND".equals(deltaColumnEntry.getKey()))) {
                        sequence.add(DataModelUtilityMethods.getStepToAddNullableColumn(deltaTableEntry.getKey(),
                                deltaColumn.getColumnName(),
                                deltaColumn.getTypeName(), deltaColumn.getColumnDefault()));
                    }
                }
            }
        }

        return sequence;
    }

}
