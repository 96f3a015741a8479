/*
 * Builds a primary-key constraint over one or more named columns of a table and sets its type to
 * PRIMARYKEY. Construction goes only through buildConstraint.
 */
package com.ec.upgrade.schema.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class PrimaryKeyConstraint extends CompositeKeyConstraint {

  private static final long serialVersionUID = 5370463116232021752L;

  private PrimaryKeyConstraint(String name, Table table) {
    super(name, table);
    this.setType(ConstraintType.PRIMARYKEY);
  }

  /**
   * Every column is checked before the constraint is created, so a list like ["ID", " "] fails and
   * no half-filled constraint is made. A null or empty list is rejected the same way.
   */
  public static PrimaryKeyConstraint buildConstraint(String name, Table table,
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

    PrimaryKeyConstraint cnst = new PrimaryKeyConstraint(name, table);
    for (String column : columns) {
      cnst.addColumn(column);
    }

    return cnst;
  }

  @Override
  public String toString() {
    return String.format("Primary Key Constraint [Columns=%s, Name=%s, Type=%s, Table=%s]",
        this.getColumns(), this.getName(), this.getType(), this.getTable());
  }

}
