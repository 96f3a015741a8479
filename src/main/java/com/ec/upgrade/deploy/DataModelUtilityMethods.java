/*
 * Builds DataModelDeltaExecutionStepContext steps for bringing an existing schema in line with a
 * delta data model, and compares delta DTOs with target schema objects. Each step carries a
 * description, an execution indicator and usually a DDL statement. Every method is static and
 * there is no shared state. Each builder creates a fresh step and sets EXECUTE, except
 * getSkippedStep, which sets SKIP and no statement; statements are assembled with String.format,
 * inserting names, types and values as given. Several builders come in overload pairs that differ
 * only in argument order, and the variant with the tablespace argument earlier writes the literal
 * &ts_index or &ts_data as the tablespace. The areEqual methods treat two nulls as equal and one
 * null as different, then compare selected attributes and column lists, sorting those lists for
 * the constraint types.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.schema.dto.CheckConstraintDTO;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.ForeignKeyConstraintDTO;
import com.ec.upgrade.schema.dto.IndexDTO;
import com.ec.upgrade.schema.dto.PrimaryKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableAttributesDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.schema.model.CheckConstraint;
import com.ec.upgrade.schema.model.ConstraintType;
import com.ec.upgrade.schema.model.ForeignKeyAction;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Index;
import com.ec.upgrade.schema.model.IndexUniqueness;
import com.ec.upgrade.schema.model.Nullable;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.UniqueKeyConstraint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to generate various steps that are needed when modifying an
 * existing database to meet a new schema.
 */
public class DataModelUtilityMethods {

    /**
     * Adds a nullable column to a table, with an optional default value.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddNullableColumn(String table, String column, String type, String defaultValue) {
        // The ADD clause carries no NOT NULL, so the new column accepts nulls; the type string is
        // inserted verbatim, for example NUMBER(10) or VARCHAR2(30).
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding column %s in table %s", column, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        StringBuilder sbStatment = new StringBuilder();
        sbStatment.append(String.format("ALTER TABLE %s ADD %s %s ", table, column, type));
        // isBlank treats null, empty and whitespace-only defaults alike, so none of them adds a
        // DEFAULT clause. Example: (T, C, NUMBER, 0) gives ALTER TABLE T ADD C NUMBER  DEFAULT 0,
        // the doubled space coming from the trailing and leading spaces of the two format strings.
        if (!StringUtils.isBlank(defaultValue)) {
            sbStatment.append(String.format(" DEFAULT %s ", defaultValue));
        }
        step.setStatement(sbStatment.toString());
        return step;
    }

    /**
     * Modifies existing columns nullability. To NULL or NOT NULL.
     */
    public static DataModelDeltaExecutionStepContext getStepToModifyColumnNullability(String table, String column, Nullable nullable) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // UNKNOWN is handled like YES, and every other value, including a null argument, takes the
        // NOT NULL branch, so a caller must pass YES or UNKNOWN to relax a column.
        if (nullable == Nullable.YES || nullable == Nullable.UNKNOWN) {
            step.setStatement(String.format("ALTER TABLE %s MODIFY ( %s  NULL )", table, column));
            step.setDescription(String.format("Changing column nullability as null for column %s from table %s", column, table));
        } else {
            step.setStatement(String.format("ALTER TABLE %s MODIFY ( %s  NOT NULL )", table, column));
            step.setDescription(String.format("Changing column nullability as not null for column %s from table %s", column, table));
        }
        return step;
    }

    /**
     * Modifies existing columns data type.
     */
    public static DataModelDeltaExecutionStepContext getStepToModifyColumnDataType(String table, String column, String type) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Changing data type for column %s from table %s", column, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // The type follows the column name inside MODIFY ( ), so (T, C, VARCHAR2(50)) yields ALTER
        // TABLE T MODIFY ( C VARCHAR2(50)); nullability and default are not repeated in this
        // statement.
        step.setStatement(String.format("ALTER TABLE %s MODIFY ( %s %s)", table, column, type));
        return step;
    }

    /**
     * Modifies an existing columns default value.
     */
    public static DataModelDeltaExecutionStepContext getStepToModifyColumnDefault(String table, String column, String defaultValue) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Changing column default for column %s from table %s", column, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // defaultValue is not checked here: a blank string leaves DEFAULT followed by nothing, and
        // a null one is formatted by String.format as the word null, giving MODIFY ( C  DEFAULT
        // null).
        step.setStatement(String.format("ALTER TABLE %s MODIFY ( %s  DEFAULT  %s)", table, column, defaultValue));
        return step;
    }

    /**
     * Returns a step that is marked as skipped.
     */
    public static DataModelDeltaExecutionStepContext getSkippedStep(String message) {
        // No statement is set, so the step holds only the message and the SKIP indicator, plus
        // whatever a new context holds by default for the statement.
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(message);
        step.setExecutionIndicator(DeltaExecutionIndicator.SKIP);
        return step;
    }

    /**
     * Returns a step to drop an index from the schema.
     */
    public static DataModelDeltaExecutionStepContext getStepToDropIndex(String indexName) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Dropping index %s", indexName));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // Only the index name is written and no table appears, which is why this builder takes no
        // table argument.
        step.setStatement(String.format("DROP INDEX %s", indexName));
        return step;
    }

    /**
     * Returns a step to drop a constraint from the schema.
     */
    public static DataModelDeltaExecutionStepContext getStepToDropConstraint(String table, String constraintName, ConstraintType type) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // This statement stays for CHECK, FOREIGNKEY, a null type and any other type; the unique
        // and primary key branches below replace it with a form that also drops the backing index.
        step.setStatement(String.format("ALTER TABLE %s DROP CONSTRAINT %s", table, constraintName));
        if (type == ConstraintType.CHECK) {
            step.setDescription(String.format("Dropping check constraint %s on table %s", constraintName, table));
        } else if (type == ConstraintType.FOREIGNKEY) {
            step.setDescription(String.format("Dropping foreign key constraint %s on table %s", constraintName, table));
        } else if (type == ConstraintType.UNIQUEKEY) {
            // CASCADE DROP INDEX is written for unique and primary keys only, so dropping one of
            // these also removes the index that enforces it, and CASCADE also drops constraints
            // that depend on the key.
            step.setStatement(String.format("ALTER TABLE %s DROP CONSTRAINT %s CASCADE DROP INDEX", table, constraintName));
            step.setDescription(String.format("Dropping unique key constraint %s on table %s", constraintName, table));
        } else if (type == ConstraintType.PRIMARYKEY) {
            step.setStatement(String.format("ALTER TABLE %s DROP CONSTRAINT %s CASCADE DROP INDEX", table, constraintName));
            step.setDescription(String.format("Dropping primary key %s on table %s", constraintName, table));
        } else {
            // Reached for a null type or any type not named above; the statement set before the
            // branches is kept.
            step.setDescription(String.format("Dropping constraint %s on table %s", constraintName, table));
        }
        return step;
    }

    /**
     * Returns a step to add a primary key constraint to the schema.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddPrimaryKeyConstraint(String table, String constraintName, List<String> columns, String indexSpace) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding primary key constraint %s on table %s", constraintName, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // A name starting with SYS_, compared ignoring case so sys_ also matches, is left out of
        // the statement and a plain ADD PRIMARY KEY is written; any other name goes through ADD
        // (CONSTRAINT name ...). Example: (ORDERS, SYS_C001, [ID, LINE], IDX) gives ALTER TABLE
        // ORDERS ADD PRIMARY KEY (ID, LINE) USING INDEX STORAGE (...) TABLESPACE IDX.
        if (StringUtils.startsWithIgnoreCase(constraintName, "SYS_")) {
            // The index storage values are fixed here rather than read from any DTO, and the
            // columns keep the caller's order, joined with a comma and a space.
            step.setStatement(String.format("ALTER TABLE %s ADD PRIMARY KEY (%s) USING INDEX STORAGE ( PCTINCREASE 50 INITIAL 65536 NEXT 65536 MAXEXTENTS 249 ) TABLESPACE %s", table, StringUtils.join(columns, ", "), indexSpace));
        } else {
            // Named form: (ORDERS, PK_ORDERS, [ID], IDX) gives ALTER TABLE ORDERS ADD (CONSTRAINT
            // PK_ORDERS PRIMARY KEY ( ID ) USING INDEX STORAGE (...) TABLESPACE IDX), with the
            // whole constraint wrapped in parentheses.
            step.setStatement(String.format("ALTER TABLE %s ADD (CONSTRAINT %s PRIMARY KEY ( %s ) USING INDEX STORAGE ( PCTINCREASE 50 INITIAL 65536 NEXT 65536 MAXEXTENTS 249 ) TABLESPACE %s)", table, constraintName, StringUtils.join(columns, ", "), indexSpace));
        }
        return step;
    }

    /**
     * Returns a step to add a primary key constraint to the schema, using the
     * &ts_index tablespace.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddPrimaryKeyConstraint(String table, String constraintName, String indexSpace, List<String> columns) {
        // This overload differs from the one above only in argument order, indexSpace before
        // columns; the compiler picks it from that order, and both branches write the literal
        // &ts_index into the TABLESPACE clause.
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding primary key constraint %s on table %s", constraintName, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        if (StringUtils.startsWithIgnoreCase(constraintName, "SYS_")) {
            step.setStatement(String.format("ALTER TABLE %s ADD PRIMARY KEY (%s) USING INDEX STORAGE ( PCTINCREASE 50 INITIAL 65536 NEXT 65536 MAXEXTENTS 249 ) TABLESPACE %s", table, StringUtils.join(columns, ", "), "&ts_index"));
        } else {
            step.setStatement(String.format("ALTER TABLE %s ADD (CONSTRAINT %s PRIMARY KEY ( %s ) USING INDEX STORAGE ( PCTINCREASE 50 INITIAL 65536 NEXT 65536 MAXEXTENTS 249 ) TABLESPACE %s)", table, constraintName, StringUtils.join(columns, ", "), "&ts_index"));
        }
        return step;
    }

    /**
     * Returns a step to rename an exisiting primary key constraint.
     */
    public static DataModelDeltaExecutionStepContext getStepToRenamePrimaryKeyConstraint(String table, String newConstraintName, String oldConstraintName) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Renaming primary key constraint %s with %s on table %s", oldConstraintName, newConstraintName, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // Only the constraint is renamed; the index behind it keeps its name unless a
        // getStepToRenamePrimaryKeyIndex step is also produced, and neither builder calls the
        // other.
        step.setStatement(String.format("ALTER TABLE %s RENAME CONSTRAINT %s TO %s", table, oldConstraintName, newConstraintName));
        return step;
    }

    /**
     * Returns a step to rename an exisiting primary key index.
     */
    public static DataModelDeltaExecutionStepContext getStepToRenamePrimaryKeyIndex(String table, String newConstraintName, String oldConstraintName) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Renaming primary key index %s with %s on table %s", oldConstraintName, newConstraintName, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // The old and new constraint names are used as index names, so the index must carry its
        // constraint's name for this statement to find it; the table appears only in the
        // description.
        step.setStatement(String.format("ALTER INDEX %s RENAME TO %s", oldConstraintName, newConstraintName));
        return step;
    }

    /**
     * Returns a step to add a unique key constraint.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddUniqueKeyConstraint(String table, String constraintName, List<String> columns, String indexSpace) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding unique key constraint %s on table %s", constraintName, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // Unlike the primary key builders there is no SYS_ branch, so the name is always written
        // through CONSTRAINT; storage values are fixed and the columns keep the caller's order.
        step.setStatement(String.format("ALTER TABLE %s ADD (CONSTRAINT %s UNIQUE ( %s ) USING INDEX STORAGE ( PCTINCREASE 50 INITIAL 65536 NEXT 65536 MAXEXTENTS 249 ) TABLESPACE %s)", table, constraintName, StringUtils.join(columns, ", "), indexSpace));
        return step;
    }

    /**
     * Returns a step to add a unique key constraint, using the &ts_index
     * tablespace.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddUniqueKeyConstraint(String table, String constraintName, String indexSpace, List<String> columns) {
        // Argument order picks this overload, indexSpace before columns, and the literal &ts_index
        // is written as the tablespace.
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding unique key constraint %s on table %s", constraintName, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        step.setStatement(String.format("ALTER TABLE %s ADD (CONSTRAINT %s UNIQUE ( %s ) USING INDEX STORAGE ( PCTINCREASE 50 INITIAL 65536 NEXT 65536 MAXEXTENTS 249 ) TABLESPACE %s)", table, constraintName, StringUtils.join(columns, ", "), "&ts_index"));
        return step;
    }

    /**
     * Returns a step to add a check constraint.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddCheckConstraint(String table, String constraintName, String column, String condition) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding check constraint %s on table %s", constraintName, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // The condition is placed verbatim between the CHECK parentheses: (T, CK_T_FLAG, FLAG,
        // FLAG IN ('Y','N')) gives ALTER TABLE T ADD CONSTRAINT CK_T_FLAG CHECK (FLAG IN
        // ('Y','N')).
        step.setStatement(String.format("ALTER TABLE %s ADD CONSTRAINT %s CHECK (%s)", table, constraintName, condition));
        return step;
    }

    /**
     * Returns a step to add an index to the schema.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddIndex(TableDTO deltaTable, IndexDTO deltaIndex, String indexSpace) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding index %s on table %s", deltaIndex.getIndexName(), deltaTable.getName()));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);

        StringBuilder sbStatement = new StringBuilder();
        // Uniqueness is checked first, so a unique index is created as a plain UNIQUE index even
        // when its type says BITMAP; only non-unique indexes can become bitmap indexes.
        if (deltaIndex.getIsUnique() == IndexUniqueness.UNIQUE) {
            sbStatement.append(String.format("CREATE UNIQUE INDEX %s ON %s ", deltaIndex.getIndexName(), deltaTable.getName()));
        } else {
            // The type is trimmed and compared ignoring case, so ' bitmap ' counts as BITMAP,
            // while a null type is not BITMAP and gives an ordinary index.
            if (StringUtils.equalsIgnoreCase("BITMAP", StringUtils.trim(deltaIndex.getType()))) {
                sbStatement.append(String.format("CREATE BITMAP INDEX %s ON %s ", deltaIndex.getIndexName(), deltaTable.getName()));
            } else {
                sbStatement.append(String.format("CREATE INDEX %s ON %s ", deltaIndex.getIndexName(), deltaTable.getName()));
            }
        }
        // Columns are joined in the order getColumns returns them, and that order becomes the key
        // order of the index.
        sbStatement.append(String.format(" ( %s ) ", StringUtils.join(deltaIndex.getColumns(), ", ")));
        // INITRANS and MAXTRANS are fixed for every index built here; only the storage settings
        // that follow come from the DTO.
        sbStatement.append(" INITRANS 2 MAXTRANS 255 ");
        // Each storage value is used only when it is non-null and its longValue() is above zero;
        // otherwise a fixed fallback is written. Example: pctFree null or 0 gives PCTFREE 50, and
        // pctFree 20 gives PCTFREE 20.
        sbStatement.append(String.format(" PCTFREE %s ", (deltaIndex.getPctFree() != null && deltaIndex.getPctFree().longValue() > 0) ? deltaIndex.getPctFree().toString() : "50"));
        sbStatement.append("  STORAGE ( ");
        // The fallbacks are PCTINCREASE 50, INITIAL and NEXT 65536 and MAXEXTENTS 249, the same
        // values the constraint builders above hard-code in their USING INDEX clause.
        sbStatement.append(String.format(" PCTINCREASE %s", (deltaIndex.getPctIncrease() != null && deltaIndex.getPctIncrease().longValue() > 0) ? deltaIndex.getPctIncrease().toString() : "50"));
        sbStatement.append(String.format(" INITIAL %s", (deltaIndex.getInitialExtent() != null && deltaIndex.getInitialExtent().longValue() > 0) ? deltaIndex.getInitialExtent().toString() : "65536"));
        sbStatement.append(String.format(" NEXT %s", (deltaIndex.getNextExtent() != null && deltaIndex.getNextExtent().longValue() > 0) ? deltaIndex.getNextExtent().toString() : "65536"));
        sbStatement.append(String.format(" MAXEXTENTS %s", (deltaIndex.getMaxExtent() != null && deltaIndex.getMaxExtent().longValue() > 0) ? deltaIndex.getMaxExtent().toString() : "249"));
        // The tablespace is appended as given. For index IX_T_A on T with column A and no storage
        // values set, the text reads CREATE INDEX IX_T_A ON T  ( A )  INITRANS 2 MAXTRANS 255
        // PCTFREE 50   STORAGE (  PCTINCREASE 50 INITIAL 65536 NEXT 65536 MAXEXTENTS 249 )
        // TABLESPACE followed by indexSpace.
        sbStatement.append(new StringBuilder(" ) TABLESPACE ").append(indexSpace).toString());

        step.setStatement(sbStatement.toString());
        return step;
    }

    /**
     * Returns a step to add an index to the schema, using the &ts_index
     * tablespace.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddIndex(TableDTO deltaTable, String indexSpace, IndexDTO deltaIndex) {
        // Argument order selects this overload, with indexSpace second; the statement is built as
        // in the other getStepToAddIndex except that the TABLESPACE clause is the literal
        // &ts_index.
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding index %s on table %s", deltaIndex.getIndexName(), deltaTable.getName()));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);

        StringBuilder sbStatement = new StringBuilder();
        if (deltaIndex.getIsUnique() == IndexUniqueness.UNIQUE) {
            sbStatement.append(String.format("CREATE UNIQUE INDEX %s ON %s ", deltaIndex.getIndexName(), deltaTable.getName()));
        } else {
            if (StringUtils.equalsIgnoreCase("BITMAP", StringUtils.trim(deltaIndex.getType()))) {
                sbStatement.append(String.format("CREATE BITMAP INDEX %s ON %s ", deltaIndex.getIndexName(), deltaTable.getName()));
            } else {
                sbStatement.append(String.format("CREATE INDEX %s ON %s ", deltaIndex.getIndexName(), deltaTable.getName()));
            }
        }
        sbStatement.append(String.format(" ( %s ) ", StringUtils.join(deltaIndex.getColumns(), ", ")));
        sbStatement.append(" INITRANS 2 MAXTRANS 255 ");
        sbStatement.append(String.format(" PCTFREE %s ", (deltaIndex.getPctFree() != null && deltaIndex.getPctFree().longValue() > 0) ? deltaIndex.getPctFree().toString() : "50"));
        sbStatement.append("  STORAGE ( ");
        sbStatement.append(String.format(" PCTINCREASE %s", (deltaIndex.getPctIncrease() != null && deltaIndex.getPctIncrease().longValue() > 0) ? deltaIndex.getPctIncrease().toString() : "50"));
        sbStatement.append(String.format(" INITIAL %s", (deltaIndex.getInitialExtent() != null && deltaIndex.getInitialExtent().longValue() > 0) ? deltaIndex.getInitialExtent().toString() : "65536"));
        sbStatement.append(String.format(" NEXT %s", (deltaIndex.getNextExtent() != null && deltaIndex.getNextExtent().longValue() > 0) ? deltaIndex.getNextExtent().toString() : "65536"));
        sbStatement.append(String.format(" MAXEXTENTS %s", (deltaIndex.getMaxExtent() != null && deltaIndex.getMaxExtent().longValue() > 0) ? deltaIndex.getMaxExtent().toString() : "249"));
        sbStatement.append(" ) TABLESPACE &ts_index");

        step.setStatement(sbStatement.toString());
        return step;
    }

    /**
     * Returns a step to add a table to the schema.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddTable(final TableDTO deltaTable, String tableSpace) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding table %s", deltaTable.getName()));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);

        StringBuilder sbStatement = new StringBuilder();
        sbStatement.append(String.format("CREATE TABLE %s ( ", deltaTable.getName()));

        // The definitions come from the values of the columns map; the sort that follows sets
        // their order in the statement.
        List<ColumnDTO> cols = new ArrayList<ColumnDTO>(deltaTable.getColumns().values());
        // Sort columns in ordinal position.
        Collections.sort(cols, new Comparator<ColumnDTO>() {
            // Null sequences compare as zero, so such columns sort ahead of columns with positive
            // sequence values, and since Collections.sort is stable, equal sequences keep the
            // map's iteration order. Example: sequences 3, null, 1 give the order null, 1, 3.
            public int compare(ColumnDTO first, ColumnDTO second) {
                BigDecimal f = first.getSequence();
                if (f == null) {
                    f = BigDecimal.ZERO;
                }
                BigDecimal s = second.getSequence();
                if (s == null) {
                    s = BigDecimal.ZERO;
                }
                return f.compareTo(s);
            }
        });

        List<String> columnDefinitions = new ArrayList<String>();
        for (ColumnDTO col : cols) {
            StringBuilder sbColumnDef = new StringBuilder();
            // Each definition is name, type, then an optional DEFAULT and NOT NULL, as in ' ID
            // NUMBER  DEFAULT 0  NOT NULL'; the type string is used as stored, with nothing added
            // here.
            sbColumnDef.append(String.format(" %s %s ", col.getColumnName(), col.getTypeName()));
            // A blank default, whether null, empty or whitespace, adds no DEFAULT clause.
            if (!StringUtils.isBlank(col.getColumnDefault())) {
                sbColumnDef.append(String.format(" DEFAULT %s ", col.getColumnDefault()));
            }
            // Only Nullable.NO adds NOT NULL; YES, UNKNOWN and a null value all leave the column
            // nullable.
            if (col.getNullable() == Nullable.NO) {
                sbColumnDef.append(" NOT NULL");
            }
            columnDefinitions.add(sbColumnDef.toString());
        }
        // The definitions are joined with commas inside the parenthesis opened above; a table with
        // no columns yields CREATE TABLE name (   ) with nothing inside.
        sbStatement.append(String.format(" %s ) ", StringUtils.join(columnDefinitions, ", ")));
        sbStatement.append(new StringBuilder(" TABLESPACE ").append(tableSpace).toString());
        // A missing attributes object is replaced by a new TableAttributesDTO so the getters below
        // can be called without null checks; each value then falls back to its default unless it
        // is non-null and above zero.
        TableAttributesDTO attributes = deltaTable.getAttributes();
        if (attributes == null) {
            attributes = new TableAttributesDTO();
        }
        // Table fallbacks are INITRANS 1, MAXTRANS 255, PCTFREE 10 and PCTUSED 40, then STORAGE
        // INITIAL 65536, NEXT 65536, MINEXTENTS 1, MAXEXTENTS 249 and PCTINCREASE 50; unlike the
        // index builders, which always write INITRANS 2, INITRANS here comes from the attributes.
        sbStatement.append(String.format(" INITRANS %s ", (attributes.getIniTrans() != null && attributes.getIniTrans().longValue() > 0) ? attributes.getIniTrans().toString() : "1"));
        sbStatement.append(String.format(" MAXTRANS %s ", (attributes.getMaxTrans() != null && attributes.getMaxTrans().longValue() > 0) ? attributes.getMaxTrans().toString() : "255"));
        sbStatement.append(String.format(" PCTFREE %s ", (attributes.getPctFree() != null && attributes.getPctFree().longValue() > 0) ? attributes.getPctFree().toString() : "10"));
        sbStatement.append(String.format(" PCTUSED %s ", (attributes.getPctUsed() != null && attributes.getPctUsed().longValue() > 0) ? attributes.getPctUsed().toString() : "40"));
        sbStatement.append("  STORAGE ( ");
        sbStatement.append(String.format(" INITIAL %s", (attributes.getInitialExtent() != null && attributes.getInitialExtent().longValue() > 0) ? attributes.getInitialExtent().toString() : "65536"));
        sbStatement.append(String.format(" NEXT %s", (attributes.getNextExtent() != null && attributes.getNextExtent().longValue() > 0) ? attributes.getNextExtent().toString() : "65536"));
        sbStatement.append(String.format(" MINEXTENTS %s", (attributes.getMinExtent() != null && attributes.getMinExtent().longValue() > 0) ? attributes.getMinExtent().toString() : "1"));
        sbStatement.append(String.format(" MAXEXTENTS %s", (attributes.getMaxExtent() != null && attributes.getMaxExtent().longValue() > 0) ? attributes.getMaxExtent().toString() : "249"));
        sbStatement.append(String.format(" PCTINCREASE %s", (attributes.getPctIncrease() != null && attributes.getPctIncrease().longValue() > 0) ? attributes.getPctIncrease().toString() : "50"));
        sbStatement.append(" ) ");

        step.setStatement(sbStatement.toString());
        return step;
    }

    /**
     * Returns a step to add a table to the schema, using the &ts_data
     * tablespace.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddTable(String tableSpace, final TableDTO deltaTable) {
        // Argument order, with tableSpace first, selects this overload; it builds the same
        // statement as the other getStepToAddTable but writes the literal &ts_data as the
        // tablespace.
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding table %s", deltaTable.getName()));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);

        StringBuilder sbStatement = new StringBuilder();
        sbStatement.append(String.format("CREATE TABLE %s ( ", deltaTable.getName()));

        List<ColumnDTO> cols = new ArrayList<ColumnDTO>(deltaTable.getColumns().values());
        // Sort columns in ordinal position.
        Collections.sort(cols, new Comparator<ColumnDTO>() {
            public int compare(ColumnDTO first, ColumnDTO second) {
                BigDecimal f = first.getSequence();
                if (f == null) {
                    f = BigDecimal.ZERO;
                }
                BigDecimal s = second.getSequence();
                if (s == null) {
                    s = BigDecimal.ZERO;
                }
                return f.compareTo(s);
            }
        });

        List<String> columnDefinitions = new ArrayList<String>();
        for (ColumnDTO col : cols) {
            StringBuilder sbColumnDef = new StringBuilder();
            sbColumnDef.append(String.format(" %s %s ", col.getColumnName(), col.getTypeName()));
            if (!StringUtils.isBlank(col.getColumnDefault())) {
                sbColumnDef.append(String.format(" DEFAULT %s ", col.getColumnDefault()));
            }
            if (col.getNullable() == Nullable.NO) {
                sbColumnDef.append(" NOT NULL");
            }
            columnDefinitions.add(sbColumnDef.toString());
        }
        sbStatement.append(String.format(" %s ) ", StringUtils.join(columnDefinitions, ", ")));
        sbStatement.append(" TABLESPACE &ts_data");
        TableAttributesDTO attributes = deltaTable.getAttributes();
        if (attributes == null) {
            attributes = new TableAttributesDTO();
        }
        sbStatement.append(String.format(" INITRANS %s ", (attributes.getIniTrans() != null && attributes.getIniTrans().longValue() > 0) ? attributes.getIniTrans().toString() : "1"));
        sbStatement.append(String.format(" MAXTRANS %s ", (attributes.getMaxTrans() != null && attributes.getMaxTrans().longValue() > 0) ? attributes.getMaxTrans().toString() : "255"));
        sbStatement.append(String.format(" PCTFREE %s ", (attributes.getPctFree() != null && attributes.getPctFree().longValue() > 0) ? attributes.getPctFree().toString() : "10"));
        sbStatement.append(String.format(" PCTUSED %s ", (attributes.getPctUsed() != null && attributes.getPctUsed().longValue() > 0) ? attributes.getPctUsed().toString() : "40"));
        sbStatement.append("  STORAGE ( ");
        sbStatement.append(String.format(" INITIAL %s", (attributes.getInitialExtent() != null && attributes.getInitialExtent().longValue() > 0) ? attributes.getInitialExtent().toString() : "65536"));
        sbStatement.append(String.format(" NEXT %s", (attributes.getNextExtent() != null && attributes.getNextExtent().longValue() > 0) ? attributes.getNextExtent().toString() : "65536"));
        sbStatement.append(String.format(" MINEXTENTS %s", (attributes.getMinExtent() != null && attributes.getMinExtent().longValue() > 0) ? attributes.getMinExtent().toString() : "1"));
        sbStatement.append(String.format(" MAXEXTENTS %s", (attributes.getMaxExtent() != null && attributes.getMaxExtent().longValue() > 0) ? attributes.getMaxExtent().toString() : "249"));
        sbStatement.append(String.format(" PCTINCREASE %s", (attributes.getPctIncrease() != null && attributes.getPctIncrease().longValue() > 0) ? attributes.getPctIncrease().toString() : "50"));
        sbStatement.append(" ) ");

        step.setStatement(sbStatement.toString());
        return step;
    }

    /**
     * Returns a step to grant select permissions on a table to a role used for
     * read only operations.
     */
    public static DataModelDeltaExecutionStepContext getStepToGrantSelectRightsToReadRole(String table, String role) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Granting select privileges on table %s for read role %s ", table, role));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // Only SELECT is granted, and without a grant option, so the role can read rows but not
        // change them or pass the privilege on.
        step.setStatement(String.format("GRANT SELECT ON %s TO %s ", table, role));
        return step;
    }

    /**
     * Returns a step to grant select, insert, update and delete permissions on
     * a table to a role used for read and write operations.
     */
    public static DataModelDeltaExecutionStepContext getStepToGrantRightsToWriteRole(String table, String role) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Granting select, insert, update and delete privileges on table %s for write role %s ", table, role));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // All four privileges are granted in one statement, again without a grant option; the read
        // role builder above grants SELECT alone.
        step.setStatement(String.format("GRANT SELECT, INSERT, UPDATE, DELETE ON %s TO %s ", table, role));
        return step;
    }

    /**
     * Returns a drop column step.
     */
    public static DataModelDeltaExecutionStepContext getStepToDropColumn(String table, String column) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Dropping column %s from table %s ", column, table));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // This step removes only the column; it drops no constraint or index on that column by
        // itself.
        step.setStatement(String.format("ALTER TABLE %s DROP COLUMN %s", table, column));
        return step;
    }

    /**
     * Returns a step to add a foreign key constraint to the schema.
     */
    public static DataModelDeltaExecutionStepContext getStepToAddForeignKeyConstraint(String childTable, String parentTable, String constraintName, Map<String, String> columns, ForeignKeyAction deleteAction) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        step.setDescription(String.format("Adding foreign key constraint %s on table %s which references %s", constraintName, childTable, parentTable));
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        // Both lists are filled in the same loop, so position i of the child list pairs with
        // position i of the parent list, in the map's iteration order. Example: {A=X, B=Y} gives
        // FOREIGN KEY (A, B) REFERENCES P (X, Y).
        List<String> cColumns = new ArrayList<String>();
        List<String> pColumns = new ArrayList<String>();
        for (Map.Entry<String, String> entry : columns.entrySet()) {
            cColumns.add(entry.getKey());
            pColumns.add(entry.getValue());
        }
        // Only CASCADE and SETNULL produce an ON DELETE clause; a null action or any other value
        // leaves the string empty, so the database's default delete rule applies.
        String onDeleteAction = "";
        if (deleteAction != null) {
            if (deleteAction == ForeignKeyAction.CASCADE) {
                onDeleteAction = " ON DELETE CASCADE ";
            } else if (deleteAction == ForeignKeyAction.SETNULL) {
                onDeleteAction = " ON DELETE SET NULL ";
            }
        }
        // An empty columns map still yields a statement, with empty lists in FOREIGN KEY ()
        // REFERENCES P ().
        step.setStatement(String.format("ALTER TABLE %s ADD CONSTRAINT %s FOREIGN KEY (%s) REFERENCES %s (%s) %s ", childTable, constraintName, StringUtils.join(cColumns, ", "), parentTable, StringUtils.join(pColumns, ", "), onDeleteAction));
        return step;
    }

    /**
     * Returns a step that has the provided statement.
     */
    public static DataModelDeltaExecutionStepContext getStepWithScript(String messsage, String statement) {
        DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
        // Unlike the other builders, description and statement are stored exactly as given, so the
        // caller supplies the whole SQL text, and an EXECUTE step is returned even for a null or
        // empty statement.
        step.setDescription(messsage);
        step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
        step.setStatement(statement);
        return step;
    }

    /* Comparison methods where one of the arguments is from a delta data model. */
    public static boolean areEqual(ForeignKeyConstraintDTO deltafk, ForeignKeyConstraint targetfk) {
        // The first three checks settle the null cases, so the getters below are reached only when
        // both objects exist.
        if (deltafk == null && targetfk != null) {
            return false;
        }
        if (deltafk != null && targetfk == null) {
            return false;
        }
        if (deltafk == null && targetfk == null) {
            return true;
        }
        // Parent table names match ignoring case; constraint names and child table are not
        // compared, so a foreign key of the same shape under another name counts as equal.
        if (!StringUtils.equalsIgnoreCase(deltafk.getPrimaryTable(), targetfk.getPrimaryTable())) {
            return false;
        }
        // Delete actions are compared with !=, by identity, so a null action equals only another
        // null action.
        if (deltafk.getDeleteAction() != targetfk.getDeleteAction()) {
            return false;
        }
        // Columns comparison: child and parent columns are merged and sorted, so
        // their order and pairing are not compared.
        List<String> deltaColumns = new ArrayList<String>(deltafk.getColumns().keySet());
        // Keys are child columns and values parent columns; after merging and sorting, {A=X} in
        // the delta and {X=A} in the target both give [A, X] and pass.
        deltaColumns.addAll(deltafk.getColumns().values());
        Collections.sort(deltaColumns);

        List<String> targetColumns = new ArrayList<String>(targetfk.getColumns().keySet());
        targetColumns.addAll(targetfk.getColumns().values());
        Collections.sort(targetColumns);

        // Lists with the same elements in the same order always have equal hash codes, so a
        // mismatch here means the sorted column lists differ; letter case of column names counts
        // at this step, unlike the table name above.
        if (deltaColumns.hashCode() != targetColumns.hashCode()) {
            return false;
        }

        return true;
    }

    /**
     * Null handling is as in the foreign key comparison; constraint names are not compared, only
     * the column sets, which are sorted before their list hash codes are compared. Example: [B, A]
     * against [A, B] sorts to [A, B] on both sides and counts as equal.
     */
    public static boolean areEqual(UniqueKeyConstraintDTO deltauk, UniqueKeyConstraint targetuk) {
        if (deltauk == null && targetuk != null) {
            return false;
        }
        if (deltauk != null && targetuk == null) {
            return false;
        }
        if (deltauk == null && targetuk == null) {
            return true;
        }

        // Columns comparison, regardless of column order.
        List<String> deltaColumns = new ArrayList<String>(deltauk.getColumns());
        Collections.sort(deltaColumns);

        List<String> targetColumns = new ArrayList<String>(targetuk.getColumns());
        Collections.sort(targetColumns);

        if (deltaColumns.hashCode() != targetColumns.hashCode()) {
            return false;
        }

        return true;
    }

    /**
     * Unlike the unique key comparison, the primary key name is also compared, ignoring case,
     * before the columns, so a key on the same columns under another name counts as different.
     */
    public static boolean areEqual(PrimaryKeyConstraintDTO deltapk, PrimaryKeyConstraint targetpk) {
        if (deltapk == null && targetpk != null) {
            return false;
        }
        if (deltapk != null && targetpk == null) {
            return false;
        }
        if (deltapk == null && targetpk == null) {
            return true;
        }
        if (!StringUtils.equalsIgnoreCase(deltapk.getName(), targetpk.getName())) {
            return false;
        }
        // Columns comparison, regardless of column order.
        List<String> deltaColumns = new ArrayList<String>(deltapk.getColumns());
        Collections.sort(deltaColumns);

        List<String> targetColumns = new ArrayList<String>(targetpk.getColumns());
        Collections.sort(targetColumns);

        if (deltaColumns.hashCode() != targetColumns.hashCode()) {
            return false;
        }

        return true;
    }

    /**
     * Compares only the sorted column lists and has no null checks: both arguments and their
     * column collections must be non-null, or a NullPointerException is thrown. Order does not
     * matter, so [B, A] and [A, B] match, and the key names are ignored.
     */
    public static boolean areColumnsEqual(PrimaryKeyConstraintDTO deltapk, PrimaryKeyConstraint targetpk) {
        List<String> deltaColumns = new ArrayList<String>(deltapk.getColumns());
        Collections.sort(deltaColumns);

        List<String> targetColumns = new ArrayList<String>(targetpk.getColumns());
        Collections.sort(targetColumns);

        if (deltaColumns.hashCode() != targetColumns.hashCode()) {
            return false;
        }

        return true;
    }

    /**
     * Search conditions match ignoring case, so text differing only in letter case counts as equal
     * while any change in spacing does not; the constraint name is not compared, and the column
     * lists are sorted before their hash codes are compared.
     */
    public static boolean areEqual(CheckConstraintDTO deltaCk, CheckConstraint targetCk) {
        if (deltaCk == null && targetCk != null) {
            return false;
        }
        if (deltaCk != null && targetCk == null) {
            return false;
        }
        if (deltaCk == null && targetCk == null) {
            return true;
        }
        if (!StringUtils.equalsIgnoreCase(deltaCk.getSearchCondition(), targetCk.getSearchCondition())) {
            return false;
        }
        // Columns comparison, regardless of column order.
        List<String> deltaColumns = new ArrayList<String>(deltaCk.getColumns());
        Collections.sort(deltaColumns);

        List<String> targetColumns = new ArrayList<String>(targetCk.getColumns());
        Collections.sort(targetColumns);

        if (deltaColumns.hashCode() != targetColumns.hashCode()) {
            return false;
        }

        return true;
    }

    /**
     * Null handling matches the other comparisons. Columns are compared through the hash codes of
     * the collections as returned, without the sorting the constraint comparisons use; uniqueness
     * is compared by identity, and the descend values ignoring case, where two nulls count as
     * equal.
     */
    public static boolean areEqual(IndexDTO deltaIndex, Index targetIndex) {
        if (deltaIndex == null && targetIndex != null) {
            return false;
        }
        if (deltaIndex != null && targetIndex == null) {
            return false;
        }
        if (deltaIndex == null && targetIndex == null) {
            return true;
        }
        if (deltaIndex.getColumns().hashCode() != targetIndex.getColumns().hashCode()) {
            return false;
        }
        if (deltaIndex.getIsUnique() != targetIndex.getIsUnique()) {
            return false;
        }
        if (!StringUtils.equalsIgnoreCase(deltaIndex.getDescend(), targetIndex.getDescend())) {
            return false;
        }
        // Tablespace, type and name are not part of the comparison.
        return true;
    }
}
