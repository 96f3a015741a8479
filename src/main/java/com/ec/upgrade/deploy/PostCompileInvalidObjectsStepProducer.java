package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Step Producer which recompiles invalid objects in the database. The class is repsonsible for the
 * steps required by database upgrades or build which compiles invalid objects
 * 
 * 
 */
public class PostCompileInvalidObjectsStepProducer extends DataModelStepProducer
{
	/**
	 * Creates an instance of {@link PostCompileInvalidObjectsStepProducer}
	 * 
	 * @param context
	 *            the delta migration step context
	 */
	public PostCompileInvalidObjectsStepProducer(final DataModelStepProducerContext context)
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

		// The script is looked up relative to the delta path held by the context.
		SqlScriptDeltaContentProvider provider = new SqlScriptDeltaContentProvider(getContext().getDeltaPath());

		// The relative name is Utilities/post_invalid.sql under the delta root.
		StringBuilder sbStatment = provider
		                .getContent(Paths.get("Utilities", "post_invalid.sql").toString());

		// A missing or empty file still adds a skipped step, so the sequence always holds exactly
		// one step.
		if (sbStatment != null && sbStatment.length() > 0)
		{
			sequence.add(DataModelUtilityMethods.getStepWithScript("Compiling invalid objects", sbStatment.toString()));
		}
		else
		{
			sequence.add(DataModelUtilityMethods
			                .getSkippedStep("Skipped compiling invalid objects as post_invalid.sql file was not found in delta"));
		}

		return sequence;
	}


}
