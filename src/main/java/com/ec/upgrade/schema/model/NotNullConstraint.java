/*
 * Models a not-null constraint tied to exactly one column of a table, with an optional search
 * condition text. Instances come only from buildConstraint, which checks the table and column,
 * runs the private constructor to set the NOTNULL type, and then adds the single column. The
 * addColumn override rejects any further column. Equality and hashing extend the superclass ones
 * with the search condition, compared without regard to case.
 */
package com.ec.upgrade.schema.model;

import org.apache.commons.lang3.StringUtils;

public final class NotNullConstraint extends CompositeKeyConstraint {

  private static final long serialVersionUID = 8113174885816884442L;

  private String searchCondition = null;

  private NotNullConstraint(String name, Table table, String searchCondition) {
    super(name, table);
    this.searchCondition = searchCondition;
    this.setType(ConstraintType.NOTNULL);
  }

  public static NotNullConstraint buildConstraint(String name, Table table, String column,
      String searchCondition) {
    if (table == null) {
      throw new IllegalArgumentException("Provide table");
    }
    if (StringUtils.isBlank(column)) {
      throw new IllegalArgumentException("Provide column information for not null constraint");
    }
    if (StringUtils.isBlank(column)) {
      throw new IllegalArgumentException("Provide column");
    }

    NotNullConstraint cnst = new NotNullConstraint(name, table, searchCondition);
    cnst.addColumn(column);

    return cnst;
  }


  public String getSearchCondition() {
    return this.searchCondition;
  }

  @Override
  public String toString() {
    return String.format(
        "Not Null Constraint [Search Condition=%s, Columns=%s, Name=%s, Type=%s, Table=%s]",
        this.searchCondition, this.getColumns(), this.getName(), this.getType(), this.getTable());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // Upper-casing before hashing keeps the hash consistent with equals, which compares search
    // conditions ignoring case, so "X IS NOT NULL" and "x is not null" land in the same bucket.
    result = prime * result + (this.searchCondition == null ? 0 : StringUtils.upperCase(this.searchCondition).hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (!(obj instanceof NotNullConstraint))
      return false;
    final NotNullConstraint other = (NotNullConstraint) obj;
    return StringUtils.equalsIgnoreCase(this.searchCondition, other.searchCondition);
  }

  @Override
  public void addColumn(String column) {
    // Once one column is present any second call fails, so a built not-null constraint always
    // covers a single column.
    if (!this.getColumns().isEmpty()) {
      throw new IllegalStateException(
          "Adding additional columns to not null constraint is prohibited");
    }

    super.addColumn(column);
  }

}
