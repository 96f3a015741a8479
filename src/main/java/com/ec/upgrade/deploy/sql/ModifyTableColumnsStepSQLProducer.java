/*
 * Turns modified tables in the delta into ordered steps that change the data type, default and
 * nullability of existing columns, and set NOT NULL on columns being added. getSteps takes the
 * source table definition from the source schema when the output format is "SQL", otherwise from
 * the delta content provider. It then sends each column either to the new-column path or to the
 * modify path. The modify path compares each scripted property with the target column and emits a
 * change or a skipped step; a type change first runs data migration script blocks. When the column
 * belongs to a source primary or unique key, those keys, plus foreign keys elsewhere that
 * reference the primary key, are dropped before the change and recreated after it.
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.DataModelUtilityMethods;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.diff.TableToDTOConverter;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.PrimaryKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.schema.model.Column;
import com.ec.upgrade.schema.model.ConstraintType;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Nullable;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ModifyTableColumnsStepSQLProducer extends DataModelStepProducer {
    public ModifyTableColumnsStepSQLProducer(DataModelStepProducerContext context) {
        super(context);
    }

    /**
     * Produces the steps that change data type, default and nullability of existing columns,
     * and the nullability steps for newly added columns of modified tables.
     */
    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {
        List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();
        Map<String, TableDTO> delta = getDelta();
        if (delta == null || delta.isEmpty()) {
            return sequence;
        }

        Schema targetSchema = getTargetSchema();
        // Tables with any other status, such as ADDED or DELETED, produce no column steps here.
        for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
            // need not process if the status is not modified...
            if ((deltaTableEntry.getValue().getStatus() == DataModelStatus.MODIFIED || deltaTableEntry.getValue().getStatus() == DataModelStatus.UNDEFINED)) {
                Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
                TableDTO deltaTable = deltaTableEntry.getValue();

                if (deltaTable.hasColumns()) { // do not process column steps if column data not explicitly scripted
                    Map<String, ColumnDTO> deltaColumns = deltaTable.getColumns();

                    for (Map.Entry<String, ColumnDTO> deltaColumnEntry : deltaColumns.entrySet()) {
                        // Columns marked DELETED or UNDEFINED produce no step here; all other
                        // statuses are handled below.
                        if (!(deltaColumnEntry.getValue().getStatus() == DataModelStatus.DELETED || deltaColumnEntry.getValue().getStatus() == DataModelStatus.UNDEFINED)) {

                            ColumnDTO deltaColumn = deltaColumnEntry.getValue();
                            Column targetColumn = targetTable.findColumnBy(deltaColumnEntry.getKey());

                            // The source definition is fetched for each column and is used both to
                            // find the full definition of a column to add and to find the source
                            // key columns; when it is null, neither happens.
                            TableDTO sourceTableDto = null;
                            if ("SQL".equalsIgnoreCase(getOutputFormat())) {
                                sourceTableDto = TableToDTOConverter.convertToDTO(getSourceSchema().findTableBy(deltaTableEntry.getKey()));
                            } else {
                                sourceTableDto = getDeltaContentProvider().getDeltaSourceTable(deltaTableEntry.getKey());
                            }

                            // A column counts as new only when the target lacks it and the delta
                            // marks it MODIFIED or ADDED; every other column is compared property
                            // by property against the target column.
                            boolean addColumn = targetColumn == null && (deltaColumn.getStatus() == DataModelStatus.MODIFIED || deltaColumn.getStatus() == DataModelStatus.ADDED);
                            if (!addColumn) {
                                addModifyColumnPropertiesSteps(sequence, deltaTableEntry, deltaColumnEntry, deltaColumn, targetColumn, targetSchema, sourceTableDto);
                            } else {
                                if (sourceTableDto != null) {
                                    ColumnDTO colToAdd = null;
                                    // An ADDED delta column carries its own definition. For a
                                    // MODIFIED column missing on the target, the definition comes
                                    // from the source table, and if the source lacks it too, no
                                    // step is added.
                                    if (deltaColumn.getStatus() == DataModelStatus.ADDED) {
                                        colToAdd = deltaColumn;
                                    } else {
                                        colToAdd = sourceTableDto.findColumnBy(deltaColumnEntry.getKey());
                                    }
                                    if (colToAdd != null) {
                                        addNewColumnPropertiesSteps(sequence, deltaTableEntry, deltaColumnEntry, colToAdd);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return sequence;
    }

    /**
     * Emits at most one step, a NOT NULL change, and only when the column to add is declared NOT
     * NULL; the column name is taken from colToAdd rather than from the delta key.
     */
    private void addNewColumnPropertiesSteps(List<DataModelDeltaExecutionStepContext> sequence,
                                             Map.Entry<String, TableDTO> deltaTableEntry, Map.Entry<String, ColumnDTO> deltaColumnEntry, ColumnDTO colToAdd) {
        // if column to be added is not null, due to whatever reason, add constraint
        if (colToAdd.getNullable() == Nullable.NO) {
            DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToModifyColumnNullability(deltaTableEntry.getKey(), colToAdd.getColumnName(), Nullable.NO);
            // "modify_table_columns.sql" is 24 characters, so cutting the last four leaves
            // "modify_table_columns" as the procedure name.
            String statement = ProcedureUtils.prepareModifyColumnToNotNullProcedure(
                context.getStatement(), "modify_table_columns.sql".substring(0, "modify_table_columns.sql".length() - 4));
            context.setStatement(statement);
            sequence.add(context);
        }
    }

    /**
     * Each of the three properties is considered only when the delta scripts it: a non-blank type
     * name or default, or a nullability other than UNKNOWN. Each considered property then yields
     * either change steps or one skipped step, so a column with all three scripted and equal to
     * the target yields three skipped steps. Type names and defaults compare ignoring case, so
     * "varchar(10)" equals "VARCHAR(10)".
     */
    private void addModifyColumnPropertiesSteps(List<DataModelDeltaExecutionStepContext> sequence, Map.Entry<String, TableDTO> deltaTableEntry,
                                                Map.Entry<String, ColumnDTO> deltaColumnEntry, ColumnDTO deltaColumn, Column targetColumn, Schema targetSchema, TableDTO sourceTableDto) {
        // check type name, default and nullability in turn, each against the target column
        if (!StringUtils.isBlank(deltaColumn.getTypeName())) {
            if (!StringUtils.equalsIgnoreCase(targetColumn.getTypeName(), deltaColumn.getTypeName())) {
                // run the data migration blocks before changing the data type
                int i = 1;
                for (String block : this.getContext().getScriptBlocks(this.getPreColumnDataTypeModifyDataMigrationSqlPath(deltaTableEntry.getKey(), deltaColumn.getColumnName()))) {
                    if (!StringUtils.isBlank(block)) {
                        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
                        step.setDescription(String.format("Step %s - Migrating data for column %s from table %s  before changing column data type",
                          i, deltaColumnEntry.getKey(), deltaTableEntry.getKey()));
                        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
                        step.setStatement(block);
                        sequence.add(step);
                        i++;
                    }
                }

                prepareStepsToModifyColumnDataType(sequence, deltaTableEntry, deltaColumnEntry, deltaColumn, targetSchema, sourceTableDto);
            } else {
                sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped changing data type for column %s from table %s as column has same data type", deltaColumnEntry.getKey(), deltaTableEntry.getKey())));
            }
        }

        if (!StringUtils.isBlank(deltaColumn.getColumnDefault())) {
            if (!StringUtils.equalsIgnoreCase(targetColumn.getColumnDefault(), deltaColumn.getColumnDefault())) {
                sequence.add(DataModelUtilityMethods.getStepToModifyColumnDefault(deltaTableEntry.getKey(), deltaColumnEntry.getKey(), deltaColumn.getColumnDefault()));
            } else {
                sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped changing column default for column %s from table %s as column has same column default", deltaColumnEntry.getKey(), deltaTableEntry.getKey())));
            }
        }

        if (deltaColumn.getNullable() != Nullable.UNKNOWN) {
            if (deltaColumn.getNullable() != targetColumn.getNullable()) {
                // cater for null defined as empty as well.
                if (deltaColumn.getNullable() == Nullable.YES || deltaColumn.getNullable() == null) {
                    DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToModifyColumnNullability(deltaTableEntry.getKey(), deltaColumnEntry.getKey(), Nullable.YES);
                    String statement = ProcedureUtils.prepareModifyColumnToNullProcedure(
                        context.getStatement(), "modify_table_columns.sql".substring(0, "modify_table_columns.sql".length() - 4));
                    context.setStatement(statement);
                    sequence.add(context);

                } else {// it is not null
                    // Any other differing value, such as NO, makes the column NOT NULL.
                    DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToModifyColumnNullability(deltaTableEntry.getKey(), deltaColumnEntry.getKey(), Nullable.NO);
                    String statement = ProcedureUtils.prepareModifyColumnToNotNullProcedure(
                        context.getStatement(), "modify_table_columns.sql".substring(0, "modify_table_columns.sql".length() - 4));
                    context.setStatement(statement);
                    sequence.add(context);
                }
            } else {
                sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped changing column nullability for column %s from table %s as column has same nullability definition", deltaColumnEntry.getKey(), deltaTableEntry.getKey())));
            }
        }
    }

    /**
     * Chooses between a plain type change and a key-aware sequence by looking the column up among
     * the source table's primary and unique key columns. With no source definition both lists stay
     * empty, and a single type change step is added. A column in both a primary and a unique key
     * takes only the primary key sequence.
     */
    private void prepareStepsToModifyColumnDataType(List<DataModelDeltaExecutionStepContext> sequence, Map.Entry<String, TableDTO> deltaTableEntry, Map.Entry<String, ColumnDTO> deltaColumnEntry, ColumnDTO deltaColumn, Schema targetSchema, TableDTO sourceTableDto) {
        Map<String, UniqueKeyConstraintDTO> ukConstraintColumnsMap = new HashMap<>();
        List<String> pkColumnsList = new ArrayList<>();
        List<String> ukColumnsList = new ArrayList<>();

        if (sourceTableDto != null) {
            checkAndInitialise(deltaTableEntry.getValue(), ukConstraintColumnsMap, pkColumnsList, ukColumnsList, sourceTableDto);
        }

        String columnToBeModified = deltaColumnEntry.getKey();
        if (pkColumnsList.contains(columnToBeModified) || ukColumnsList.contains(columnToBeModified)) {
            // The order is: drop the referencing foreign keys, drop the primary key, change the
            // type here and then on each referencing table, add the primary key again, then add
            // the foreign keys again. The type therefore changes while no key constraint covers
            // the column, and the foreign keys return only after both sides have the new type.
            if (pkColumnsList.contains(columnToBeModified)) { // pk exists
                // 1. find all tables that have foreign key reference on this column.
                List<Map.Entry<String, ForeignKeyConstraint>> tablesHavingFK = new ArrayList<>();
                // A foreign key matches when it references this table and its column map has the
                // modified column's name as a key. Every table in the target schema is searched.
                for (Map.Entry<String, Table> targetTable : targetSchema.getTables().entrySet()) {
                    if (targetTable.getValue().hasForeignKeyConstraint()) {
                        for (ForeignKeyConstraint fkConstraint : targetTable.getValue().getForeignKeyConstraints()) {
                            Map<String, String> mapFKConstraint = fkConstraint.getColumns();
                            if (mapFKConstraint.keySet().contains(columnToBeModified) && StringUtils.equalsIgnoreCase(fkConstraint.getPrimaryTable(), deltaTableEntry.getKey())) {
                                // so we found foreign key constraint in the target schema..
                                tablesHavingFK.add(new AbstractMap.SimpleEntry<>(targetTable.getKey(), fkConstraint));
                            }
                        }
                    }
                }

                // drop all FK constraints..
                if (tablesHavingFK != null && !tablesHavingFK.isEmpty()) {
                    for (Map.Entry<String, ForeignKeyConstraint> tableFKEntry : tablesHavingFK) {
                        DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(tableFKEntry.getKey(), tableFKEntry.getValue().getName(), ConstraintType.FOREIGNKEY);
                        String statement = ProcedureUtils.prepareDropConstraintProcedure(
                            context.getStatement(), "modify_table_columns.sql".substring(0, "modify_table_columns.sql".length() - 4));
                        context.setStatement(statement);
                        sequence.add(context);
                    }
                }

                // pkSource is needed because the drop helper compares its name with the target
                // primary key's name to choose which name to drop.
                PrimaryKeyConstraintDTO pkSource = sourceTableDto.getCnstPrimaryKey();

                // drop existing primary key constraints on the target column
                Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
                PrimaryKeyConstraint pkTarget = targetTable.getPrimaryKeyConstraint();
                if (pkTarget != null) {
                    getStepToDropPKConstraint(sequence, deltaTableEntry, pkSource, pkTarget);
                }

                // alter column to change data type
                sequence.add(DataModelUtilityMethods.getStepToModifyColumnDataType(deltaTableEntry.getKey(), columnToBeModified, deltaColumn.getTypeName()));

                // alter column to change data type on the referencing tables
                if (tablesHavingFK != null && !tablesHavingFK.isEmpty()) {
                    for (Map.Entry<String, ForeignKeyConstraint> tableFKEntry : tablesHavingFK) {
                        // Each referencing table's column is altered under the same name as on
                        // this table, which is the name matched as a key of the foreign key's
                        // column map.
                        sequence.add(DataModelUtilityMethods.getStepToModifyColumnDataType(tableFKEntry.getKey(), columnToBeModified, deltaColumn.getTypeName()));
                    }
                }

                // add all PK constraints again
                if (pkTarget != null) {
                    // The primary key is recreated from the target's name and columns in the
                    // configured index space, not from the source definition.
                    DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddPrimaryKeyConstraint(deltaTableEntry.getKey(), targetTable.getPrimaryKeyConstraint().getName(), targetTable.getPrimaryKeyConstraint().getColumns(), getIndexSpace());
                    String statement = ProcedureUtils.prepareModifyColumnAddPKProcedure(
                        context.getStatement(), "modify_table_columns.sql".substring(0, "modify_table_columns.sql".length() - 4));
                    context.setStatement(statement);
                    sequence.add(context);
                }

                // add all FK constraints again
                if (tablesHavingFK != null && !tablesHavingFK.isEmpty()) {
                    for (Map.Entry<String, ForeignKeyConstraint> tableFKEntry : tablesHavingFK) {
                        ForeignKeyConstraint fkConstraint = tableFKEntry.getValue();
                        // Each foreign key is rebuilt on its referencing table with its original
                        // name, column map, primary table and delete action.
                        DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddForeignKeyConstraint(tableFKEntry.getKey(), fkConstraint.getPrimaryTable(), fkConstraint.getName(), fkConstraint.getColumns(), fkConstraint.getDeleteAction());
                        String statement = ProcedureUtils.prepareModifyColumnAddFKProcedure(
                            context.getStatement(), "modify_table_columns.sql".substring(0, "modify_table_columns.sql".length() - 4));
                        context.setStatement(statement);
                        sequence.add(context);
                    }
                }
            } else if (ukColumnsList.contains(columnToBeModified)) {
                // uk exists
                for (Map.Entry<String, UniqueKeyConstraintDTO> ukSourceEntry : ukConstraintColumnsMap.entrySet()) {
                    if (ukSourceEntry.getValue().getColumns().contains(columnToBeModified)) {
                        // drop UNIQUE KEYS for unique key name on the source table
                        UniqueKeyConstraintDTO sourceUniqueKey = ukSourceEntry.getValue();

                        Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
                        // The drop and the add both depend on the target having a unique key with
                        // the source key's name; otherwise only the type change step is added. The
                        // drop uses the map key, which checkAndInitialise sets to the constraint
                        // name.
                        if ((targetTable.hasUniqueKeyConstraint()) && (targetTable.findUniqueKeyConstraintsBy(sourceUniqueKey.getName()) != null)) {
                            DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(), ukSourceEntry.getKey(), ConstraintType.UNIQUEKEY);
                            String statement = ProcedureUtils.prepareDropConstraintProcedure(
                                context.getStatement(), "modify_table_columns.sql".substring(0, "modify_table_columns.sql".length() - 4));
                            context.setStatement(statement);
                            sequence.add(context);
                        }


                        // modify colum data type
                        sequence.add(DataModelUtilityMethods.getStepToModifyColumnDataType(deltaTableEntry.getKey(), columnToBeModified, deltaColumn.getTypeName()));

                        // create UNIQUE KEYS for unique key name on the source table
                        if ((targetTable.hasUniqueKeyConstraint()) && (targetTable.findUniqueKeyConstraintsBy(sourceUniqueKey.getName()) != null)) {
                            // The key is recreated from the source definition's name and columns.
                            DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToAddUniqueKeyConstraint(deltaTableEntry.getKey(), sourceUniqueKey.getName(), sourceUniqueKey.getColumns(), getIndexSpace());
                            String statement = ProcedureUtils.prepareModifyColumnAddUKProcedure(
                                context.getStatement(), "modify_table_columns.sql".substring(0, "modify_table_columns.sql".length() - 4));
                            context.setStatement(statement);
                            sequence.add(context);
                        }
                    }
                }
            }
        } else { // column is not part of any primary or unique key
            sequence.add(DataModelUtilityMethods.getStepToModifyColumnDataType(deltaTableEntry.getKey(), columnToBeModified, deltaColumn.getTypeName()));
        }
    }

    /**
     * Fills the caller's collections from the source table. pkColumnsList gets the primary key's
     * columns, ukColumnsList gets the columns of every unique key, and ukConstraintColumnsMap
     * holds each unique key keyed by its constraint name. Duplicates are kept, so a column in two
     * unique keys appears twice in ukColumnsList.
     */
    private void checkAndInitialise(TableDTO deltaTable, Map<String, UniqueKeyConstraintDTO> ukConstraintColumnsMap, List<String> pkColumnsList, List<String> ukColumnsList, TableDTO sourceTableDto) {
        // collect the columns of the source pk and uk constraints.
        if (sourceTableDto.hasCnstPrimaryKey()) {
            PrimaryKeyConstraintDTO pkConstraint = sourceTableDto.getCnstPrimaryKey();
            pkColumnsList.addAll(pkConstraint.getColumns());
        }

        if (sourceTableDto.hasCnstUniqueKeys()) {
            Map<String, UniqueKeyConstraintDTO> ukDeltaColumns = sourceTableDto.getCnstUniqueKeys();
            for (Map.Entry<String, UniqueKeyConstraintDTO> ukDeltaEntry : ukDeltaColumns.entrySet()) {
                UniqueKeyConstraintDTO uKConstraintDTO = ukDeltaEntry.getValue();
                ukConstraintColumnsMap.put(uKConstraintDTO.getName(), uKConstraintDTO);
                ukColumnsList.addAll(uKConstraintDTO.getColumns());
            }
        }
    }

    /**
     * Both branches emit one drop step for the primary key. The source's name is used when it
     * matches the target's ignoring case, otherwise the target's name. For example, source "PK_A"
     * with target "pk_a" drops "PK_A", while source "PK_A" with target "PK_B" drops "PK_B".
     */
    private void getStepToDropPKConstraint(List<DataModelDeltaExecutionStepContext> sequence, Map.Entry<String, TableDTO> deltaTableEntry,
                                           PrimaryKeyConstraintDTO pkSource, PrimaryKeyConstraint pkTarget) {
        if (StringUtils.equalsIgnoreCase(pkSource.getName(), pkTarget.getName())) {
            DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(), pkSource.getName(), ConstraintType.PRIMARYKEY);
            String statement = ProcedureUtils.prepareDropConstraintProcedure(
                context.getStatement(), "modify_table_columns.sql".substring(0, "modify_table_columns.sql".length() - 4));
            context.setStatement(statement);
            sequence.add(context);
        } else {
            DataModelDeltaExecutionStepContext context = DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(), pkTarget.getName(), ConstraintType.PRIMARYKEY);
            String statement = ProcedureUtils.prepareDropConstraintProcedure(
                context.getStatement(), "modify_table_columns.sql".substring(0, "modify_table_columns.sql".length() - 4));
            context.setStatement(statement);
            sequence.add(context);
        }
    }
}
