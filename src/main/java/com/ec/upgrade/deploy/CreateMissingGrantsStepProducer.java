/*
 * Builds a one-step list for the missing-grants utility script. The script is read from the
 * delta's Utilities folder, and its "&operation" placeholder is replaced by the context's
 * operation. When the file is absent or empty, a skipped step is returned instead, so the list
 * always holds exactly one step.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CreateMissingGrantsStepProducer extends DataModelStepProducer {

    public CreateMissingGrantsStepProducer(DataModelStepProducerContext context) {
        super(context);
    }

    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {
        List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();
        
        SqlScriptDeltaContentProvider provider =
                new SqlScriptDeltaContentProvider(getContext().getDeltaPath());
        
        //Creating Missing grants.
        StringBuilder sbStatment = null;
        
        // The relative path Utilities/create_missing_grants_11_2_SP03.sql is resolved by the
        // provider against the delta path it was built with.
        sbStatment = provider.getContent(
                Paths.get("Utilities", "create_missing_grants_11_2_SP03.sql").toString());
        // A null result and an empty result are handled the same way.
        if (sbStatment != null && sbStatment.length() > 0) {
            sequence.add(DataModelUtilityMethods.getStepWithScript("Creating missing grants 11.2.SP03",
                    sbStatment.toString()
                            .replace("&operation", getOperation())));
        } else {
            sequence.add(DataModelUtilityMethods.getSkippedStep("Skipped creating missing grants 11.2.SP03 as "
                    + "create_missing_grants_11_2_SP03.sql file was not found in delta"));
        }

        return sequence;
    }

}
