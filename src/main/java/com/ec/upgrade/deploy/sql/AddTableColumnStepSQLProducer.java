/*
 * Turns the table delta into alter-table steps that add each newly added column as a nullable
 * column. getSteps walks every table marked MODIFIED or UNDEFINED, and for each column marked
 * ADDED asks DataModelUtilityMethods for a nullable add-column step built from the table key,
 * column name, type and default. It then passes that statement through ProcedureUtils with the
 * procedure name "add_table_column" and stores the result back on the step. Steps follow the
 * iteration order of the delta map and of each table's column map.
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Produce the ordered sequence of SQL statements (with other meta deta information) that will do alter table by adding
 * nullable new table columns
 * 
 */
public class AddTableColumnStepSQLProducer extends DataModelStepProducer {
    /**
     * Constructor.
     * 
     * @param context Context for supply information for a step producer.
     */
    public AddTableColumnStepSQLProducer(final DataModelStepProducerContext context) {
        super(context);
    }

    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {
        List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

        Map<String, TableDTO> delta = getDelta();
        // A null or empty delta yields an empty list rather than null, so callers can always
        // iterate the result.
        if (delta == null || delta.isEmpty()) {
            return sequence;
        }

        for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
            DataModelStatus deltaTableStatus = deltaTableEntry.getValue().getStatus();

            // Look for modified or undefined tables only
            if (deltaTableStatus != DataModelStatus.MODIFIED && deltaTableStatus != DataModelStatus.UNDEFINED) {
                // ADDED tables get their columns in the create-table step of
                // AddTableDeltaStepSQLProducer and DELETED tables are handled by
                // DropTableDeltaStepSQLProducer, so only tables that already exist receive
                // add-column steps here.
                continue;
            }

            TableDTO deltaTable = deltaTableEntry.getValue();
            // If table has columns
            if (deltaTable.hasColumns()) {
                Map<String, ColumnDTO> deltaColumns = deltaTable.getColumns();

                // For all columns of the table
                for (Map.Entry<String, ColumnDTO> deltaColumnEntry : deltaColumns.entrySet()) {
                    ColumnDTO deltaColumn = deltaColumnEntry.getValue();
                    DataModelStatus columnStatus = deltaColumn.getStatus();
                    if (columnStatus == DataModelStatus.ADDED) {
                        DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddNullableColumn(deltaTableEntry.getKey(),
                                deltaColumn.getColumnName(), deltaColumn.getTypeName(), deltaColumn.getColumnDefault());
                        // The substring cuts the four-character ".sql" suffix, so the procedure
                        // name passed is "add_table_column"; the wrapped text replaces the step's
                        // original statement.
                        String statement = ProcedureUtils.prepareAddTableColumnProcedure(context.getStatement(),
                                "add_table_column.sql".substring(0, "add_table_column.sql".length() - 4));
                        context.setStatement(statement);
                        sequence.add(context);
                    }
                }
            }
        }

        return sequence;
    }

}
