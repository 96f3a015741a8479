/*
 * Describes one table column, carrying its definition as strings and enum flags together with a
 * data-model status and a BigDecimal sequence. String fields start null through DTOConstants, and
 * enum fields start at UNKNOWN or UNDEFINED, so values never read stay distinguishable from real
 * ones. getCopy builds a new column with the same definition but a status left at UNDEFINED.
 */
package com.ec.upgrade.schema.dto;

import com.ec.upgrade.schema.model.AutoIncrement;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.Generated;
import com.ec.upgrade.schema.model.Nullable;

import java.math.BigDecimal;

public class ColumnDTO {

	private String columnName = DTOConstants.STRINGNOVALUE;
	private String typeName = DTOConstants.STRINGNOVALUE;
	private String remarks = DTOConstants.STRINGNOVALUE;
	private String columnDefault = DTOConstants.STRINGNOVALUE;
	private Nullable nullable = Nullable.UNKNOWN;
	private Generated isGenerated = Generated.UNKNOWN;
	private AutoIncrement isAutoIncrement = AutoIncrement.UNKNOWN;
	private DataModelStatus status = DataModelStatus.UNDEFINED;
	/**
	 * Starts at zero and setSequence replaces null with zero, so this is never null and callers
	 * can compare it without a null check.
	 */
	private BigDecimal sequence = BigDecimal.ZERO;
	
	public ColumnDTO() {
	}

	/**
	 * The no-argument constructor leaves both names null; this one sets only the name and type
	 * name, and every other field keeps its default.
	 */
	public ColumnDTO(final String columnName, final String typeName) {
		super();
		this.columnName = columnName;
		this.typeName = typeName;
	}
	
	public String getColumnName() {
		return this.columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public String getTypeName() {
		return this.typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public String getRemarks() {
		return this.remarks;
	}
	public void setRemarks(final String remarks) {
		this.remarks = remarks;
	}
	public String getColumnDefault() {
		return this.columnDefault;
	}
	public void setColumnDefault(final String columnDefault) {
		this.columnDefault = columnDefault;
	}
	public Nullable getNullable() {
		return this.nullable;
	}
	public void setNullable(final Nullable nullable) {
		this.nullable = nullable;
	}
	public Generated getIsGenerated() {
		return this.isGenerated;
	}
	public void setIsGenerated(final Generated isGenerated) {
		this.isGenerated = isGenerated;
	}
	public AutoIncrement getIsAutoIncrement() {
		return this.isAutoIncrement;
	}
	public void setIsAutoIncrement(final AutoIncrement isAutoIncrement) {
		this.isAutoIncrement = isAutoIncrement;
	}
	public DataModelStatus getStatus() {
		return this.status;
	}
	public void setStatus(final DataModelStatus status) {
		this.status = status;
	}
	/**
	 * Only the name and type name are printed, so two columns that differ in nullability, default
	 * or sequence look the same in logs.
	 */
	public String toString() {
		return String.format("Column [Name=%s, Type=%s]", this.columnName, this.typeName);
	}
	public BigDecimal getSequence() {
		return this.sequence;
	}
	
	// A null sequence falls back to zero.
	public void setSequence(final BigDecimal sequence) {
		if (sequence != null) {
			this.sequence = sequence;
		}
		else {
			this.sequence = BigDecimal.ZERO;
		}
	}
	
	// Copies the column definition; the status is not copied.
	public ColumnDTO getCopy() {
		// Fields are assigned by reference, so setters called afterwards on either object change
		// only that object.
		ColumnDTO columnCopy = new ColumnDTO();
		columnCopy.setColumnDefault(this.getColumnDefault());
		columnCopy.setColumnName(this.getColumnName());
		columnCopy.setIsAutoIncrement(this.getIsAutoIncrement());
		columnCopy.setIsGenerated(this.getIsGenerated());
		columnCopy.setNullable(this.getNullable());
		columnCopy.setRemarks(this.getRemarks());
		columnCopy.setTypeName(this.getTypeName());
		columnCopy.setSequence(this.getSequence());
		
		return columnCopy;
	}

}
