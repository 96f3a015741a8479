/*
 * Value equality lets constraints be matched across two schemas in sets and maps; hashCode and
 * equals use the same three fields.
 */
package com.ec.upgrade.schema.model;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of all table constraints. Equality is by value, so that the same constraint read from two
 * databases compares equal: the name (ignoring case), the type and the table. A renamed
 * constraint is therefore not equal to the old one.
 */
public abstract class Constraint implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private ConstraintType type = ConstraintType.UNKNOWN;
	private Table table;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ConstraintType getType() {
		return type;
	}

	public void setType(ConstraintType type) {
		this.type = type;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The name is upper-cased before hashing so that hashCode agrees with equalsIgnoreCase:
		// pk_product and PK_PRODUCT hash alike and compare equal.
		result = prime * result + ((this.name == null) ? 0 : StringUtils.upperCase(this.name).hashCode());
		result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
		result = prime * result + ((this.table == null) ? 0 : this.table.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof accepts any subclass, so two constraints of different subclasses are equal
		// when name, type and table match.
		if (!(obj instanceof Constraint)) {
			return false;
		}
		Constraint other = (Constraint) obj;
		if (!StringUtils.equalsIgnoreCase(this.name, other.name) || this.type != other.type) {
			return false;
		}
		// Table equality is left to Table.equals; two null tables count as equal.
		return this.table == null ? other.table == null : this.table.equals(other.table);
	}
}
