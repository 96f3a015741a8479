/*
 * Aggregates one table's schema: columns, one optional primary key, name-keyed maps of the other
 * constraint kinds and of indexes, storage attributes, a data-model status and four nullable
 * Boolean generation flags. Each map starts as a TreeMap, so iteration follows name order and each
 * find method is a plain get. Getters hand out the live maps and setters replace them, so callers
 * edit content in place. The has and find methods treat a null map as empty, and hasChanges
 * reports whether any of these collections has content.
 */
package com.ec.upgrade.schema.dto;

import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class TableDTO {

	private String name = DTOConstants.STRINGNOVALUE;
	private PrimaryKeyConstraintDTO cnstPrimaryKey = null;

	/**
	 * With the default TreeMap, names compare case-sensitively, so "ID" and "id" are separate
	 * entries, and a null key throws NullPointerException on put or get.
	 */
	private Map<String, ColumnDTO> columns = new TreeMap<String, ColumnDTO>();	
	private Map<String, UniqueKeyConstraintDTO> cnstUniqueKeys = new TreeMap<String, UniqueKeyConstraintDTO>();
	private Map<String, ForeignKeyConstraintDTO> cnstForeignKeys = new TreeMap<String, ForeignKeyConstraintDTO>();
	private Map<String, NotNullConstraintDTO> cnstNotNulls = new TreeMap<String, NotNullConstraintDTO>();
	private Map<String, CheckConstraintDTO> cnstChecks = new TreeMap<String, CheckConstraintDTO>();
	private Map<String, IndexDTO> indexes = new TreeMap<String, IndexDTO>();
	
	private TableAttributesDTO attributes = new TableAttributesDTO();
	
	private DataModelStatus status = DataModelStatus.UNDEFINED;
	
	/**
	 * Null means the flag was never set, as distinct from false; unboxing an unset flag in a
	 * condition throws NullPointerException.
	 */
	private Boolean genJournalTriggers = null;
	private Boolean genCreatePINCTriggers = null;
	private Boolean genIURTriggers = null;
	private Boolean genGeneratePackages = null;
	
	/**
	 * Both assignments repeat the field initialisers; the maps and attributes still start empty
	 * and non-null.
	 */
	public TableDTO() {
		this.name = null;
		this.cnstPrimaryKey = null;
	}
	
	public Map<String, ColumnDTO> getColumns() {
		return this.columns;
	}
	public void setColumns(final Map<String, ColumnDTO> columnsNEW) {
		this.columns = columnsNEW;
	}
	public boolean hasColumns() {
		// A null map, possible after setColumns(null), counts as having no columns rather than
		// throwing.
		if ((this.columns != null) && (!this.columns.isEmpty())) {
			return true;
		} else {
			return false;
		}
	}
	// True if any column is marked as DELETED.
	public boolean hasColumnsInDeleteState() {
		if (this.hasColumns()) {
			// The raw Iterator forces each entry to be cast back to Map.Entry<String, ColumnDTO>;
			// the loop stops at the first column whose status is DELETED.
			Iterator iterator = this.columns.entrySet().iterator();
			while(iterator.hasNext()) {
				final Map.Entry<String, ColumnDTO> column = (Map.Entry<String, ColumnDTO>) iterator.next();
				// Enum constants are singletons, so == matches by identity; a null ColumnDTO value
				// in the map throws NullPointerException here.
				if (column.getValue().getStatus() == DataModelStatus.DELETED) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	public String toString() {
		return String.format("Table [Table Name=%s]", this.name);
	}
	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public PrimaryKeyConstraintDTO getCnstPrimaryKey() {
		return this.cnstPrimaryKey;
	}
	public void setCnstPrimaryKey(final PrimaryKeyConstraintDTO primaryKey) {
		this.cnstPrimaryKey = primaryKey;
	}
	/**
	 * Only null counts as absent; a primary key with an empty column list still counts as present.
	 */
	public boolean hasCnstPrimaryKey() {
		if (this.cnstPrimaryKey != null) {
			return true;
		} else {
			return false;
		}
	}
	public Map<String, UniqueKeyConstraintDTO> getCnstUniqueKeys() {
		return this.cnstUniqueKeys;
	}
	public void setCnstUniqueKeys(final Map<String, UniqueKeyConstraintDTO> uniqueKeys) {
		this.cnstUniqueKeys = uniqueKeys;
	}
	public boolean hasCnstUniqueKeys() {
		if ((this.cnstUniqueKeys != null) && (!this.cnstUniqueKeys.isEmpty())) {
			return true;
		} else {
			return false;
		}
	}
	public Map<String, ForeignKeyConstraintDTO> getCnstForeignKeys() {
		return this.cnstForeignKeys;
	}
	public void setCnstForeignKeys(final Map<String, ForeignKeyConstraintDTO> foreignKeys) {
		this.cnstForeignKeys = foreignKeys;
	}
	public boolean hasCnstForeignKeys() {
		if ((this.cnstForeignKeys != null) && (!this.cnstForeignKeys.isEmpty())) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Not-null constraints have no has or find method, so callers read this map directly.
	 */
	public Map<String, NotNullConstraintDTO> getCnstNotNulls() {
		return this.cnstNotNulls;
	}
	public void setCnstNotNulls(final Map<String, NotNullConstraintDTO> notNulls) {
		this.cnstNotNulls = notNulls;
	}
	public Map<String, CheckConstraintDTO> getCnstChecks() {
		return this.cnstChecks;
	}
	public void setCnstChecks(final Map<String, CheckConstraintDTO> checks) {
		this.cnstChecks = checks;
	}
	public boolean hasCnstChecks() {
		if ((this.cnstChecks != null) && (!this.cnstChecks.isEmpty())) {
			return true;
		} else {
			return false;
		}
	}
	public Map<String, IndexDTO> getIndexes() {
		return this.indexes;
	}
	public void setIndexes(final Map<String, IndexDTO> indexes) {
		this.indexes = indexes;
	}
	public boolean hasIndexes() {
		if ((this.indexes != null) && (!this.indexes.isEmpty())) {
			return true;
		} else {
			return false;
		}
	}
	public DataModelStatus getStatus() {
		return this.status;
	}
	public void setStatus(DataModelStatus status) {
		this.status = status;
	}
	
	public ColumnDTO findColumnBy(final String name) {
		// Returns null both when the map is null and when no entry has that name; with the default
		// TreeMap, a null name throws NullPointerException.
		return (this.columns != null ? this.columns.get(name) : null);
	}
	public CheckConstraintDTO findCnstCheckBy(final String name) {
		return (this.cnstChecks != null ? this.cnstChecks.get(name) : null);
	}
	public UniqueKeyConstraintDTO findCnstUniqueBy(final String name) {
		return (this.cnstUniqueKeys != null ? this.cnstUniqueKeys.get(name) : null);
	}
	public ForeignKeyConstraintDTO findCnstForeignBy(final String name) {
		return (this.cnstForeignKeys != null ? this.cnstForeignKeys.get(name) : null);
	}
	public IndexDTO findIndexBy(final String name) {
		return (this.indexes != null ? this.indexes.get(name) : null);
	}
	
	public Boolean getGenJournalTriggers() {
		return this.genJournalTriggers;
	}

	public void setGenJournalTriggers(final Boolean genJournalTriggers) {
		this.genJournalTriggers = genJournalTriggers;
	}

	public Boolean getGenCreatePINCTriggers() {
		return this.genCreatePINCTriggers;
	}
	
	public void setGenCreatePINCTriggers(final Boolean genCreatePINCTriggers) {
		this.genCreatePINCTriggers = genCreatePINCTriggers;
	}
	
	public Boolean getGenIURTriggers() {
		return this.genIURTriggers;
	}

	public void setGenIURTriggers(final Boolean genIURTriggers) {
		this.genIURTriggers = genIURTriggers;
	}

	public Boolean getGenGeneratePackages() {
		return this.genGeneratePackages;
	}

	public void setGenGeneratePackages(final Boolean genGeneratePackages) {
		this.genGeneratePackages = genGeneratePackages;
	}

	public TableAttributesDTO getAttributes() {
		return this.attributes;
	}

	public void setAttributes(final TableAttributesDTO attributes) {
		this.attributes = attributes;
	}
	
	// Not-null constraints are not taken into account here.
	public boolean hasChanges() {
		// Stops at the first true check. A table with one index and nothing else returns true
		// through hasIndexes, while one holding only attributes, flags or not-null constraints
		// returns false.
		if (this.hasCnstChecks() || this.hasCnstForeignKeys() || this.hasCnstPrimaryKey() ||
				this.hasCnstUniqueKeys() || this.hasColumns() || this.hasIndexes()) {
			return true;
		} else {
			return false;
		}
	}
}
