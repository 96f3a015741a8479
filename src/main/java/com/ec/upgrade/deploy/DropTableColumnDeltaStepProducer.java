/*
 * Builds the ordered list of execution steps for columns marked DELETED inside tables of the
 * schema delta. By default each such column gets a drop step; when retainAsNullable is set, the
 * column is kept and made nullable instead, after its data-migration script blocks. In that retain
 * mode, blocks from a script shared by all dropped columns come before every per-column step.
 * Columns that the target schema does not contain produce skipped steps, and the "&ts_index"
 * placeholder in script blocks is replaced by the index space when one is configured.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.Nullable;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public class DropTableColumnDeltaStepProducer extends DataModelStepProducer {

	/**
	 * Chooses between the two modes for the whole run: false emits drop steps, true emits
	 * migration blocks plus a nullability change.
	 */
	private boolean retainAsNullable = false;

	public DropTableColumnDeltaStepProducer(DataModelStepProducerContext context, boolean retainAsNullable) {
		super(context);
		this.retainAsNullable = retainAsNullable;
	}

	@Override
	public List<DataModelDeltaExecutionStepContext> getSteps() {
		// Stays empty, and is returned as is, when the delta is null or has no tables.
		List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();
		Map<String, TableDTO> delta = getDelta();
		if(delta != null && delta.isEmpty() == false) {
			if(this.retainAsNullable) {
				int scriptCounter = 1;
				String indexPlaceHolder = "&ts_index";
				String indexSpace = getIndexSpace();
				// Blank blocks are skipped without advancing the counter, so step numbers stay
				// contiguous; blocks "A", " ", "B" give Step 1 and Step 2.
				for(String block : getContext().getScriptBlocks(getPreAllDropColumnDataMigrationSqlPath())) {
					if(StringUtils.isBlank(block) == false) {
						DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
						step.setDescription(String.format("Step %s - Migrating data for all to be dropped columns", scriptCounter));
						step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
						// Replacement happens only when an index space is set, so without one the
						// placeholder text is left in the statement unchanged.
						if(StringUtils.isNotBlank(indexSpace) && block.contains(indexPlaceHolder)) {
							block = block.replace(indexPlaceHolder, indexSpace);
						}
						step.setStatement(block);
						sequence.add(step);
						scriptCounter++;
					}
				}
			}
			Schema targetSchema = getTargetSchema();
			String indexPlaceHolder = "&ts_index";
			String indexSpace = getIndexSpace();
			for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet()) {
   				// Only tables with MODIFIED or UNDEFINED status are scanned for deleted columns;
   				// tables with any other status produce no steps here.
   				if (deltaTableEntry.getValue().getStatus() == DataModelStatus.MODIFIED || deltaTableEntry.getValue().getStatus() == DataModelStatus.UNDEFINED) {
					// With no target schema, target is null and every deleted column falls through
					// to the skipped-step branch.
					Table target = targetSchema != null ? targetSchema.findTableBy(deltaTableEntry.getKey()) : null;
					TableDTO deltaTable = deltaTableEntry.getValue();
					if(deltaTable.hasColumns()) {
						for (Entry<String, ColumnDTO> deltaColumnEntry : deltaTable.getColumns().entrySet()) {
							ColumnDTO deltaColumn = deltaColumnEntry.getValue();
							if(deltaColumn.getStatus() == DataModelStatus.DELETED) {
								// The target lookup uses the column map key, while the per-column
								// script path below is built from the column's own name.
								if (target != null && target.findColumnBy(deltaColumnEntry.getKey()) != null) {
									if(this.retainAsNullable) {
										// Numbering restarts at 1 for each column, so descriptions
										// are unique only together with the column and table
										// names.
										int scriptCounter = 1;
										for(String block : getContext().getScriptBlocks(getPreDropColumnDataMigrationSqlPath(deltaTableEntry.getKey(), deltaColumn.getColumnName()))) {
											if(StringUtils.isBlank(block) == false) {
												DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();
												step.setDescription(String.format("Step %s - Migrating data for to be drop column %s from table %s", scriptCounter, deltaColumnEntry.getKey(), deltaTableEntry.getKey()));
												step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
												if(StringUtils.isNotBlank(indexSpace) && block.contains(indexPlaceHolder)) {
													block = block.replace(indexPlaceHolder, indexSpace);
												}
												step.setStatement(block);
												sequence.add(step);
												scriptCounter++;
											}
										}
										// Appended after that column's migration blocks even when
										// its script yields no blocks, so the nullability change
										// always follows the data migration.
										sequence.add(DataModelUtilityMethods.getStepToModifyColumnNullability(deltaTableEntry.getKey(), deltaColumnEntry.getKey(), Nullable.YES));
										
									} else {
										sequence.add(DataModelUtilityMethods.getStepToDropColumn(deltaTableEntry.getKey(), deltaColumnEntry.getKey()));
									}
								} else {
									// Skip description depends on the mode so it names the action
									// that was not performed.
									if(this.retainAsNullable) {
										sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped changing column null-ability for to drop column %s from table %s as column is missing on target", deltaColumnEntry.getKey(), deltaTableEntry.getKey())));
									} else {
										sequence.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped dropping column %s from table %s as column is missing on target", deltaColumnEntry.getKey(), deltaTableEntry.getKey())));
									}
								}
							}
						}
					}
   				}
   			}
		}
		return sequence;
	}

}
