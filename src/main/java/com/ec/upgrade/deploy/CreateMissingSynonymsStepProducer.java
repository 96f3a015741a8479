/*
 * Produces a single step that runs the private-synonym sync script from the delta's Utilities
 * folder, with "&operation" replaced by the context's operation. When the script is missing or
 * empty, the step is a skipped step carrying the reason. Either way the returned list has exactly
 * one entry.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CreateMissingSynonymsStepProducer extends DataModelStepProducer {

    public CreateMissingSynonymsStepProducer(DataModelStepProducerContext context) {
        super(context);
    }

    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {
        List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();
        
        SqlScriptDeltaContentProvider provider =
                new SqlScriptDeltaContentProvider(getContext().getDeltaPath());
        
        //Creating Missing Synonyms.
        StringBuilder sbStatment =
                provider.getContent(Paths.get("Utilities", "sync_private_synonyms.sql").toString());
        // Content of zero length counts as missing, so an empty file yields the skipped step
        // rather than an empty script.
        if (sbStatment != null && sbStatment.length() > 0) {
            sequence.add(DataModelUtilityMethods.getStepWithScript("Creating missing synonyms",
                    sbStatment.toString()
                            .replace("&operation", getOperation())));
        } else {
            sequence.add(DataModelUtilityMethods.getSkippedStep("Skipped creating missing synonyms as "
                    + "sync_private_synonyms.sql file was not found in delta"));
        }

        return sequence;
    }

}
