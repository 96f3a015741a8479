package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * Step Producer which delivers step for migrating data for columns added or modified after drop of
 * constraint for the column
 * 
 * 
 */
public class PostDropConstraintStepProducer extends DataModelStepProducer
{
	/** Indicator if it is an upgrade */
	private boolean isUpgrade = false;

	/**
	 * Creates an instance of {@link PostDropConstraintStepProducer} for standard build
	 */
	public PostDropConstraintStepProducer(final DataModelStepProducerContext context)
	{
		super(context);
	}

	/**
	 * Creates an instance of {@link PostDropConstraintStepProducer} for upgrade
	 * 
	 * @param isUpgrade
	 *            if it is an upgrade
	 */
	public PostDropConstraintStepProducer(final DataModelStepProducerContext context, final boolean isUpgrade)
	{
		super(context);
		this.isUpgrade = isUpgrade;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ec.upgrade.deploy.DataModelStepProducer#getSteps()
	 */
	@Override
	public List<DataModelDeltaExecutionStepContext> getSteps()
	{
		List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<DataModelDeltaExecutionStepContext>();

		// A null or empty delta yields an empty list, never null.
		Map<String, TableDTO> delta = this.getDelta();

		if (delta == null || delta.isEmpty())
		{
			return sequence;
		}

		for (Entry<String, TableDTO> deltaTableEntry : delta.entrySet())
		{
			DataModelStatus deltaTableStatus = deltaTableEntry.getValue().getStatus();

			// Only tables marked MODIFIED or UNDEFINED are scanned; every other table status
			// produces no steps.
			if (deltaTableStatus == DataModelStatus.MODIFIED || deltaTableStatus == DataModelStatus.UNDEFINED)
			{
				TableDTO deltaTable = deltaTableEntry.getValue();

				if (deltaTable.hasColumns())
				{
					Map<String, ColumnDTO> deltaColumns = deltaTable.getColumns();

					for (Entry<String, ColumnDTO> deltaColumnEntry : deltaColumns.entrySet())
					{
						ColumnDTO deltaColumn = deltaColumnEntry.getValue();
						DataModelStatus columnStatus = deltaColumn.getStatus();
						// ADDED or MODIFIED columns get a script lookup whatever their
						// nullability, unlike the not null producer.
						if (columnStatus == DataModelStatus.ADDED || columnStatus == DataModelStatus.MODIFIED)
						{
							// Steps are appended in table, then column, iteration order, which
							// fixes their position in the sequence.
							this.addPostDropConstaintDataMigrationScript(sequence, deltaTableEntry, deltaColumnEntry, deltaColumn);
						}
					}
				}
			}
		}

		return sequence;
	}

	/**
	 * Adds the post drop constraint data migration sql script to the sequence
	 * 
	 * @param sequence
	 *            the delta migration step sequence
	 * @param deltaTableEntry
	 *            the delta table entry
	 * @param deltaColumnEntry
	 *            the delta column entry
	 * @param colToAdd
	 *            the column data
	 */
	private void addPostDropConstaintDataMigrationScript(final List<DataModelDeltaExecutionStepContext> sequence,
	                                                     final Entry<String, TableDTO> deltaTableEntry,
	                                                     final Entry<String, ColumnDTO> deltaColumnEntry, final ColumnDTO colToAdd)
	{
		// Numbering restarts at 1 for each column; the description carries column and table names
		// to tell the steps apart.
		int stepCount = 1;
		final String indexTemplateParam = "&ts_index";
		final String tablespaceLocation = this.getIndexSpace();

		// The script path uses the table key and the column's own name, while the description uses
		// the column map key.
		for (String blocks : this.getContext().getScriptBlocks(this.getPostDropConstraintDataMigrationSqlPath(deltaTableEntry
		                .getKey(), colToAdd.getColumnName())))
		{
			if (!StringUtils.isBlank(blocks))
			{
				DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();

				step.setDescription(String.format("Step %s - Migrating data for column %s from table %s  after drop constraint.",
				                                  stepCount, deltaColumnEntry.getKey(), deltaTableEntry.getKey()));
				step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);

				// Replaced only for an upgrade with a non-blank index space; otherwise "&ts_index"
				// is left in the statement.
				if (this.isUpgrade && StringUtils.isNotBlank(tablespaceLocation) && blocks.contains(indexTemplateParam))
				{
					blocks = blocks.replace(indexTemplateParam, tablespaceLocation);
				}
				step.setStatement(blocks);

				sequence.add(step);

				stepCount++;
			}

		}

	}
}
