/*
 * Turns a map of view deltas into ordered execution steps. Each added or modified view gets a
 * create-or-replace step scripted from the provider's source content. Each deleted view gets a
 * drop step, or a skipped step when the view is absent from the target state. All deletion steps
 * are placed after all create steps.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.DbObjectDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Produces execution steps for view deltas
 * 
 * 
 */
public class ViewDeltaStepProducer implements DbObjectsDeltaStepProducer {
	
	@Override
	public List<DataModelDeltaExecutionStepContext> getSteps(DbObjectStepProducerContext context) {
		
		// A null context or an empty delta yields an empty, mutable list rather than null.
		if (context == null) {
			return new ArrayList<>();
		}

		final Map<String, DbObjectDTO> delta = context.getDelta();
		if (delta == null || delta.isEmpty()) {
			return new ArrayList<>();
		}
		List<String> targetState = context.getTargetState();
		// A missing target state is treated as empty, so every deleted view is then reported as
		// skipped.
		if (targetState == null) {
			targetState = new ArrayList<>();
		}
		
		final SqlScriptDeltaContentProvider provider = context.getDeltaContentProvider();
		final List<DataModelDeltaExecutionStepContext> addedOrModified = new ArrayList<>();
		final List<DataModelDeltaExecutionStepContext> deleted = new ArrayList<>();
		for (final Map.Entry<String, DbObjectDTO> viewEntry : delta.entrySet()) {
						
			final DataModelStatus deltaStatus = viewEntry.getValue().getStatus();
			// Entries with any other status, or a null status, produce no step at all.
			if (deltaStatus == DataModelStatus.ADDED || deltaStatus ==  DataModelStatus.MODIFIED) {
				
				final DataModelDeltaExecutionStepContext aStep = DataModelUtilityMethods
						.getStepWithScript(String.format("Creating or replacing view %s definition", viewEntry.getKey()),
								provider.getView(viewEntry.getKey(), ContentLocation.SOURCE).toString());
				addedOrModified.add(aStep);
				continue;
			}
			
			if (deltaStatus == DataModelStatus.DELETED) {
				
				// The lookup uses List.contains, so the view name must match the target-state
				// entry exactly, including case.
				if (!targetState.contains(viewEntry.getKey())) {
					
					deleted.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped dropping view %s as view does not exist on target system", viewEntry.getKey())));
					continue;
				}
				
				// The DROPVIEW query template receives the view name twice as format arguments.
				final DataModelDeltaExecutionStepContext step =  DataModelUtilityMethods
						.getStepWithScript(String.format("Dropping view %s",  viewEntry.getKey()),
								String.format(QueryPropertiesUtility.getQuery("DROPVIEW"), viewEntry.getKey(),
										viewEntry.getKey()));
				
				deleted.add(step);
				
			}
		}
		
		// deleted content should be in the end
		addedOrModified.addAll(deleted);
		
		return addedOrModified;
	}

}
