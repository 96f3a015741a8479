/*
 * Copies a schema-model Table into a TableDTO: first the storage attributes field by field, then
 * columns, primary key, unique keys, check constraints, foreign keys and indexes. Each collection
 * becomes a TreeMap keyed by name, so the DTO iterates in sorted name order whatever order the
 * model gave, and a repeated name keeps only its last entry. Column lists of keys, checks and
 * indexes are copied into fresh ArrayLists, while the foreign-key column list is passed on as the
 * model returns it. The single static method keeps no state between calls.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.schema.dto.CheckConstraintDTO;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.ForeignKeyConstraintDTO;
import com.ec.upgrade.schema.dto.IndexDTO;
import com.ec.upgrade.schema.dto.PrimaryKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableAttributesDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.schema.model.CheckConstraint;
import com.ec.upgrade.schema.model.Column;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Index;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.Table;
import com.ec.upgrade.schema.model.TableAttributes;
import com.ec.upgrade.schema.model.UniqueKeyConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class TableToDTOConverter {
/**
 * Returns null for a null table and otherwise a fully populated DTO. The table's attributes and
 * every collection getter are used without null checks, so the model must supply them.
 */
public static TableDTO convertToDTO(Table table) {
	TableDTO converted = new TableDTO();
	
	if (table == null) {
		return null;
	}
	
	converted.setName(table.getName());
	
	// Storage settings move one-to-one into a new attributes DTO; nothing is defaulted, converted
	// or validated here.
	TableAttributes attributes = table.getAttributes();
	TableAttributesDTO attributesDTO = new TableAttributesDTO();
	attributesDTO.setPctFree(attributes.getPctFree());
	attributesDTO.setPctUsed(attributes.getPctUsed());
	attributesDTO.setIniTrans(attributes.getIniTrans());
	attributesDTO.setMaxTrans(attributes.getMaxTrans());
	attributesDTO.setInitialExtent(attributes.getInitialExtent());
	attributesDTO.setNextExtent(attributes.getNextExtent());
	attributesDTO.setMinExtent(attributes.getMinExtent());
	attributesDTO.setMaxExtent(attributes.getMaxExtent());
	attributesDTO.setPctIncrease(attributes.getPctIncrease());
	
	converted.setAttributes(attributesDTO);
	
	// Columns are ordered by name, not by position; the copied sequence value is what still
	// records each column's place in the table. A second column with the same name replaces the
	// first.
	Map<String, ColumnDTO> columnsMap = new TreeMap<>();
	
	for (Column column : table.getColumns()) {
		ColumnDTO columnDTO = new ColumnDTO(column.getColumnName(), column.getTypeName());
		
		// A null, empty or whitespace-only default, for example "   ", leaves the DTO's default
		// unset instead of storing blank text.
		if (!StringUtils.isBlank(column.getColumnDefault())) {
			columnDTO.setColumnDefault(column.getColumnDefault());
		}
		
		columnDTO.setIsAutoIncrement(column.getIsAutoIncrement());
		columnDTO.setIsGenerated(column.getIsGenerated());
		columnDTO.setNullable(column.getNullable());
		columnDTO.setSequence(column.getSequence());
		
		columnsMap.put(column.getColumnName(), columnDTO);
	}
	
	converted.setColumns(columnsMap);
	
	// A table without a primary key leaves the DTO's primary key unset rather than holding an
	// empty constraint.
	PrimaryKeyConstraint primary = table.getPrimaryKeyConstraint();
	
	if (primary != null) {
		// The new list keeps the model's column order for the key while giving the DTO its own
		// list instance.
		List<String> participatingColumns = new ArrayList<>();
		
		for(String column : primary.getColumns()) {
			participatingColumns.add(column);
		}
		
		PrimaryKeyConstraintDTO primaryDTO = new PrimaryKeyConstraintDTO(primary.getName(), participatingColumns);
		converted.setCnstPrimaryKey(primaryDTO);
	}
	
	// Unique keys are keyed by constraint name, so the DTO lists them alphabetically.
	Map<String, UniqueKeyConstraintDTO> uniqueMap = new TreeMap<>();
	
	for (UniqueKeyConstraint uniqueConstraint : table.getUniqueKeyConstraints()) {
		List<String> participatingColumns = new ArrayList<>();
		
		for(String column : uniqueConstraint.getColumns()) {
			participatingColumns.add(column);
		}
		
		UniqueKeyConstraintDTO dto = new UniqueKeyConstraintDTO(uniqueConstraint.getName(), participatingColumns);
		uniqueMap.put(uniqueConstraint.getName(), dto);
	}
	
	converted.setCnstUniqueKeys(uniqueMap);
	
	Map<String, CheckConstraintDTO> checksMap = new TreeMap<>();
	
	// Checks carry their search condition text along with the columns they reference.
	for(CheckConstraint checkConstraint : table.getCheckConstraints()) {
		List<String> participatingColumns = new ArrayList<>();
		
		for(String column : checkConstraint.getColumns()) {
			participatingColumns.add(column);
		}
		
		CheckConstraintDTO dto = new CheckConstraintDTO(checkConstraint.getName(), checkConstraint.getSearchCondition(), participatingColumns);
		checksMap.put(checkConstraint.getName(), dto);
	}
	
	converted.setCnstChecks(checksMap);
	
	Map<String, ForeignKeyConstraintDTO> foreign = new TreeMap<>();
	
	// The constructor takes name, update action, delete action and referenced table; the columns
	// are set afterwards from the model's own list.
	for(ForeignKeyConstraint foreignConstraint : table.getForeignKeyConstraints()) {
		ForeignKeyConstraintDTO dto = new ForeignKeyConstraintDTO(foreignConstraint.getName(), foreignConstraint.getUpdateAction(),
				foreignConstraint.getDeleteAction(), foreignConstraint.getPrimaryTable());
		
		dto.setColumns(foreignConstraint.getColumns());
		foreign.put(foreignConstraint.getName(), dto);
	}
	
	converted.setCnstForeignKeys(foreign);
	
	Map<String, IndexDTO> indexesMap = new TreeMap<>();
	
	// Every index property is copied across; the model's status value lands in the DTO's index
	// status.
	for (Index index : table.getIndexes()) {
		IndexDTO dto = new IndexDTO();
		
		dto.setIndexName(index.getIndexName());
		dto.setDescend(index.getDescend());
		dto.setIndexStatus(index.getStatus());
		dto.setInitialExtent(index.getInitialExtent());
		dto.setIsCompressed(index.getIsCompressed());
		dto.setIsGenerated(index.getIsGenerated());
		dto.setIsPartitioned(index.getIsPartitioned());
		dto.setIsUnique(index.getIsUnique());
		dto.setMaxExtent(index.getMaxExtent());
		dto.setMinExtent(index.getMinExtent());
		dto.setNextExtent(index.getNextExtent());
		dto.setPctFree(index.getPctFree());
		dto.setPctIncrease(index.getPctIncrease());
		dto.setType(index.getType());
		
		List<String> participatingColumns = new ArrayList<>();
		
		for(String column : index.getColumns()) {
			participatingColumns.add(column);
		}
		
		dto.setColumns(participatingColumns);
		
		// Keyed by index name; two indexes sharing a name leave only the later one.
		indexesMap.put(index.getIndexName(), dto);
	}
	
	converted.setIndexes(indexesMap);
	
	return converted;
}
}
