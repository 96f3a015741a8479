/*
 * Models one database table: its catalog, name, type and remark, plus the columns, indexes and
 * constraints defined on it. Instances are made only through buildTable. Children are attached
 * through the add methods, each of which builds the child with this table as its owner and rejects
 * a duplicate or, for the primary key, any second one. The get methods return fresh sets so
 * callers can't change the table's contents, and the find methods search by name without regard to
 * case. Equality uses only the name, ignoring case, and the type, so catalog, remark and children
 * play no part.
 */
package com.ec.upgrade.schema.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class Table implements Serializable {

  private static final long serialVersionUID = 5511870216864555128L;

  private String catalog = null;
  private String name = null;
  private TableType type = null;
  private String remark = null;

  /**
   * Children sit in hash sets, so the duplicate checks done with contains rest on each child
   * type's equals and hashCode. Iteration order is not insertion order.
   */
  private Set<Column> columns = new HashSet<>();
  private PrimaryKeyConstraint primaryKey = null;
  private Set<UniqueKeyConstraint> uniqueKeys = new HashSet<>();
  private Set<ForeignKeyConstraint> foreignKeys = new HashSet<>();
  private Set<NotNullConstraint> notNulls = new HashSet<>();
  private Set<CheckConstraint> checks = new HashSet<>();
  private Set<Index> indexes = new HashSet<>();
  private TableAttributes attributes;

  /**
   * Private so that tables come only from buildTable, which requires a non-blank name.
   */
  private Table() {
    this.catalog = null;
    this.name = null;
    this.type = null;
    this.remark = null;
    this.primaryKey = null;
  }

  /**
   * Only the name is validated. Catalog and type may be null, and a null type then counts as equal
   * only to another null type.
   */
  public static Table buildTable(String catalog, String name, TableType type) {
    if (StringUtils.isBlank(name)) {
      throw new IllegalArgumentException("Provide table name");
    }
    Table t = new Table();
    t.setCatalog(catalog);
    t.setName(name);
    t.setType(type);

    return t;
  }

  /**
   * Null-safe comparison: two nulls are equal, a null and a non-null are not, and otherwise
   * Table.equals decides.
   */
  public static boolean areEqual(Table first, Table second) {
    if (first == null) {
      if (second != null) {
        return false;
      }
    } else if (!first.equals(second)) {
      return false;
    }
    return true;
  }

  /**
   * Reuses the three-argument builder, so the same name check runs before the remark is set.
   */
  public static Table buildTable(String catalog, String name, TableType type, String remark) {
    Table t = buildTable(catalog, name, type);
    t.setRemark(remark);

    return t;
  }

  public String getCatalog() {
    return this.catalog;
  }

  public String getName() {
    return this.name;
  }

  public TableType getType() {
    return this.type;
  }

  public String getRemark() {
    return this.remark;
  }

  public TableAttributes getAttributes() {
    return this.attributes;
  }

  public PrimaryKeyConstraint getPrimaryKeyConstraint() {
    return this.primaryKey;
  }

  /**
   * Returns a new set on each call, so adding to it does not add a column to the table.
   */
  public Set<Column> getColumns() {
    Set<Column> result = new HashSet<>();
    for (Column column : this.columns) {
      result.add(column);
    }
    return result;
  }

  /**
   * Names come out in hash-set iteration order, so the list order is not the order in which
   * columns were added.
   */
  public List<String> getColumnNames() {
    List<String> result = new ArrayList<>();
    for (Column column : this.columns) {
      result.add(column.getColumnName());
    }
    return result;
  }

  public Set<Index> getIndexes() {
    Set<Index> result = new HashSet<>();
    for (Index index : this.indexes) {
      result.add(index);
    }
    return result;
  }

  public Set<UniqueKeyConstraint> getUniqueKeyConstraints() {
    Set<UniqueKeyConstraint> result = new HashSet<>();
    for (UniqueKeyConstraint column : this.uniqueKeys) {
      result.add(column);
    }
    return result;
  }

  /**
   * Returns the first constraint whose name matches ignoring case, or null. A null name matches a
   * constraint whose name is also null.
   */
  public UniqueKeyConstraint findUniqueKeyConstraintsBy(String name) {
    UniqueKeyConstraint probed = null;
    for (UniqueKeyConstraint cnst : this.uniqueKeys) {
      if (StringUtils.equalsIgnoreCase(name, cnst.getName())) {
        probed = cnst;
        break;
      }
    }
    return probed;
  }

  public Set<ForeignKeyConstraint> getForeignKeyConstraints() {
    Set<ForeignKeyConstraint> result = new HashSet<>();
    for (ForeignKeyConstraint column : this.foreignKeys) {
      result.add(column);
    }
    return result;
  }

  public ForeignKeyConstraint findForeignKeyConstraintsBy(String name) {
    ForeignKeyConstraint probed = null;
    for (ForeignKeyConstraint cnst : this.foreignKeys) {
      if (StringUtils.equalsIgnoreCase(name, cnst.getName())) {
        probed = cnst;
        break;
      }
    }
    return probed;
  }


  /**
   * Returns foreign key constraints defined on the table.
   * 
   * @param includeSelfReference whether self-referencing constraints are included
   * @return a copy of the matching foreign key constraints
   */
  public Set<ForeignKeyConstraint> getForeignKeyConstraints(boolean includeSelfReference) {
    // With includeSelfReference false, constraints that report isSelfReferencing are skipped. With
    // true, the result holds the same constraints as the no-argument overload.
    Set<ForeignKeyConstraint> result = new HashSet<>();
    for (ForeignKeyConstraint column : this.foreignKeys) {
      if (!includeSelfReference && column.isSelfReferencing()) {
        continue;
      }
      result.add(column);
    }
    return result;
  }

  public Set<NotNullConstraint> getNotNullConstraints() {
    Set<NotNullConstraint> result = new HashSet<>();
    for (NotNullConstraint column : this.notNulls) {
      result.add(column);
    }
    return result;
  }

  public Set<CheckConstraint> getCheckConstraints() {
    Set<CheckConstraint> result = new HashSet<>();
    for (CheckConstraint column : this.checks) {
      result.add(column);
    }
    return result;
  }

  public CheckConstraint findCheckConstraintsBy(String name) {
    CheckConstraint probed = null;
    for (CheckConstraint cnst : this.checks) {
      if (StringUtils.equalsIgnoreCase(name, cnst.getName())) {
        probed = cnst;
        break;
      }
    }
    return probed;
  }

  private void setCatalog(String tableCatalog) {
    this.catalog = tableCatalog;
  }

  private void setName(String tableName) {
    this.name = tableName;
  }

  private void setType(TableType tableType) {
    this.type = tableType;
  }

  public void setRemark(String remarks) {
    this.remark = remarks;
  }

  public void setAttributes(TableAttributes attrs) {
    this.attributes = attrs;
  }

  /**
   * The column is built first so the duplicate test can use Column equality. An equal existing
   * column raises IllegalArgumentException and leaves the set unchanged.
   */
  public Column addColumn(String columnName, String typeName) {
    Column colToAdd = Column.buildColumn(this, columnName, typeName);
    if (!this.columns.contains(colToAdd)) {
      this.columns.add(colToAdd);
      return colToAdd;
    }
    throw new IllegalArgumentException("Column exists.");
  }

  public Index addIndex(String indexName, List<String> columnList) {
    Index colToAdd = Index.buildIndex(this, indexName, columnList);
    if (!this.indexes.contains(colToAdd)) {
      this.indexes.add(colToAdd);
      return colToAdd;
    }
    throw new IllegalArgumentException("Index exists.");
  }

  /**
   * A table holds at most one primary key, so a second call throws IllegalStateException whatever
   * its name or columns. primaryKey is assigned only after buildConstraint has validated the
   * input, so a failed build leaves the table without one.
   */
  public PrimaryKeyConstraint addPrimaryKeyConstraint(String name, List<String> columns) {
    PrimaryKeyConstraint cnst = null;
    if (!this.hasPrimaryKeyConstraint()) {
      cnst = PrimaryKeyConstraint.buildConstraint(name, this, columns);
      this.primaryKey = cnst;
    } else {
      throw new IllegalStateException(
          "Table has primary, you can not add multiple primary key to a table.");
    }

    return cnst;
  }

  /**
   * The built constraint is stored only if no equal one is present. Otherwise
   * IllegalArgumentException is thrown and nothing changes.
   */
  public UniqueKeyConstraint addUniqueKeyConstraint(String name, List<String> columns) {
    UniqueKeyConstraint cnst = UniqueKeyConstraint.buildConstraint(name, this, columns);
    if (this.uniqueKeys.contains(cnst)) {
      throw new IllegalArgumentException("Unique key constraint already exists");
    }
    this.uniqueKeys.add(cnst);
    return cnst;
  }

  public ForeignKeyConstraint addForeignKeyConstraint(String name, String primaryTable,
      Map<String, String> columns, ForeignKeyAction updateAction, ForeignKeyAction deleteAction) {
    ForeignKeyConstraint cnst = ForeignKeyConstraint.buildConstraint(name, this, primaryTable,
        columns, updateAction, deleteAction);
    if (this.foreignKeys.contains(cnst)) {
      throw new IllegalArgumentException("Foreign key constraint already exists");
    }
    this.foreignKeys.add(cnst);
    return cnst;
  }

  /**
   * A not-null constraint counts as a duplicate only when it is equal under
   * NotNullConstraint.equals, which adds a case-insensitive search-condition comparison to the
   * superclass check. "A IS NOT NULL" and "a is not null" therefore clash if the rest matches.
   */
  public NotNullConstraint addNotNullConstraint(String name, String columnName,
      String searchCondition) {
    NotNullConstraint cnst = NotNullConstraint.buildConstraint(name, this, columnName,
        searchCondition);
    if (this.notNulls.contains(cnst)) {
      throw new IllegalArgumentException("Not null constraint already exists");
    }
    this.notNulls.add(cnst);
    return cnst;
  }

  public CheckConstraint addCheckConstraint(String name, String columnName, String searchCondition) {
    CheckConstraint cnst = CheckConstraint.buildConstraint(name, this, columnName, searchCondition);
    if (this.checks.contains(cnst)) {
      throw new IllegalArgumentException("Check constraint already exists");
    }
    this.checks.add(cnst);
    return cnst;
  }

  public boolean hasColumns() {
    return !this.columns.isEmpty();
  }

  public boolean hasIndexes() {
    return !this.indexes.isEmpty();
  }

  public boolean hasPrimaryKeyConstraint() {
    if (this.primaryKey != null) {
      return true;
    }
    return false;
  }

  public boolean hasForeignKeyConstraint() {
    if (this.foreignKeys != null && !this.foreignKeys.isEmpty()) {
      return true;
    }
    return false;
  }

  public boolean hasUniqueKeyConstraint() {
    if (this.uniqueKeys != null && !this.uniqueKeys.isEmpty()) {
      return true;
    }
    return false;
  }

  public boolean hasNotNullConstraint() {
    if (this.notNulls != null && !this.notNulls.isEmpty()) {
      return true;
    }
    return false;
  }

  public boolean hasCheckConstraint() {
    if (this.checks != null && !this.checks.isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Matching ignores case, so findColumnBy("id") finds a column added as "ID". Returns null when
   * nothing matches or the table has no columns.
   */
  public Column findColumnBy(String name) {
    Column probed = null;
    if (this.hasColumns()) {
      for (Column column : this.columns) {
        if (StringUtils.equalsIgnoreCase(column.getColumnName(), name)) {
          probed = column;
          break;
        }
      }
    }
    return probed;
  }

  public Index findIndexBy(String name) {
    Index probed = null;
    if (this.hasIndexes()) {
      for (Index index : this.indexes) {
        if (StringUtils.equalsIgnoreCase(index.getIndexName(), name)) {
          probed = index;
          break;
        }
      }
    }
    return probed;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The name is upper-cased so that names differing only in case, such as "orders" and "ORDERS",
    // hash alike, in line with equals. Catalog and remark are left out because equals ignores
    // them.
    result = prime * result + ((this.name == null) ? 0 : StringUtils.upperCase(this.name).hashCode());
    result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof Table)) {
      return false;
    }

    Table other = (Table) obj;

    return this.areTableEqual(other);
  }

  private boolean areTableEqual(Table other) {
    if (!StringUtils.equalsIgnoreCase(this.name, other.name)) {
      return false;
    }
    // Enum constants are compared by identity, so a VIEW and a TABLE with the same name are
    // different tables.
    if (this.type != other.type) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return String.format("Table [Table Catalog=%s, Table Name=%s, Table Type=%s]", this.catalog,
        this.name, this.type);
  }

}
