package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * Step Producer which delivers step for migrating data for column modified or added as not null
 * 
 * 
 */
public class PreTableColumnNotNullModifyStepProducer extends DataModelStepProducer
{
	/** Indicator if it is an upgrade */
	private boolean isUpgrade = false;

	/**
	 * Creates an instance of {@link PreTableColumnNotNullModifyStepProducer} for standard build
	 */
	public PreTableColumnNotNullModifyStepProducer(final DataModelStepProducerContext context)
	{
		super(context);
	}

	/**
	 * Creates an instance of {@link PreTableColumnNotNullModifyStepProducer} for upgrade
	 * 
	 * @param isUpgrade
	 *            if it is an upgrade
	 */
	public PreTableColumnNotNullModifyStepProducer(final DataModelStepProducerContext context, final boolean isUpgrade)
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
			// Only MODIFIED or UNDEFINED tables are scanned; other statuses produce no steps.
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

						// A column needs a script only when it is Nullable.NO and ADDED or
						// MODIFIED; nullable columns are skipped even when changed.
						if (deltaColumn.getNullable() == Nullable.NO && (columnStatus == DataModelStatus.ADDED ||
						                                                 columnStatus == DataModelStatus.MODIFIED))
						{
							// Steps are appended in table, then column, iteration order.
							this.addNotNullDataMigrationScriptToSequence(sequence, deltaTableEntry, deltaColumnEntry);
						}
					}
				}
			}
		}

		return sequence;
	}

	/**
	 * Adds the not null data migration sql script to the sequence
	 * 
	 * @param sequence
	 *            the delta migration step sequence
	 * @param deltaTableEntry
	 *            the delta table entry
	 * @param deltaColumnEntry
	 *            the delta column entry
	 */
	private void addNotNullDataMigrationScriptToSequence(final List<DataModelDeltaExecutionStepContext> sequence,
	                                                     final Entry<String, TableDTO> deltaTableEntry,
	                                                     final Entry<String, ColumnDTO> deltaColumnEntry)
	{
		// Numbering restarts at 1 for each column; the table and column names in the description
		// tell the steps apart.
		int stepCount = 1;
		final String indexTemplateParam = "&ts_index";
		final String tablespaceLocation = this.getIndexSpace();

		// The script path is built from the table and column map keys.
		for (String blocks : this.getContext().getScriptBlocks(this
		                .getNotNullDataMigrationSqlPath(deltaTableEntry.getKey(), deltaColumnEntry.getKey())))
		{
			// Each returned block becomes one step, numbered in order.
			DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();

			step.setDescription(String.format("Step %s - Migrating data for column %s from table %s before setting this column as not null",
			                                  stepCount, deltaColumnEntry.getKey(), deltaTableEntry.getKey()));
			step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);

			// Replaced only for an upgrade with a non-blank index space; otherwise "&ts_index" is
			// left in the statement.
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
