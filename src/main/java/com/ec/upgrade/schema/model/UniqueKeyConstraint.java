/*
 * Builds a unique-key constraint over one or more named columns of a table, typed UNIQUEKEY.
 * Construction goes only through buildConstraint.
 */
package com.ec.upgrade.schema.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class UniqueKeyConstraint extends CompositeKeyConstraint {

  private static final long serialVersionUID = -5210854740034939143L;

  private UniqueKeyConstraint(String name, Table table) {
    super(name, table);
    this.setType(ConstraintType.UNIQUEKEY);
  }

  /**
   * All columns are checked for blanks before the constraint exists, so input such as ["CODE", ""]
   * throws IllegalArgumentException and no partly filled constraint is made. Null or empty lists
   * are rejected as well.
   */
  public static UniqueKeyConstraint buildConstraint(String name, Table table,
      List<String> columns) {
    if (table == null) {
      throw new IllegalArgumentException("Provide table");
    }
    if (columns == null || columns.isEmpty()) {
      throw new IllegalArgumentException("Provide columns");
    }
    for (String column : columns) {
      if (StringUtils.isBlank(column)) {
        throw new IllegalArgumentException("Provide column");
      }
    }

    UniqueKeyConstraint cnst = new UniqueKeyConstraint(name, table);
    for (String column : columns) {
      cnst.addColumn(column);
    }

    return cnst;
  }

  @Override
  public String toString() {
    return String.format("Unique Key Constraint [Columns=%s, Name=%s, Type=%s, Table=%s]",
        this.getColumns(), this.getName(), this.getType(), this.getTable());
  }

}
