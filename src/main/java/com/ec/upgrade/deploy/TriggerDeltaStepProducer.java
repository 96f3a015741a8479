/*
 * Turns a map of changed triggers into execution steps. Added or modified triggers get their
 * source-side definition script, and deleted ones get a drop statement built from the DROPTRIGGER
 * query template.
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
 * Represents sequential steps producer for the trigger in schemas.
 *
 */
public class TriggerDeltaStepProducer implements DbObjectsDeltaStepProducer {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps(final DbObjectStepProducerContext context) {
        // A null context or an empty delta yields an empty list instead of null.
        if (context == null) {
            return new ArrayList<>();
        }
        final Map<String, DbObjectDTO> delta = context.getDelta();
        if (delta == null || delta.isEmpty()) {
            return new ArrayList<>();
        }
        final SqlScriptDeltaContentProvider provider = context.getDeltaContentProvider();
        final List<DataModelDeltaExecutionStepContext> addedOrModified = new ArrayList<>();
        final List<DataModelDeltaExecutionStepContext> deleted = new ArrayList<>();
        for (final Map.Entry<String, DbObjectDTO> triggerEntry : delta.entrySet()) {
            // Any status other than ADDED, MODIFIED or DELETED produces no step.
            final DataModelStatus deltaStatus = triggerEntry.getValue().getStatus();
            final String triggerName = triggerEntry.getKey();
            if (deltaStatus == DataModelStatus.ADDED || deltaStatus == DataModelStatus.MODIFIED) {
                // The script is the source trigger file named "<name>.sql" under
                // SourceTriggerDefinitions; blank content gives an empty script.
                addedOrModified.add(DataModelUtilityMethods.getStepWithScript(
                        String.format("Creating or replacing trigger %s definition", triggerName),
                        provider.getTrigger(triggerName, ContentLocation.SOURCE).toString()));
            } else if (deltaStatus == DataModelStatus.DELETED) {
                // The trigger name is passed twice to fill the template's format arguments.
                final String dropTrigger = String.format(QueryPropertiesUtility.getQuery("DROPTRIGGER"), triggerName, triggerName);
                deleted.add(DataModelUtilityMethods.getStepWithScript(String.format("Dropping trigger %s", triggerName), dropTrigger));
            }
        }
        // Drop steps run after create or replace steps
        addedOrModified.addAll(deleted);
        // Within each group, steps follow the delta map's iteration order.
        return addedOrModified;
    }
}
