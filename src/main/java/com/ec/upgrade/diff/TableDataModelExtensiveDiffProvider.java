package com.ec.upgrade.diff;

import com.ec.upgrade.ecconfig.EcCodeGenPackageStatus;
import com.ec.upgrade.schema.dto.CheckConstraintDTO;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.ForeignKeyConstraintDTO;
import com.ec.upgrade.schema.dto.IndexDTO;
import com.ec.upgrade.schema.dto.PrimaryKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.schema.model.CheckConstraint;
import com.ec.upgrade.schema.model.Column;
import com.ec.upgrade.schema.model.ConstraintType;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Index;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;
import com.ec.upgrade.schema.model.UniqueKeyConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the delta model between two schema instances<br>
 * A more detailed implementation that provides the delta of each table down to its columns,
 * constraints and indexes.
 */
public class TableDataModelExtensiveDiffProvider {

    /**
     * Builds the delta model for all tables and the changes present in their columns, constraints
     * and indexes.
     *
     * @param source The source schema; tables only present here are reported as added
     * @param target The target schema; tables only present here are reported as deleted
     * @param status the configuration in force for the current package being generated
     *
     *
     * @return Table DTO for all deltas
     */

    public Map<String, TableDTO> execute(Schema source, Schema target, EcCodeGenPackageStatus status) {

        // Creating the intermediate result
        Map<String, TableDTO> result = new TreeMap<>();
        // Both schemas absent gives an empty map. The result is a TreeMap, so entries always come
        // out ordered by table name.
        if ( source == null && target == null) return result;

        //Value matchers for reoccurring situations
        if ( ( source == null || !source.hasTables() ) && target != null && target.hasTables() ) {
            // Source has no tables - all target tables are deleted
            for ( Map.Entry<String, Table> entry: target.getTables().entrySet()) {
                // A deleted table carries only its name and DELETED status. setTriggerFlags is
                // never called for deleted tables, here or in the target loop below.
                TableDTO dto = new TableDTO();
                dto.setName(entry.getKey());
                dto.setStatus(DataModelStatus.DELETED);
                result.put(entry.getKey(), dto);
            }
            return result;
        }
        // Mirror of the branch above: when only the source holds tables, every source table is
        // ADDED and gets trigger flags.
        if ( (target == null || !target.hasTables()) && source != null && source.hasTables() ) {
            // Target has no tables - all source tables are added
            for ( Map.Entry<String, Table> entry: source.getTables().entrySet()) {
                TableDTO dto = new TableDTO();
                dto.setName(entry.getKey());
                dto.setStatus(DataModelStatus.ADDED);
                // Must follow setStatus, because setTriggerFlags reads the status back to decide
                // whether the IUR trigger flag is copied.
                setTriggerFlags(dto, status);
                result.put(entry.getKey(), dto);
            }
            return result;
        }

        //Starting to build the delta tree for each source table
        for ( Map.Entry<String, Table> entry: source.getTables().entrySet()) {
            //Probe for the target
            Table probed = target.findTableBy(entry.getKey());
            // A source table with no same-named target table is reported as ADDED without any
            // column, constraint or index delta.
            if ( probed == null ) {
                TableDTO dto = new TableDTO();
                dto.setName(entry.getKey());
                dto.setStatus(DataModelStatus.ADDED);
                setTriggerFlags(dto, status);
                result.put(entry.getKey(), dto);
            } else {
                // A matched table always gets an entry, even when nothing in it changed. In that
                // case its column and constraint maps are empty or unset, so the table status
                // alone does not tell whether anything changed.
                TableDTO dto = processTable(entry.getValue(), probed);
                dto.setName(entry.getKey());
                // Matched tables keep UNDEFINED rather than MODIFIED. Because that is not ADDED,
                // setTriggerFlags leaves the IUR trigger flag unset for them.
                dto.setStatus(DataModelStatus.UNDEFINED);  //It will be the UNDEFINED status only
                setTriggerFlags(dto, status);
                result.put(entry.getKey(), dto);
            }
        }

        //Probing the target now - tables missing in the source are deleted
        for ( Map.Entry<String, Table> entry: target.getTables().entrySet()) {
            //Probe for the source
            Table probed = source.findTableBy(entry.getKey());
            // Only tables absent from the source are written here, so entries from the source loop
            // are never overwritten.
            if ( probed == null ) {
                TableDTO dto = new TableDTO();
                dto.setName(entry.getKey());
                dto.setStatus(DataModelStatus.DELETED);  //It will be the Deleted status only
                result.put(entry.getKey(), dto);
            }
        }

        // Each table name appears once: source tables come from the first loop, target-only tables
        // from the second.
        return result;
    }

    /**
     * Copies the package's trigger and package generation switches onto a table delta. The DTO
     * status must already be set. Status must not be null, since its getters are called
     * unconditionally. Journal, create PINC and generate package flags apply to every table passed
     * in; the IUR flag applies only to ADDED tables.
     */
    private void setTriggerFlags(TableDTO tableDTO, EcCodeGenPackageStatus status) {
        DataModelStatus deltaIntent = tableDTO.getStatus();

        tableDTO.setGenJournalTriggers(status.isJournalTriggersEnabled());
        tableDTO.setGenCreatePINCTriggers(status.isCreatePINCTriggersEnabled());

        tableDTO.setGenGeneratePackages(status.isGeneratePackagesEnabled());
        if (deltaIntent == DataModelStatus.ADDED)
            tableDTO.setGenIURTriggers(status.isIurTriggersEnabled());

    }

    /**
     * Each step fills its own part of a fresh DTO from the same pair of tables. The primary key is
     * passed in directly because a table exposes a single one through getPrimaryKeyConstraint.
     */
    private TableDTO processTable(Table source, Table target) {
        TableDTO dto = new TableDTO();
        processColumns(dto, source, target);
        processPrimaryKey(dto, source.getPrimaryKeyConstraint(), target.getPrimaryKeyConstraint());
        processUniqueKey(dto, source, target);
        processForeignKey(dto, source, target);
        processChecks(dto, source, target);
        processIndexes(dto, source, target);
        return dto;
    }

    /**
     * Constructing the delta set for the columns of a table
     */
    private void processColumns(TableDTO dto, Table source, Table target) {
        // Entries are matched by name and keyed by name in a TreeMap; a later entry with the same
        // name replaces an earlier one. When neither side has columns, setColumns is not called at
        // all. When both do but nothing differs, an empty map is set.
        Map<String, ColumnDTO> columns = new TreeMap<>();
        if ( !source.hasColumns() && !target.hasColumns()) return;
        if ( source.hasColumns() && !target.hasColumns()) {
            // target has no columns therefore all source columns are newly added
            for ( Column columnToAdd: source.getColumns()) {
                columns.put(columnToAdd.getColumnName(), convertToAddedColumn(columnToAdd));
            }
        } else if ( !source.hasColumns() && target.hasColumns()) {
            // source has no columns therefore all target columns are newly deleted
            for ( Column columnToDelete: target.getColumns()) {
                columns.put(columnToDelete.getColumnName(), convertToDeletedColumn(columnToDelete));
            }
        } else {
            // there are columns in both source and target and we have to check for add, deletes and modifies
            for ( Column sourceColumn: source.getColumns() ) {
                Column targetColumn = target.findColumnBy(sourceColumn.getColumnName() );
                if ( targetColumn == null ) {
                    //Column does not exist in the target, so there is an add
                    columns.put( sourceColumn.getColumnName(), convertToAddedColumn( sourceColumn ) );
                } else {
                    //Column exists, hence either the definitions may change or they remained the
                    //same
                    ColumnDTO toUpdate = convertToModifiedColumn(sourceColumn, targetColumn);
                    // Unchanged columns are dropped, so only ADDED, DELETED and MODIFIED columns
                    // end up in the map.
                    if ( toUpdate != null ) {
                        //There is a modified column here
                        columns.put(sourceColumn.getColumnName(), toUpdate);
                    }
                }
            }
            // target columns that do not exist in the source represent newly deleted columns
            for ( Column targetColumn: target.getColumns() ) {
                Column probed = source.findColumnBy(targetColumn.getColumnName());
                if ( probed == null ) {
                    columns.put(targetColumn.getColumnName(), convertToDeletedColumn(targetColumn));
                }
            }
        }
        dto.setColumns(columns);
    }

    /**
     * Provides a story line from a known source column to a status specific column delta definition
     * located in the metamodel
     *
     * @param column Source column instance
     *
     * @return status specific delta, hence a new instance
     */
    private ColumnDTO convertToAddedColumn(Column column) {
        // An added column carries its full source definition, as there is nothing in the target to
        // compare it with.
        ColumnDTO toadd = new ColumnDTO();
        toadd.setStatus(DataModelStatus.ADDED);  //We derive from the source code model hence it is newly added
        toadd.setColumnName(column.getColumnName());
        // A null, empty or whitespace-only default is left unset on the DTO rather than copied.
        if (!StringUtils.isBlank( column.getColumnDefault() ))
            toadd.setColumnDefault(column.getColumnDefault());
        toadd.setIsAutoIncrement(column.getIsAutoIncrement());
        toadd.setIsGenerated(column.getIsGenerated());
        toadd.setNullable(column.getNullable());
        toadd.setSequence(column.getSequence());
        toadd.setTypeName(column.getTypeName());
        return toadd;
    }

    /**
     * Provides a story line from a known target column to a status specific column delta
     * located in the meta model
     *
     * @param column Target column instance
     *
     * @return status specific delta, hence a new instance
     */
    private ColumnDTO convertToDeletedColumn(Column column) {
        // A deleted column carries only its name and status; none of the target definition is
        // copied.
        ColumnDTO toDelete = new ColumnDTO();
        toDelete.setStatus(DataModelStatus.DELETED); //Doesn't exist in the source hence it is newly deleted
        toDelete.setColumnName(column.getColumnName());
        return toDelete;
    }

    /**
     * Provides a story line from two known source and target columns to a status specific column delta
     * located in the meta model, if any. Also, we need to recognize that there might be no modification
     * at all.
     *
     * @param source Source column instance
     * @param target Target column instance
     *
     * @return status specific delta, hence a new instance, or null if default, type and nullability are equal
     */
    private ColumnDTO convertToModifiedColumn(Column source, Column target) {
        // Returns null when nothing compared differs; in that case the instance built here is
        // discarded.
        ColumnDTO toModified = new ColumnDTO();
        //The column name is the matcher hence no need to check
        toModified.setColumnName(source.getColumnName());
        //The column itself did not change but there might be changes in any of it's details
        toModified.setStatus(DataModelStatus.MODIFIED);
        boolean hasChanges = false;
        // Default and type name compare case-insensitively, so "VARCHAR" and "varchar" count as
        // equal. Two null values are equal, while null and "" are not. Sequence, auto-increment
        // and generated flags are not compared, so a change in only those yields no delta.
        if (!StringUtils.equalsIgnoreCase( source.getColumnDefault(), target.getColumnDefault()))
            hasChanges = true;
        else if (!StringUtils.equalsIgnoreCase( source.getTypeName(), target.getTypeName()))
            hasChanges = true;
        else if (source.getNullable() != target.getNullable() )
            hasChanges = true;
        if ( hasChanges ) {
            // Once any compared field differs, all four values are taken from the source, not only
            // the one that changed. For example, a nullability change still carries the unchanged
            // type and default.
            toModified.setColumnDefault(source.getColumnDefault());
            toModified.setTypeName(source.getTypeName());
            toModified.setNullable(source.getNullable());
            toModified.setSequence(source.getSequence());
        }
        return hasChanges ? toModified: null ;
    }


    /*
     * Provides the delta's for the primary key constraint
     */
    private void processPrimaryKey(TableDTO dto, PrimaryKeyConstraint source, PrimaryKeyConstraint target) {
        // The primary key is matched by presence, not by name. A key renamed between schemas shows
        // up as MODIFIED under the source name if the hash codes differ.
        if ( source == null && target == null ) return;
        if ( source != null && target == null ) {
            dto.setCnstPrimaryKey(convertToAddedPK(source));
        } else if ( source == null && target != null ) {
            dto.setCnstPrimaryKey(convertToDeletedPK(target));
        } else { //There is source and target to check only for modifications
            PrimaryKeyConstraintDTO primary = convertToModifiedPK(source, target);
            if ( primary != null ) {
                dto.setCnstPrimaryKey(primary);
            }
        }
    }

    private PrimaryKeyConstraintDTO convertToAddedPK(PrimaryKeyConstraint source) {
        PrimaryKeyConstraintDTO primaryKey = new PrimaryKeyConstraintDTO();
        convertPKToDTO(primaryKey, source, DataModelStatus.ADDED);
        return primaryKey;
    }

    private PrimaryKeyConstraintDTO convertToDeletedPK(PrimaryKeyConstraint target) {
        PrimaryKeyConstraintDTO primaryKey = new PrimaryKeyConstraintDTO();
        convertPKToDTO(primaryKey, target, DataModelStatus.DELETED);
        return primaryKey;
    }

    private PrimaryKeyConstraintDTO convertToModifiedPK(PrimaryKeyConstraint source, PrimaryKeyConstraint target) {
        PrimaryKeyConstraintDTO primaryKey = new PrimaryKeyConstraintDTO();
        // Only hash codes are compared, so what counts as a change is exactly what the model's
        // hashCode covers. Two definitions with equal hash codes are reported as unchanged. The
        // same rule applies to unique keys, foreign keys, checks and indexes below.
        if ( source.hashCode() != target.hashCode()) {
            convertPKToDTO(primaryKey, source, DataModelStatus.MODIFIED);
            return primaryKey;
        }
        return null;
    }

    /**
     * The columns are copied into a new ArrayList, so the DTO does not hold the model's own list;
     * column order is kept.
     */
    private void convertPKToDTO(PrimaryKeyConstraintDTO result, PrimaryKeyConstraint toConvert, DataModelStatus status) {
        result.setName(toConvert.getName());
        result.setStatus(status);
        result.setType(ConstraintType.PRIMARYKEY);
        List<String> toAdd = new ArrayList<>();
        for ( String column: toConvert.getColumns()) { toAdd.add(column); }
        result.setColumns(toAdd);
    }


    /*
     * The following methods provides the delta's for all constraints and indexes by each table
     */


    private void processUniqueKey(TableDTO dto, Table source, Table target) {
        // Unique keys follow the same name-based add, delete and modify rules as columns. When
        // neither table has any, setCnstUniqueKeys is not called.
        Map<String, UniqueKeyConstraintDTO> unique = new TreeMap<>();
        if ( !source.hasUniqueKeyConstraint() && !target.hasUniqueKeyConstraint()) return;
        if ( source.hasUniqueKeyConstraint() && !target.hasUniqueKeyConstraint()) {
            // target has no unique keys therefore all source unique keys are newly added
            for ( UniqueKeyConstraint uniqueToAdd: source.getUniqueKeyConstraints()) {
                unique.put(uniqueToAdd.getName(), convertToAddedUnique(uniqueToAdd));
            }
        } else if ( !source.hasUniqueKeyConstraint() && target.hasUniqueKeyConstraint()) {
            // source has no unique keys therefore all target unique keys are newly deleted
            for ( UniqueKeyConstraint uniqueToDelete: target.getUniqueKeyConstraints()) {
                unique.put(uniqueToDelete.getName(), convertToDeletedUnique(uniqueToDelete));
            }
        } else {
            // there are keys in both source and target and we have to check for add, deletes and modifies
            for ( UniqueKeyConstraint sourceUnique: source.getUniqueKeyConstraints() ) {
                UniqueKeyConstraint targetUnique = target.findUniqueKeyConstraintsBy( sourceUnique.getName() );
                if ( targetUnique == null ) {
                    //Key does not exist in the target, so there is an add
                    unique.put( sourceUnique.getName(), convertToAddedUnique( sourceUnique ) );
                } else {
                    //Key exists, hence either the definitions may change or they remained the
                    //same
                    UniqueKeyConstraintDTO toUpdate = convertToModifiedUnique(sourceUnique, targetUnique);
                    // Keyed by the DTO name, which convertUniqueToDTO copied from the source key,
                    // so it equals the name used for the lookup.
                    if ( toUpdate != null ) {
                        //There is a modified key here
                        unique.put(toUpdate.getName(), toUpdate);
                    }
                }
            }
            // target keys that do not exist in the source represent newly deleted keys
            for ( UniqueKeyConstraint targetUnique: target.getUniqueKeyConstraints() ) {
                UniqueKeyConstraint probed = source.findUniqueKeyConstraintsBy(targetUnique.getName());
                if ( probed == null ) {
                    unique.put(targetUnique.getName(), convertToDeletedUnique(targetUnique));
                }
            }
        }
        dto.setCnstUniqueKeys(unique);
    }

    private UniqueKeyConstraintDTO convertToAddedUnique(UniqueKeyConstraint uniqueToAdd) {
        UniqueKeyConstraintDTO result = new UniqueKeyConstraintDTO();
        convertUniqueToDTO( result, uniqueToAdd, DataModelStatus.ADDED);
        return result;
    }

    private UniqueKeyConstraintDTO convertToDeletedUnique(UniqueKeyConstraint uniqueToDelete) {
        UniqueKeyConstraintDTO result = new UniqueKeyConstraintDTO();
        convertUniqueToDTO( result, uniqueToDelete, DataModelStatus.DELETED);
        return result;
    }

    private UniqueKeyConstraintDTO convertToModifiedUnique(UniqueKeyConstraint source, UniqueKeyConstraint target) {
        UniqueKeyConstraintDTO uniqueKey = new UniqueKeyConstraintDTO();
        if ( source.hashCode() != target.hashCode()) {
            convertUniqueToDTO(uniqueKey, source, DataModelStatus.MODIFIED);
            return uniqueKey;
        }
        return null;
    }

    private void convertUniqueToDTO(UniqueKeyConstraintDTO result, UniqueKeyConstraint toConvert, DataModelStatus status) {
        result.setName(toConvert.getName());
        result.setStatus(status);
        result.setType(ConstraintType.UNIQUEKEY);
        List<String> toAdd = new ArrayList<>();
        for ( String column: toConvert.getColumns()) { toAdd.add(column); }
        result.setColumns(toAdd);
    }

    /**
     * Same rules as unique keys. A foreign key is matched only by its own name, so a change of
     * referenced table under the same name is reported as a modification, not as an add and a
     * delete.
     */
    private void processForeignKey(TableDTO dto, Table source, Table target) {
        Map<String, ForeignKeyConstraintDTO> foreign = new TreeMap<>();
        if ( !source.hasForeignKeyConstraint() && !target.hasForeignKeyConstraint()) return;
        if ( source.hasForeignKeyConstraint() && !target.hasForeignKeyConstraint()) {
            // target has no foreign keys therefore all source foreign keys are newly added
            for ( ForeignKeyConstraint foreignToAdd: source.getForeignKeyConstraints()) {
                foreign.put(foreignToAdd.getName(), convertToAddedForeign(foreignToAdd));
            }
        } else if ( !source.hasForeignKeyConstraint() && target.hasForeignKeyConstraint()) {
            // source has no foreign keys therefore all target foreign keys are newly deleted
            for ( ForeignKeyConstraint uniqueToDelete: target.getForeignKeyConstraints()) {
                foreign.put(uniqueToDelete.getName(), convertToDeletedForeign(uniqueToDelete));
            }
        } else {
            // there are keys in both source and target and we have to check for add, deletes and modifies
            for ( ForeignKeyConstraint sourceForeign: source.getForeignKeyConstraints() ) {
                ForeignKeyConstraint targetForeign = target.findForeignKeyConstraintsBy( sourceForeign.getName() );
                if ( targetForeign == null ) {
                    //Key does not exist in the target, so there is an add
                    foreign.put( sourceForeign.getName(), convertToAddedForeign( sourceForeign ) );
                } else {
                    //Key exists, hence either the definitions may change or they remained the
                    //same
                    ForeignKeyConstraintDTO toUpdate = convertToModifiedForeign(sourceForeign, targetForeign);
                    if ( toUpdate != null ) {
                        //There is a modified key here
                        foreign.put(toUpdate.getName(), toUpdate);
                    }
                }
            }
            // target keys that do not exist in the source represent newly deleted keys
            for ( ForeignKeyConstraint targetUnique: target.getForeignKeyConstraints() ) {
                ForeignKeyConstraint probed = source.findForeignKeyConstraintsBy( targetUnique.getName() );
                if ( probed == null ) {
                    // Deleted foreign keys, like every deleted constraint and index, carry their
                    // full target definition, whereas deleted columns carry only the name.
                    foreign.put(targetUnique.getName(), convertToDeletedForeign(targetUnique));
                }
            }
        }
        dto.setCnstForeignKeys(foreign);
    }

    private ForeignKeyConstraintDTO convertToAddedForeign(ForeignKeyConstraint uniqueToAdd) {
        ForeignKeyConstraintDTO result = new ForeignKeyConstraintDTO();
        convertForeignToDTO( result, uniqueToAdd, DataModelStatus.ADDED);
        return result;
    }

    private ForeignKeyConstraintDTO convertToDeletedForeign(ForeignKeyConstraint uniqueToDelete) {
        ForeignKeyConstraintDTO result = new ForeignKeyConstraintDTO();
        convertForeignToDTO( result, uniqueToDelete, DataModelStatus.DELETED);
        return result;
    }

    private ForeignKeyConstraintDTO convertToModifiedForeign(ForeignKeyConstraint source, ForeignKeyConstraint target) {
        ForeignKeyConstraintDTO foreignKey = new ForeignKeyConstraintDTO();
        if ( source.hashCode() != target.hashCode()) {
            convertForeignToDTO(foreignKey, source, DataModelStatus.MODIFIED);
            return foreignKey;
        }
        return null;
    }

    private void convertForeignToDTO(ForeignKeyConstraintDTO result, ForeignKeyConstraint toConvert, DataModelStatus status) {
        result.setName(toConvert.getName());
        result.setStatus(status);
        result.setType(ConstraintType.FOREIGNKEY);
        result.setPrimaryTable(toConvert.getPrimaryTable());
        // Unlike the other converters, no new list is built here; the DTO receives the list as
        // getColumns returns it.
        result.setColumns(toConvert.getColumns());
        result.setDeleteAction(toConvert.getDeleteAction());
        result.setUpdateAction(toConvert.getUpdateAction());
    }

    /**
     * Same rules as unique keys, applied to check constraints.
     */
    private void processChecks(TableDTO dto, Table source, Table target) {
        Map<String, CheckConstraintDTO> check = new TreeMap<>();
        if ( !source.hasCheckConstraint() && !target.hasCheckConstraint()) return;
        if ( source.hasCheckConstraint() && !target.hasCheckConstraint()) {
            // target has no checks therefore all source checks are newly added
            for ( CheckConstraint checkToAdd: source.getCheckConstraints()) {
                check.put(checkToAdd.getName(), convertToAddedChecks(checkToAdd));
            }
        } else if ( !source.hasCheckConstraint() && target.hasCheckConstraint()) {
            // source has no checks therefore all target checks are newly deleted
            for ( CheckConstraint checkToDelete: target.getCheckConstraints()) {
                check.put(checkToDelete.getName(), convertToDeletedChecks(checkToDelete));
            }
        } else {
            // there are checks in both source and target and we have to check for add, deletes and modifies
            for ( CheckConstraint sourceCheck: source.getCheckConstraints() ) {
                CheckConstraint targetCheck = target.findCheckConstraintsBy( sourceCheck.getName() );
                if ( targetCheck == null ) {
                    //Check does not exist in the target, so there is an add
                    check.put( sourceCheck.getName(), convertToAddedChecks( sourceCheck ) );
                } else {
                    //Check exists, hence either the definitions may change or they remained the
                    //same
                    CheckConstraintDTO toUpdate = convertToModifiedChecks(sourceCheck, targetCheck);
                    if ( toUpdate != null ) {
                        //There is a modified check here
                        check.put(toUpdate.getName(), toUpdate);
                    }
                }
            }
            // target checks that do not exist in the source represent newly deleted checks
            for ( CheckConstraint targetCheck: target.getCheckConstraints() ) {
                CheckConstraint probed = source.findCheckConstraintsBy( targetCheck.getName() );
                if ( probed == null ) {
                    check.put(targetCheck.getName(), convertToDeletedChecks(targetCheck));
                }
            }
        }
        dto.setCnstChecks(check);
    }

    private CheckConstraintDTO convertToAddedChecks(CheckConstraint checkToAdd) {
        CheckConstraintDTO result = new CheckConstraintDTO();
        convertCheckToDTO( result, checkToAdd, DataModelStatus.ADDED);
        return result;
    }

    private CheckConstraintDTO convertToDeletedChecks(CheckConstraint checkToDelete) {
        CheckConstraintDTO result = new CheckConstraintDTO();
        convertCheckToDTO( result, checkToDelete, DataModelStatus.DELETED);
        return result;
    }

    private CheckConstraintDTO convertToModifiedChecks(CheckConstraint source, CheckConstraint target) {
        CheckConstraintDTO check = new CheckConstraintDTO();
        if ( source.hashCode() != target.hashCode()) {
            convertCheckToDTO(check, source, DataModelStatus.MODIFIED);
            return check;
        }
        return null;
    }

    private void convertCheckToDTO(CheckConstraintDTO result, CheckConstraint toConvert, DataModelStatus status) {
        result.setName(toConvert.getName());
        result.setStatus(status);
        result.setType(ConstraintType.CHECK);
        // The search condition is copied as given. Differences in it are only noticed through
        // hashCode in convertToModifiedChecks.
        result.setSearchCondition(toConvert.getSearchCondition());
        List<String> toAdd = new ArrayList<>();
        for ( String column: toConvert.getColumns()) { toAdd.add(column); }
        result.setColumns(toAdd);
    }

    /**
     * Same rules as unique keys, keyed by index name.
     */
    private void processIndexes(TableDTO dto, Table source, Table target) {
        Map<String, IndexDTO> indexes = new TreeMap<>();
        if ( !source.hasIndexes() && !target.hasIndexes()) return;
        if ( source.hasIndexes() && !target.hasIndexes()) {
            // target has no indexes therefore all source indexes are newly added
            for ( Index indexToAdd: source.getIndexes()) {
                indexes.put(indexToAdd.getIndexName(), convertToAddedIndex(indexToAdd));
            }
        } else if ( !source.hasIndexes() && target.hasIndexes()) {
            // source has no indexes therefore all target indexes are newly deleted
            for ( Index indexToDelete: target.getIndexes()) {
                indexes.put(indexToDelete.getIndexName(), convertToDeletedIndex(indexToDelete));
            }
        } else {
            // there are indexes in both source and target and we have to check for add, deletes and modifies
            for ( Index sourceIndex: source.getIndexes() ) {
                Index targetIndex = target.findIndexBy(sourceIndex.getIndexName());
                if ( targetIndex == null ) {
                    //Index does not exist in the target, so there is an add
                    indexes.put( sourceIndex.getIndexName(), convertToAddedIndex( sourceIndex ) );
                } else {
                    //Index exists, hence either the definitions may change or they remained the
                    //same
                    IndexDTO toUpdate = convertToModifiedIndex(sourceIndex, targetIndex);
                    if ( toUpdate != null ) {
                        //There is a modified index here
                        indexes.put(toUpdate.getIndexName(), toUpdate);
                    }
                }
            }
            // target indexes that do not exist in the source represent newly deleted indexes
            for ( Index targetCheck: target.getIndexes() ) {
                Index probed = source.findIndexBy( targetCheck.getIndexName() );
                if ( probed == null ) {
                    indexes.put(targetCheck.getIndexName(), convertToDeletedIndex(targetCheck));
                }
            }
        }
        dto.setIndexes(indexes);
    }

    private IndexDTO convertToAddedIndex(Index indexToAdd) {
        IndexDTO result = new IndexDTO();
        convertIndexToDTO( result, indexToAdd, DataModelStatus.ADDED);
        return result;
    }

    private IndexDTO convertToDeletedIndex(Index indexToDelete) {
        IndexDTO result = new IndexDTO();
        convertIndexToDTO( result, indexToDelete, DataModelStatus.DELETED);
        return result;
    }

    private IndexDTO convertToModifiedIndex(Index source, Index target) {
        IndexDTO check = new IndexDTO();
        if ( source.hashCode() != target.hashCode()) {
            convertIndexToDTO(check, source, DataModelStatus.MODIFIED);
            return check;
        }
        return null;
    }

    private void convertIndexToDTO(IndexDTO result, Index toConvert, DataModelStatus status) {
        result.setIndexName(toConvert.getIndexName());
        // Two statuses are kept apart: setStatus takes the delta status passed in, while
        // setIndexStatus takes the index's own status from the model. Storage settings are copied
        // whatever the delta status, so even a DELETED index carries its full definition.
        result.setStatus(status);
        result.setDescend(toConvert.getDescend());
        result.setIndexStatus(toConvert.getStatus());
        result.setInitialExtent(toConvert.getInitialExtent());
        result.setIsCompressed(toConvert.getIsCompressed());
        result.setIsGenerated(toConvert.getIsGenerated());
        result.setIsPartitioned(toConvert.getIsPartitioned());
        result.setIsUnique(toConvert.getIsUnique());
        result.setMaxExtent(toConvert.getMaxExtent());
        result.setMinExtent(toConvert.getMinExtent());
        result.setNextExtent(toConvert.getNextExtent());
        result.setPctFree(toConvert.getPctFree());
        result.setPctIncrease(toConvert.getPctIncrease());
        result.setType(toConvert.getType());
        List<String> toAdd = new ArrayList<>();
        for ( String column: toConvert.getColumns()) { toAdd.add(column); }
        result.setColumns(toAdd);
    }
}
