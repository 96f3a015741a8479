package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Step Producer which delivers step for migrating data from legacy structure to target structure
 * post data model deployment
 * 
 * 
 */
public class PostDataModelChangesDeltaStepProducer extends DataModelStepProducer
{
	/** Indicator if it is an upgrade */
	private boolean isUpgrade = false;

	/**
	 * Creates an instance of {@link PostDataModelChangesDeltaStepProducer} for standard build
	 */
	public PostDataModelChangesDeltaStepProducer(final DataModelStepProducerContext context)
	{
		super(context);
	}

	/**
	 * Creates an instance of {@link PostDataModelChangesDeltaStepProducer} for upgrade
	 * 
	 * @param isUpgrade
	 *            if it is an upgrade
	 */
	public PostDataModelChangesDeltaStepProducer(final DataModelStepProducerContext context, final boolean isUpgrade)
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

		// Numbering starts at 1 and counts only non-blank blocks, so blocks "a", " ", "b" become
		// Step 1 and Step 2.
		int stepCount = 1;

		final String indexTemplateParam = "&ts_index";
		// Read once and reused for every block.
		final String tablespaceLocation = this.getIndexSpace();

		for (String blocks : this.getContext().getScriptBlocks(this.getPostDataModelChangesDataMigrationSqlPath()))
		{
			if (!StringUtils.isBlank(blocks))
			{

				DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();

				step.setDescription(String.format("Step %s - Migrating data after data model changes", stepCount));
				step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);

				// The placeholder is replaced only for an upgrade with a non-blank index space;
				// otherwise "&ts_index" stays in the statement as written.
				if (this.isUpgrade && StringUtils.isNotBlank(tablespaceLocation) && blocks.contains(indexTemplateParam))
				{
					// replace is literal and substitutes every occurrence in the block.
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
