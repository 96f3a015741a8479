package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.diff.TableToDTOConverter;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.PrimaryKeyConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.schema.model.Column;
import com.ec.upgrade.schema.model.ConstraintType;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Nullable;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Produces delta execution steps corresponding to the detected differences between target and source schema
 * models in table columns. <p> The source table definition is taken from the source schema for SQL output, otherwise
 * from the delta content provider.
 *
 */
public class ModifyTableColumnsStepProducer extends DataModelStepProducer {

	/**
	 * Instantiates a new modify table columns step producer.
	 *
	 * @param context the context
	 */
	public ModifyTableColumnsStepProducer(DataModelStepProducerContext context) {
		super(context);
	}

	/**
	 * Returns a list of steps required to modify properties of columns in tables.
	 *
	 * @return the steps
	 */
	@Override
	public List<DataModelDeltaExecutionStepContext> getSteps() {

		// result defined to be filled
		List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();
		TableDTO sourceTableDto = null;
		// check if delta has any data
		Map<String, TableDTO> delta = getDelta();
		// A missing or empty delta yields an empty step list.
		if (delta == null || delta.isEmpty()) {
			return sequence;
		}

		Schema targetSchema = getTargetSchema();

		// delta key is table name
		for (Map.Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
			// check if table state is modified or cannot distinguish
			if (deltaTableEntry.getValue().getStatus() == DataModelStatus.MODIFIED
					|| deltaTableEntry.getValue().getStatus() == DataModelStatus.UNDEFINED) {
				Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
				TableDTO deltaTable = deltaTableEntry.getValue();
				// check if table dto has columns
				if (deltaTable.hasColumns()) {
					Map<String, ColumnDTO> deltaColumns = deltaTable.getColumns();
					// Skip columns that are deleted or cannot be distinguished
					for (Map.Entry<String, ColumnDTO> deltaColumnEntry : deltaColumns.entrySet()) {
						ColumnDTO deltaColumn = deltaColumnEntry.getValue();
						if (deltaColumn.getStatus() == DataModelStatus.DELETED
								|| deltaColumn.getStatus() == DataModelStatus.UNDEFINED) {
							continue;
						}
						Column targetColumn = targetTable.findColumnBy(deltaColumnEntry.getKey());
						sourceTableDto = null;
						// The output format is compared ignoring case. The source table is fetched
						// again for every column that is not skipped.
						if("SQL".equalsIgnoreCase(getOutputFormat())) {
							sourceTableDto =  TableToDTOConverter.convertToDTO(getSourceSchema().findTableBy(deltaTableEntry.getKey()));
						}else {
							sourceTableDto = getDeltaContentProvider().getDeltaSourceTable(deltaTableEntry.getKey());
						}

						// we have a column in delta that does not exist in target -> so add it
						boolean addColumn = (targetColumn == null) && (deltaColumn.getStatus() == DataModelStatus.MODIFIED
								|| deltaColumn.getStatus() == DataModelStatus.ADDED);

						if (!addColumn) {
							addModifyColumnPropertiesSteps(sequence, deltaTableEntry, deltaColumnEntry, deltaColumn, targetColumn,
									targetSchema, sourceTableDto);
						}
						else {
							// column does not exist in target table -> add a new column to target table using delta
							// column
							if (sourceTableDto != null) {
								ColumnDTO colToAdd = null;
								// An ADDED column is taken from the delta. A MODIFIED column
								// missing from the target is taken from the source definition.
								if(deltaColumn.getStatus() == DataModelStatus.ADDED) {
									colToAdd = deltaColumn;
								}else {
									// delta to source implies column undergone change in source and should be modified
									colToAdd = sourceTableDto.findColumnBy(deltaColumnEntry.getKey());
								}
								// if column provided in delta does not exist in source, then skip it
								if (colToAdd != null) {
									addNewColumnPropertiesSteps(sequence, deltaTableEntry, deltaColumnEntry, colToAdd);
								}
							}

						}

					}
				}
			}
		}

		return sequence;

	}

	private void addNewColumnPropertiesSteps(List<DataModelDeltaExecutionStepContext> sequence,
			Map.Entry<String, TableDTO> deltaTableEntry, Map.Entry<String, ColumnDTO> deltaColumnEntry, ColumnDTO deltaColumn) {
		DataModelDeltaExecutionStepContext stepContext = null;


		// Check if column has not nullable constraint
		if (deltaColumn.getNullable() == Nullable.NO) {
			stepContext = DataModelUtilityMethods.getStepToModifyColumnNullability(deltaTableEntry.getKey(),
					deltaColumn.getColumnName(), Nullable.NO);
			sequence.add(stepContext);
		}

	}

	/**
	 * Adds the modify column properties steps.
	 *
	 * @param sequence         the sequence
	 * @param deltaTableEntry  the delta table entry
	 * @param deltaColumnEntry the delta column entry
	 * @param deltaColumn      the delta column
	 * @param targetColumn     the target column
	 * @param targetSchema     the target schema
	 * @param sourceTableDto   the source table
	 */
	private void addModifyColumnPropertiesSteps(List<DataModelDeltaExecutionStepContext> sequence,
			Map.Entry<String, TableDTO> deltaTableEntry, Map.Entry<String, ColumnDTO> deltaColumnEntry, ColumnDTO deltaColumn,
			Column targetColumn, Schema targetSchema, TableDTO sourceTableDto) {
		DataModelDeltaExecutionStepContext stepContext = null;
		// Check data type change

		if (!StringUtils.isBlank(deltaColumn.getTypeName())) {
			if (!StringUtils.equalsIgnoreCase(targetColumn.getTypeName(), deltaColumn.getTypeName())) {
				// add data migration steps
				int i = 1;
				String target = "&ts_index";
				String replacement = getIndexSpace();
					// Data migration scripts are added before the type change, so they run while
					// the column still has its old type.
					for (String block : getContext().getScriptBlocks(getPreColumnDataTypeModifyDataMigrationSqlPath(deltaTableEntry.getKey(), deltaColumn.getColumnName()))) {
						if (!StringUtils.isBlank(block)) {
							stepContext = new DataModelDeltaExecutionStepContext();
							// Step numbers count only non-blank blocks, starting at 1.
							stepContext.setDescription(String.format("Step %s - Migrating data for column %s from table %s  before changing column data type", i,
									deltaColumnEntry.getKey(), deltaTableEntry.getKey()));
							stepContext.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
							
							// The "&ts_index" placeholder is replaced by the index space only when
							// one is configured. Otherwise the block is kept as written.
							if(StringUtils.isNotBlank(replacement) && block.contains(target)) {
								block = block.replace(target, replacement);
							}
							
							stepContext.setStatement(block);
							sequence.add(stepContext);
							i++;
						}
					}

				// data type change -> DDL statement
					prepareStepsToModifyColumnDataType(sequence, deltaTableEntry, deltaColumnEntry, deltaColumn, targetSchema, sourceTableDto);
			}
			else {
				stepContext = DataModelUtilityMethods
						.getSkippedStep(String.format("Skipped changing data type for column %s from table %s as column has same data type",
								deltaColumnEntry.getKey(), deltaTableEntry.getKey()));
				sequence.add(stepContext);
			}
		}

		// Only a non-blank delta default is compared, so this path never clears an existing
		// default.
		if (!StringUtils.isBlank(deltaColumn.getColumnDefault())) {
			if (!StringUtils.equalsIgnoreCase(targetColumn.getColumnDefault(), deltaColumn.getColumnDefault())) {
				stepContext = DataModelUtilityMethods.getStepToModifyColumnDefault(deltaTableEntry.getKey(), deltaColumnEntry.getKey(),
						deltaColumn.getColumnDefault());
				sequence.add(stepContext);
			}
			else
			{
				stepContext = DataModelUtilityMethods
						.getSkippedStep(String.format("Skipped changing column default for column %s from table %s as column has same column default",
								deltaColumnEntry.getKey(),deltaTableEntry.getKey()));
				sequence.add(stepContext);

			}
		}

		// UNKNOWN emits no step. A null nullability still gets here and is treated as YES when it
		// differs from the target.
		if (deltaColumn.getNullable() != Nullable.UNKNOWN) {
			if (deltaColumn.getNullable() != targetColumn.getNullable()) {
				if (deltaColumn.getNullable() == Nullable.YES || deltaColumn.getNullable() ==null) {
					// Make column nullable
					stepContext = DataModelUtilityMethods.getStepToModifyColumnNullability(deltaTableEntry.getKey(),
							deltaColumnEntry.getKey(), Nullable.YES);
					sequence.add(stepContext);
				}
				else {
					// Make column not null
					stepContext = DataModelUtilityMethods.getStepToModifyColumnNullability(deltaTableEntry.getKey(),
							deltaColumnEntry.getKey(), Nullable.NO);
					sequence.add(stepContext);
				}
			}
			else
			{
				stepContext = DataModelUtilityMethods
						.getSkippedStep(String.format("Skipped changing column nullability for column %s from table %s as column has same nullability definition",
								deltaColumnEntry.getKey(),deltaTableEntry.getKey()));
				sequence.add(stepContext);
			}
		}
	}

	private void prepareStepsToModifyColumnDataType(List<DataModelDeltaExecutionStepContext> sequence,
			Map.Entry<String, TableDTO> deltaTableEntry, Map.Entry<String, ColumnDTO> deltaColumnEntry, ColumnDTO deltaColumn,
			Schema targetSchema, TableDTO sourceTableDto) {
		Map<String, UniqueKeyConstraintDTO> ukConstraintColumnsMap = new HashMap<>();
		List<String> pkColumnsList = new ArrayList<String>();
		List<String> ukColumnsList = new ArrayList<String>();
		if (sourceTableDto != null) {
			checkAndInitialise(deltaTableEntry.getValue(), ukConstraintColumnsMap,pkColumnsList,ukColumnsList, sourceTableDto);
		}
		String columnToBeModified = deltaColumnEntry.getKey();
		// A column in no primary or unique key needs only the type change, wrapped by the trigger
		// steps.
		if(!pkColumnsList.contains(columnToBeModified) && !ukColumnsList.contains(columnToBeModified)) {
			alterEckernelTrigger(sequence, deltaTableEntry.getKey(), "DISABLE");
			sequence.add(DataModelUtilityMethods.getStepToModifyColumnDataType(deltaTableEntry.getKey(), columnToBeModified, deltaColumn.getTypeName()));
			alterEckernelTrigger(sequence, deltaTableEntry.getKey(), "ENABLE");
		}else {
			// If the column is in both a primary key and a unique key, only the primary key path
			// runs.
			if(pkColumnsList.contains(columnToBeModified)) {
				// get foreign key constraints referencing the column
				List<Map.Entry<String, ForeignKeyConstraint>> tablesHavingFK = new ArrayList<>();
				for (Map.Entry<String, Table> targetTable : targetSchema.getTables().entrySet()) {
					if(targetTable.getValue().hasForeignKeyConstraint()) {
						for(ForeignKeyConstraint  fkConstraint : targetTable.getValue().getForeignKeyConstraints()) {
							Map<String, String> mapFKConstraint = fkConstraint.getColumns();
							// A constraint is matched by its column map keys containing the
							// column name and by referencing the table being modified.
							if(mapFKConstraint.keySet().contains(columnToBeModified)
									&& StringUtils.equalsIgnoreCase(fkConstraint.getPrimaryTable(), deltaTableEntry.getKey())) {
								tablesHavingFK.add(new AbstractMap.SimpleEntry<>(targetTable.getKey(), fkConstraint));
							}
						}

					}
				}
				//Drop all foreign key constraints defined on above step.
				if(tablesHavingFK != null && !tablesHavingFK.isEmpty()) {
					// Foreign keys are dropped before the primary key they may reference, so the
					// key can be dropped and its column type changed.
					for (Map.Entry<String, ForeignKeyConstraint> tableFKEntry : tablesHavingFK) {
						sequence.add(DataModelUtilityMethods.getStepToDropConstraint(tableFKEntry.getKey(),tableFKEntry.getValue().getName(), ConstraintType.FOREIGNKEY));
					}
				}
				//Drop the primary key constraint of the table
				PrimaryKeyConstraintDTO pkSource = sourceTableDto.getCnstPrimaryKey();
				Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
				PrimaryKeyConstraint pkTarget = targetTable.getPrimaryKeyConstraint();
				if(pkTarget != null) {
					getStepToDropPKConstraint(sequence, deltaTableEntry, pkSource, pkTarget);
				}
				//Alter the column data type.
				alterEckernelTrigger(sequence, deltaTableEntry.getKey(), "DISABLE");
				sequence.add(DataModelUtilityMethods.getStepToModifyColumnDataType(deltaTableEntry.getKey(), columnToBeModified, deltaColumn.getTypeName()));
				alterEckernelTrigger(sequence, deltaTableEntry.getKey(), "ENABLE");
				//Update the column data type in the tables having the foreign key constraints.
				if(tablesHavingFK != null && !tablesHavingFK.isEmpty()) {
					for (Map.Entry<String, ForeignKeyConstraint> tableFKEntry : tablesHavingFK) {
						alterEckernelTrigger(sequence, deltaTableEntry.getKey(), "DISABLE");
						sequence.add(DataModelUtilityMethods.getStepToModifyColumnDataType(tableFKEntry.getKey(),columnToBeModified,deltaColumn.getTypeName()));
						alterEckernelTrigger(sequence, deltaTableEntry.getKey(), "ENABLE");
					}
				}
				//Recreate the constraints.
				if(pkTarget != null) {
					// The primary key is re-added from the target table's own name and columns,
					// and only after every referencing column has its new type. Foreign keys are
					// re-added afterwards because they depend on this key.
					sequence.add(DataModelUtilityMethods.getStepToAddPrimaryKeyConstraint(deltaTableEntry.getKey(),targetTable.getPrimaryKeyConstraint().getName(), targetTable.getPrimaryKeyConstraint().getColumns(), getIndexSpace()));
				}

				if(tablesHavingFK != null && !tablesHavingFK.isEmpty()) {
					for (Map.Entry<String, ForeignKeyConstraint> tableFKEntry : tablesHavingFK) {
						ForeignKeyConstraint fkConstraint =  tableFKEntry.getValue();
						sequence.add(DataModelUtilityMethods.getStepToAddForeignKeyConstraint(tableFKEntry.getKey(),fkConstraint.getPrimaryTable(),fkConstraint.getName(),fkConstraint.getColumns(), fkConstraint.getDeleteAction()));
					}

				}

			}else if(ukColumnsList.contains(columnToBeModified)) {
				// Every unique key holding the column gets its own drop, type change and re-add. A
				// column in two unique keys therefore gets the type change step twice.
				for (Map.Entry<String, UniqueKeyConstraintDTO> ukSourceEntry : ukConstraintColumnsMap.entrySet()) {
					if(ukSourceEntry.getValue().getColumns().contains(columnToBeModified)) {
						//Drop the unique key constraint of the table
						UniqueKeyConstraintDTO sourceUniqueKey = ukSourceEntry.getValue();
						Table targetTable = targetSchema.findTableBy(deltaTableEntry.getKey());
						// The drop and the re-add both happen only when the target table already
						// has a unique key with the source constraint's name. The map key is that
						// same name, as set in checkAndInitialise.
						if(targetTable.hasUniqueKeyConstraint() && targetTable.findUniqueKeyConstraintsBy(sourceUniqueKey.getName()) != null) {
							sequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(), ukSourceEntry.getKey(), ConstraintType.UNIQUEKEY));
						}
						//Alter the column data type.
						alterEckernelTrigger(sequence, deltaTableEntry.getKey(), "DISABLE");
						sequence.add(DataModelUtilityMethods.getStepToModifyColumnDataType(deltaTableEntry.getKey(), columnToBeModified, deltaColumn.getTypeName()));
						alterEckernelTrigger(sequence, deltaTableEntry.getKey(), "ENABLE");
						//recreate the constraint
						if(targetTable.hasUniqueKeyConstraint() && targetTable.findUniqueKeyConstraintsBy(sourceUniqueKey.getName()) != null) {
							sequence.add(DataModelUtilityMethods.getStepToAddUniqueKeyConstraint(deltaTableEntry.getKey(),sourceUniqueKey.getName(), sourceUniqueKey.getColumns(), getIndexSpace()));
						}
					}
				}
			}
		}

	}

	private void checkAndInitialise(TableDTO deltaTable, Map<String, UniqueKeyConstraintDTO> ukConstraintColumnsMap,
			List<String> pkColumnsList, List<String> ukColumnsList, TableDTO sourceTableDto) {


		// The key column lists come from the source table, so sourceTableDto must not be null when
		// a data type changes.
		if(sourceTableDto.hasCnstPrimaryKey()) {
			PrimaryKeyConstraintDTO pkConstraint = sourceTableDto.getCnstPrimaryKey();
			pkColumnsList.addAll(pkConstraint.getColumns()) ;
		}

		if(sourceTableDto.hasCnstUniqueKeys()) {
			for(Map.Entry<String, UniqueKeyConstraintDTO>  ukDeltaEntry:  sourceTableDto.getCnstUniqueKeys().entrySet()) {
				UniqueKeyConstraintDTO uKConstraintDTO = 	ukDeltaEntry.getValue();
				// Unique keys are keyed by constraint name, so two entries with the same name
				// leave only the last. The column list may repeat names, which is harmless because
				// it is only checked with contains.
				ukConstraintColumnsMap.put(uKConstraintDTO.getName(), uKConstraintDTO);
				ukColumnsList.addAll(uKConstraintDTO.getColumns());
			}

		}

	}

	private void getStepToDropPKConstraint(List<DataModelDeltaExecutionStepContext> sequence,
			Map.Entry<String, TableDTO> deltaTableEntry, PrimaryKeyConstraintDTO pkSource,
			PrimaryKeyConstraint pkTarget) {
		// Either branch drops a constraint whose name matches the target's ignoring case. Source
		// "PK_A" with target "pk_a" drops "PK_A"; source "PK_A" with target "PK_B" drops "PK_B".
		if(StringUtils.equalsIgnoreCase(pkSource.getName(), pkTarget.getName())){
			sequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(), pkSource.getName(), ConstraintType.PRIMARYKEY));
		}else {
			sequence.add(DataModelUtilityMethods.getStepToDropConstraint(deltaTableEntry.getKey(), pkTarget.getName(), ConstraintType.PRIMARYKEY));
		}
	}

	/**
	 * Adds a step disabling or enabling the DDL_ECKERNEL trigger; only applies to the CTRL_PINC table.
	 *
	 * @param sequence   the sequence
	 * @param tableName  the table name
	 * @param triggerInd DISABLE or ENABLE
	 */
	private void alterEckernelTrigger(List<DataModelDeltaExecutionStepContext> sequence,
			String tableName, String triggerInd) {
		// Table name and indicator are compared ignoring case. Any table other than CTRL_PINC, or
		// any other indicator, adds nothing.
		if("CTRL_PINC".equals(tableName.toUpperCase()) && "DISABLE".equals(triggerInd.toUpperCase())) {
			sequence.add(DataModelUtilityMethods.getStepWithScript(String.format("Disabling DDL_ECKERNEL trigger for modifying column type of %s table", tableName), "ALTER TRIGGER DDL_ECKERNEL DISABLE"));
		}else if("CTRL_PINC".equals(tableName.toUpperCase()) && "ENABLE".equals(triggerInd.toUpperCase())) {
			sequence.add(DataModelUtilityMethods.getStepWithScript(String.format("Enabling DDL_ECKERNEL trigger for after modifying column type of %s table", tableName), "ALTER TRIGGER DDL_ECKERNEL ENABLE"));
		}

	}

}
