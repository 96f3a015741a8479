package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Step Producer which delivers step for executing pre code generation migration script
 * 
 * 
 */
public class PreCodeGenDeltaStepProducer extends DataModelStepProducer
{
	/** Indicator if it is an upgrade */
	private boolean isUpgrade = false;

	/**
	 * Creates an instance of {@link PreCodeGenDeltaStepProducer} for standard build
	 */
	public PreCodeGenDeltaStepProducer(final DataModelStepProducerContext context)
	{
		super(context);
	}

	/**
	 * Creates an instance of {@link PreCodeGenDeltaStepProducer} for upgrade
	 * 
	 * @param isUpgrade
	 *            if it is an upgrade
	 */
	public PreCodeGenDeltaStepProducer(final DataModelStepProducerContext context, final boolean isUpgrade)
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

		// Counts only non-blank blocks; blocks "a", "", "b" give Step 1 and Step 2.
		int stepCount = 1;
		final String indexTemplateParam = "&ts_index";
		// Read once before the loop and reused for every block.
		final String tablespaceLocation = this.getIndexSpace();

		for (String blocks : this.getContext().getScriptBlocks(this.getPreCodeGenDataMigrationSqlPath()))
		{
			if (!StringUtils.isBlank(blocks))
			{
				DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();

				step.setDescription(String.format("Step %s - Executing pre code generation data migration script", stepCount));
				step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);

				// Replaced only when built for an upgrade and the index space is non-blank; a
				// standard build keeps "&ts_index" in the statement.
				if (this.isUpgrade && StringUtils.isNotBlank(tablespaceLocation) && blocks.contains(indexTemplateParam))
				{
					// Literal replacement of every occurrence.
					blocks = blocks.replace(indexTemplateParam, tablespaceLocation);
				}
				step.setStatement(blocks);

				sequence.add(step);

				stepCount++;
			}
		}

		return sequence;
	}

}
