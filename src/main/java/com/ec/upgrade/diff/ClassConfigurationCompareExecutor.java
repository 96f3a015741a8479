/*
 * Loads class configuration from a source and a target database in parallel on a shared fork/join
 * pool, then removes matching groups and computes a quick list of differences. execute submits one
 * top-level task, which first builds a schema from the source database's related tables and then
 * forks two loader tasks, one per database, that both use that source schema. Tasks never throw
 * load errors; they record them in a ClassConfigResult, and execute rethrows the first one it
 * finds. The preprocessor removes identical groups from the maps read back from the result before
 * the quick diff sees them, so the order of the last three steps matters.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.ecconfig.ClassConfigurationDataProviderFactory;
import com.ec.upgrade.ecconfig.ClassConfigurationTableListProvider;
import com.ec.upgrade.ecconfig.ConfigurationDataProviderFactory;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.infrastructure.CommonForkAndJoinPool;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.DatabaseSchemaProvider;
import com.ec.upgrade.schema.model.Schema;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RecursiveTask;

import org.apache.commons.lang3.tuple.Pair;

public class ClassConfigurationCompareExecutor extends AbstractCompareExecutor<ClassCompareResult> {
    public ClassConfigurationCompareExecutor(Database source, Database target) {
        super(source, target);
    }

    @Override
    public ClassCompareResult execute() throws CompareException {
        ClassCompareResult result = new ClassCompareResult();

        try {
            ClassConfigCompareTask task = new ClassConfigCompareTask();
            // invoke blocks until the whole task tree finishes; the left element carries the
            // source outcome and the right element the target outcome.
            Pair<ClassConfigResult, ClassConfigResult> r = CommonForkAndJoinPool.INSTANCE.invoke(task);

            // compute records every failure on the left element, including a target load failure,
            // so this check is the one that catches them.
            if (r.getLeft().hasFailed()) {
                throw r.getLeft().getException();
            } else  if (r.getRight().hasFailed()) {
                throw r.getRight().getException();
            }

            result.setSourceConfiguration(r.getLeft().getConfigData());
            result.setTargetConfiguration(r.getRight().getConfigData());

            ClassConfigurationDiffPreProcessor preProcessor = new ClassConfigurationDiffPreProcessor();
            // Must run before the quick diff, which is handed the same reduced maps; without it
            // every unchanged group would still be compared.
            preProcessor.process(result.getSourceConfiguration(), result.getTargetConfiguration());

            result.setDifferences(new ClassConfigurationQuickDiffProvider().execute(result.getSourceConfiguration(), result.getTargetConfiguration()));
        } catch (Exception e) {
            // Every failure is wrapped here, including exceptions rethrown from the task results
            // and runtime exceptions that escape the fork/join tasks.
            throw new CompareException("Error occurred while comparing class definitions from source and target ", e);
        }

        return result;
    }

    /**
     * Inner (non-static) class so that compute can reach the enclosing executor's getSource and
     * getTarget.
     */
    class ClassConfigCompareTask extends RecursiveTask<Pair<ClassConfigResult, ClassConfigResult>> {
        private static final long serialVersionUID = -4501990652233515105L;

        @Override
        protected Pair<ClassConfigResult, ClassConfigResult> compute() {
            Pair<ClassConfigResult, ClassConfigResult> result = Pair.of(new ClassConfigResult(), new ClassConfigResult());
            Schema sourceSchema = null;

            try {
                ClassConfigurationTableListProvider tlProvider = new ClassConfigurationTableListProvider(getSource());
                // The schema is built only from the source database, and both loader tasks below
                // reuse it, so the target is read with the source's table layout.
                sourceSchema = new DatabaseSchemaProvider(getSource())
                        .build(tlProvider.getRelatedTables());
            } catch (SQLException e) {
                result.getLeft().setException(e);
                // Returns early with both config maps still empty; the loaders are never started.
                return result;
            }

            RecursiveTask<ClassConfigResult> sourceTask = new ClassConfigurationLoaderTask(sourceSchema, getSource());
            RecursiveTask<ClassConfigResult> targetTask = new ClassConfigurationLoaderTask(sourceSchema, getTarget());

            // Forks both loaders and waits for them, so the joins below return finished results
            // without blocking again.
            invokeAll(sourceTask, targetTask);

            ClassConfigResult sResult = sourceTask.join();
            ClassConfigResult tResult = targetTask.join();

            if (sResult.hasFailed() || tResult.hasFailed()) {
                // When both loads fail, only the source exception is kept.
                result.getLeft().setException(sResult.hasFailed() ? sResult.getException() : tResult.getException());
                return result;
            }

            result.getLeft().setConfigData(sResult.getConfigData());
            result.getRight().setConfigData(tResult.getConfigData());

            return result;
        }
    }

    /**
     * Reads one database's class configuration through the factory and captures SQLException and
     * IllegalArgumentException in the result; any other runtime exception propagates out of the
     * task.
     */
    class ClassConfigurationLoaderTask extends RecursiveTask<ClassConfigResult> {
        private static final long serialVersionUID = 704879582138878179L;

        private Schema schema;
        private Database db;

        public ClassConfigurationLoaderTask(Schema schema, Database db) {
            this.schema = schema;
            this.db = db;
        }

        @Override
        protected ClassConfigResult compute() {
            ClassConfigResult result = new ClassConfigResult();

            try {
                ConfigurationDataProviderFactory factory = new ClassConfigurationDataProviderFactory(db, schema);
                result.setConfigData(factory.create().fetchConfigurationData());
            } catch (SQLException | IllegalArgumentException e) {
                result.setException(e);
            }

            return result;
        }
    }

    /**
     * Carries either loaded data or an exception. configData starts as an empty map, so a failed
     * or untouched result still returns a non-null map.
     */
    class ClassConfigResult {
        private Map<String, ConfigurationItemGroup> configData = new HashMap<>();
        private Exception exception;

        public Map<String, ConfigurationItemGroup> getConfigData() {
            return configData;
        }

        public void setConfigData(Map<String, ConfigurationItemGroup> configData) {
            this.configData = configData;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public boolean hasFailed() {
            if (this.exception != null) {
                return true;
            }

            return false;
        }
    }
}
