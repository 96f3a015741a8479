/*
 * Produces the execution steps for declared database types found in the delta. Added and modified
 * types get a create-or-replace step for their head script, plus a body step when the delta has
 * body content. A deleted type gets a DROP TYPE step if the target list names it, and a skipped
 * step otherwise. The steps are grouped as heads, then bodies, then drops, so every type head
 * exists before any body is created.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.DbObjectDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeclaredTypeDeltaStepProducer implements DbObjectsDeltaStepProducer {

    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps(DbObjectStepProducerContext context) {
        // A null context, or a null or empty delta, yields an empty list.
        if(context == null) return new ArrayList<DataModelDeltaExecutionStepContext>();
        Map<String, DbObjectDTO> delta = context.getDelta();
        if(delta == null || delta.isEmpty())
            return new ArrayList<DataModelDeltaExecutionStepContext>();
        
        List<String> targetState = context.getTargetState();
        // A null target list is treated as empty, so every drop becomes a skipped step.
        if(targetState == null) targetState = new ArrayList<String>();
        
        SqlScriptDeltaContentProvider provider = context.getDeltaContentProvider();
        List<DataModelDeltaExecutionStepContext> addedOrModifiedHead = new ArrayList<>();
        List<DataModelDeltaExecutionStepContext> addedOrModifiedBody = new ArrayList<>();
        List<DataModelDeltaExecutionStepContext> deleted = new ArrayList<>();
        for(Map.Entry<String, DbObjectDTO> typeEntry : delta.entrySet()) {
            DataModelStatus deltaStatus = typeEntry.getValue().getStatus();
            if(deltaStatus == DataModelStatus.ADDED || deltaStatus == DataModelStatus.MODIFIED) {
                addedOrModifiedHead.add(DataModelUtilityMethods.getStepWithScript(
                        String.format("Creating or replacing type %s head definition", typeEntry.getKey()),
                        provider.getType(typeEntry.getKey(), ContentLocation.SOURCE, ContentRetrieveFlag.HEAD).toString()));
                StringBuilder sb = provider.getType(typeEntry.getKey(), ContentLocation.SOURCE, ContentRetrieveFlag.BODY);
                // A type with no body content gets only its head step.
                if(sb != null && sb.length() > 0) {
                    addedOrModifiedBody.add(DataModelUtilityMethods.getStepWithScript(
                            String.format("Creating or replacing type %s body definition", typeEntry.getKey()),
                            sb.toString()));
                }
            }
            else if(deltaStatus == DataModelStatus.DELETED) {
                if(!targetState.contains(typeEntry.getKey())) {
                    deleted.add(DataModelUtilityMethods.getSkippedStep(String.format("Skipped dropping type %s as type does not exist on target system", typeEntry.getKey())));
                }
                else {
                    deleted.add(DataModelUtilityMethods.getStepWithScript(
                            String.format("Dropping type %s", typeEntry.getKey()),
                            String.format("DROP TYPE %s ", typeEntry.getKey())));
                }
                
            }
        }
        // The groups are concatenated, and each keeps the delta map's iteration order. For
        // example, A added with a body and B deleted but not on the target give: head A, body A,
        // skipped B.
        addedOrModifiedHead.addAll(addedOrModifiedBody);
        addedOrModifiedHead.addAll(deleted);
        return addedOrModifiedHead;
    }

}
