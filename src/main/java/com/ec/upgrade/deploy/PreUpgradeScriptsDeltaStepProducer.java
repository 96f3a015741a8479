package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeltaExecutionIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Step Producer which delivers step for executing pre upgrade scripts before database changes
 * during an upgrade
 * 
 * 
 */
public class PreUpgradeScriptsDeltaStepProducer extends DataModelStepProducer
{
	/**
	 * Creates an instance of {@link PreUpgradeScriptsDeltaStepProducer}
	 */
	public PreUpgradeScriptsDeltaStepProducer(final DataModelStepProducerContext context)
	{
		super(context);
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

		// Only non-blank blocks are numbered, so steps stay consecutive from 1.
		int stepCount = 1;

		for (String blocks : this.getContext().getScriptBlocks(this.getPreUpgradeScriptsPath()))
		{
			if (!StringUtils.isBlank(blocks))
			{
				// There is no upgrade flag here; the placeholder is replaced whenever present and
				// the context has an index space.
				if (blocks.contains("&ts_index") && StringUtils.isNotBlank(this.getContext().getIndexSpace()))
				{
					// Every literal occurrence is replaced.
					blocks = blocks.replace("&ts_index", this.getContext().getIndexSpace());
				}

				DataModelDeltaExecutionStepContext step = new DataModelDeltaExecutionStepContext();

				step.setDescription(String.format("Step %s - Executing pre upgrade scripts from Utilites Folder",
				                                  stepCount));
				step.setExecutionIndicator(DeltaExecutionIndicator.EXECUTE);
				step.setStatement(blocks);

				sequence.add(step);

				stepCount++;
			}
		}

		return sequence;
	}
}
