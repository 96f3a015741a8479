package com.ec.upgrade.diff.sql;

import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.diff.ClassDeltaGenerationContext;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.diff.DeltaContentStatus;
import com.ec.upgrade.diff.DeltaGenerationProgressMonitor;
import com.ec.upgrade.infrastructure.Database;

/**
 * Delta SQL generator tied to class configuration output. Neither overload shown here writes any
 * file or reads its arguments.
 */
public class PostClassConfigurationSQLGenerator
        extends AbstractDeltaContentSQLGenerator<ClassDeltaGenerationContext, DeltaGenerationProgressMonitor> {

    public PostClassConfigurationSQLGenerator(String deltaRootPath, Database source, Database target) {
        super(deltaRootPath, source, target);
    }

    /**
     * Always reports YES whatever the context or monitor, including null, so callers that proceed
     * on YES will continue.
     */
    public DeltaContentStatus generate(DataModelStepProducerContext dataModelStepsContext,
            DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {

        return DeltaContentStatus.YES;
    }

    @Override
    public DeltaContentStatus generate(ClassDeltaGenerationContext deltaGenerationContext,
            DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {

        return null;
    }

}
