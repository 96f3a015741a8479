/*
 * Gathers the violation results for one table: its own violation type, sorted sets of column,
 * unique key, foreign key, check and index results, and one primary key result. The setters for
 * these parts reject null with IllegalArgumentException, so the sets, created empty, never become
 * null. hasViolation combines the table's own type with every part, and
 * getNumberOfViolationsInGroup reduces that to a count of zero or one.
 */
package com.ec.upgrade.deploy.model;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class TableViolationResult {
	private String name;
	private PrimaryKeyConstraintViolationResult cnstPrimaryKey;
	/**
	 * A TreeSet orders and de-duplicates by each element's compareTo, so results that compare
	 * equal collapse into one entry.
	 */
	private Set<ColumnViolationResult> columns = new TreeSet<ColumnViolationResult>(); //sorted by comparable
	private Set<UniqueKeyConstraintViolationResult> cnstUniqueKeys = new TreeSet<UniqueKeyConstraintViolationResult>();
	private Set<ForeignKeyConstraintViolationResult> cnstForeignKeys = new TreeSet<ForeignKeyConstraintViolationResult>();
	private Set<CheckConstraintViolationResult> cnstChecks = new TreeSet<CheckConstraintViolationResult>();
	private Set<IndexViolationResult> indexes = new TreeSet<IndexViolationResult>();
	/**
	 * The default NONE means a table built with the no-argument constructor has no violation of
	 * its own.
	 */
	private ViolationType violationType = ViolationType.NONE;
	
	public TableViolationResult() {
		name=null;
	}
	
	public TableViolationResult(String name, ViolationType violationType) {
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("Provide table name");
		}
		if (violationType == null) {
			throw new IllegalArgumentException("Provide violation type");
		}
		this.name = name;
		this.violationType = violationType;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public PrimaryKeyConstraintViolationResult getCnstPrimaryKey() {
		return cnstPrimaryKey;
	}
	public void setCnstPrimaryKey(PrimaryKeyConstraintViolationResult cnstPrimaryKey) {
		if (cnstPrimaryKey == null) {
			throw new IllegalArgumentException("Provide primary key constraint violation result name");
		}
		this.cnstPrimaryKey = cnstPrimaryKey;
	}
	public Set<UniqueKeyConstraintViolationResult> getCnstUniqueKeys() {
		return cnstUniqueKeys;
	}
	public void setCnstUniqueKeys(Set<UniqueKeyConstraintViolationResult> cnstUniqueKeys) {
		if (cnstUniqueKeys == null) {
			throw new IllegalArgumentException("Provide unique key constraint violation result name");
		}
		this.cnstUniqueKeys = cnstUniqueKeys;
	}
	public Set<CheckConstraintViolationResult> getCnstChecks() {
		return cnstChecks;
	}
	public void setCnstChecks(
			Set<CheckConstraintViolationResult> cnstChecks) {
		if (cnstChecks == null) {
			throw new IllegalArgumentException("Provide check constraint");
		}
		this.cnstChecks = cnstChecks;
	}
	public Set<ForeignKeyConstraintViolationResult> getCnstForeignKeys() {
		return cnstForeignKeys;
	}
	public void setCnstForeignKeys(Set<ForeignKeyConstraintViolationResult> cnstForeignKeys) {
		if (cnstForeignKeys == null) {
			throw new IllegalArgumentException("Provide foreign key constraint violation result name");
		}
		this.cnstForeignKeys = cnstForeignKeys;
	}
	public Set<IndexViolationResult> getIndexes() {
		return indexes;
	}
	public void setIndexes(Set<IndexViolationResult> indexes) {
		if (indexes == null) {
			throw new IllegalArgumentException("Provide indexes");
		}
		this.indexes = indexes;
	}
	public Set<ColumnViolationResult> getColumns() {
		return columns;
	}
	public void setColumns(Set<ColumnViolationResult> columns) {
		if (columns == null) {
			throw new IllegalArgumentException("Provide columns");
		}
		this.columns = columns;
	}
	
	public ViolationType getViolationType() {
		return violationType;
	}
	/**
	 * Unlike the other setters this accepts null, which checkViolation treats as no violation.
	 */
	public void setViolationType(ViolationType violationType) {
		this.violationType = violationType;
	}
	
	/**
	 * Returns true at once when the table's own type is violating. Otherwise it scans checks,
	 * foreign keys, the primary key, unique keys, columns and indexes in that order and stops at
	 * the first part reporting a violation. Example: a NONE table whose only WARN result is on one
	 * index returns true after every other part reports none.
	 */
	public boolean hasViolation() {
		boolean violating = checkViolation();
		if (!violating) {
			if (cnstChecks != null && !cnstChecks.isEmpty()) {
				for (CheckConstraintViolationResult element : cnstChecks) {
					if (element.hasViolation()) {
						return true;					
					}
				}
			}		
		}
		if (!violating) {
			if (cnstForeignKeys != null && !cnstForeignKeys.isEmpty()) {
				for (ForeignKeyConstraintViolationResult element : cnstForeignKeys) {
					if (element.hasViolation()) {
						return true;					
					}
				}
			}		
		}
		// The primary key starts as null, so it is only checked once set.
		if (!violating && cnstPrimaryKey != null && cnstPrimaryKey.hasViolation()) {
			return true;
		}
		if (!violating) {
			if (cnstUniqueKeys != null && !cnstUniqueKeys.isEmpty()) {
				for (UniqueKeyConstraintViolationResult element : cnstUniqueKeys) {
					if (element.hasViolation()) {
						return true;					
					}
				}
			}		
		}
		if (!violating) {
			if (columns != null && !columns.isEmpty()) {
				for (ColumnViolationResult element : columns) {
					if (element.hasViolation()) {
						return true;					
					}
				}
			}		
		}
		if (!violating) {
			if (indexes != null && !indexes.isEmpty()) {
				for (IndexViolationResult element : indexes) {
					if (element.hasViolation()) {
						return true;					
					}
				}
			}		
		}
		return violating;
	}
	
	private boolean checkViolation() {
		if (violationType == ViolationType.MAJOR 
				|| violationType == ViolationType.MINOR
				|| violationType == ViolationType.WARN) {
			return true;
		}
		return false;
	}

	/**
	 * The table counts as one group, so the result is 0 or 1; a table with three violating columns
	 * still yields 1.
	 */
	public int getNumberOfViolationsInGroup() {
		int i = 0;
		if (hasViolation()) {
			i++;
		}
		return i;
	}

}
