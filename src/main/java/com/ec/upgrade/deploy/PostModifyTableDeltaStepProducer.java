/*
 * Builds data migration steps that run after tables are modified. For each delta table with status
 * MODIFIED or UNDEFINED, it reads the script blocks from that table's post-modify migration path
 * and turns each non-blank block into an EXECUTE step. Steps are added in the delta map's
 * iteration order. During an upgrade with a non-blank index space, the "&ts_index" placeholder is
 * replaced by that index space.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * Step Producer which delivers step for migrating data and other scripts after modifying tables
 * 
 * 
 */
public class PostModifyTableDeltaStepProducer extends DataModelStepProducer
{
	/** Indicator if it is an upgrade */
	private boolean isUpgrade = false;

	/**
	 * Creates an instance of {@link PostModifyTableDeltaStepProducer} for standard build
	 */
	public PostModifyTableDeltaStepProducer(final DataModelStepProducerContext context)
	{
		super(context);
	}

	/**
	 * Creates an instance of {@link PostModifyTableDeltaStepProducer} for upgrade
	 * 
	 * @param isUpgrade
	 *            if it is an upgrade
	 */
	public PostModifyTableDeltaStepProducer(final DataModelStepProducerContext context, final boolean isUpgrade)
	{
		super(context);
		// Stays false when the standard-build constructor is used, so no placeholder replacement
		// happens there.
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

		Map<String, TableDTO> delta = this.getDelta();

		// A null or empty delta gives an empty step list rather than an error.
		if (delta == null || delta.isEmpty())
		{
			return sequence;
		}

		for (Entry<String, TableDTO> entry : delta.entrySet())
		{
			DataModelStatus status = entry.getValue().getStatus();
			if (status == DataModelStatus.MODIFIED || status == DataModelStatus.UNDEFINED)
			{
				// The counter restarts for each table, so two tables with three blocks each both
				// produce Steps 1 to 3.
				int stepCount = 1;
				final String indexTemplateParam = "&ts_index";
				final String tablespaceLocation = this.getIndexSpace();

				for (String blocks : this.getContext().getScriptBlocks(this.getPostTableModifyDataMigrationSqlPath(entry.getKey())))
				{
					// Blank blocks are skipped without advancing the count, so blocks "A", " ",
					// "B" become Step 1 and Step 2.
					if (!StringUtils.isBlank(blocks))
					{

						DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();

						step.setDescription(String.format("Step %s - Migrating data after making changes in table %s", stepCount,
						                                  entry.getKey()));
						step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);

						// Outside an upgrade, the placeholder is left in the statement unchanged.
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

		return sequence;
	}
}
