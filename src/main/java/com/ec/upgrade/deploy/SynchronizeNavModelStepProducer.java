package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents step producer for synchronize navigation model object.
 *
 */
public class SynchronizeNavModelStepProducer extends DataModelStepProducer {

    private Set<String> navModelObjectsList = new HashSet<>();
    /**
     * Creates an instance of SynchronizeNavModelStepProducer.
     *
     * @param context source code context
     * @param navModelObjectsList source code navigation model change list
     */
    public SynchronizeNavModelStepProducer(final DataModelStepProducerContext context, final Set<String> navModelObjectsList) {
        super(context);
        // Stored as given and must not be null, since getSteps calls isEmpty on it.
        this.navModelObjectsList = navModelObjectsList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {

        final List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();
        if(navModelObjectsList.isEmpty()){
    		return sequence;
        }
    	for(String model:navModelObjectsList){
    		// One step per model, in the set's iteration order. Each name is placed verbatim
    		// inside single quotes in the PL/SQL block.
    		sequence.add(DataModelUtilityMethods.getStepWithScript(new StringBuilder("Synchronizing navigation model for ").append(model).toString(),
    				String.format("BEGIN ECDP_NAV_MODEL_OBJ_RELATION.SYNCRONIZE_MODEL('%s'); END;" ,model)));
    	}
		return sequence;
	}
}
