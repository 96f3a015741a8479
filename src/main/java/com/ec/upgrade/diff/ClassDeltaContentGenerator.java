/*
 * Writes the class delta for one generation context to disk. It runs the extensive diff on the
 * context's source and target maps, serializes the result into one delta YAML file under the root
 * path, and then writes each source and target group to its own YAML file in separate subfolders.
 * Progress messages go to the monitor at each step. It returns YES only after writing; a null
 * context or an empty delta gives NO, and I/O or path errors are rethrown as
 * DeltaContentGenerationException.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.ecconfig.ConfigurationDataExtendedSerializationProvider;
import com.ec.upgrade.ecconfig.ConfigurationDataSerializationProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.infrastructure.Database;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Map.Entry;

public class ClassDeltaContentGenerator
        extends
            AbstractDeltaContentGenerator<ClassDeltaGenerationContext, DeltaGenerationProgressMonitor> {

    /**
     * One serializer instance is reused for every group file written by the private writeToDisk.
     */
    private ConfigurationDataSerializationProvider cSerializer = new ConfigurationDataSerializationProvider();

    public ClassDeltaContentGenerator(String deltaRootPath, Database source, Database target) {
        super(deltaRootPath, source, target);
    }

    @Override
    public DeltaContentStatus generate(ClassDeltaGenerationContext deltaGenerationContext,
            DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
        if (deltaGenerationContext == null) {
            // Returns before touching the monitor, so nothing is reported for a null context.
            return DeltaContentStatus.NO;
        }

        monitor.setTaskName("Producing class delta file content");

        try {
            ClassConfigurationExtensiveDiffProvider eProvider = new ClassConfigurationExtensiveDiffProvider();
            Map<String, ConfigurationItemGroupExtended> delta = eProvider.execute(deltaGenerationContext.getSource(),
                    deltaGenerationContext.getTarget());

            // No files at all are written when the diff finds no changes, not even the per-group
            // definitions.
            if (delta == null || delta.isEmpty()) {
                monitor.setTaskName("Skipped class delta file generation. No changes detected.");

                return DeltaContentStatus.NO;
            }

            ConfigurationDataExtendedSerializationProvider dSerializer = new ConfigurationDataExtendedSerializationProvider();
            writeToDisk(getDeltaRootPath(), "ClassDefinitionDelta.yml", dSerializer.serialize(delta));

            monitor.setTaskName("Producing source class delta contents");
            // Every group held by the context's source map is written, not only the groups listed
            // in the delta.
            writeToDisk(deltaGenerationContext.getSource(),
                    Paths.get(getDeltaRootPath(), "SourceClassDefinitions").toString(), monitor);

            monitor.setTaskName("Producing target class delta contents");
            writeToDisk(deltaGenerationContext.getTarget(),
                    Paths.get(getDeltaRootPath(), "TargetClassDefinitions").toString(), monitor);

            monitor.setTaskName("Finished producing class delta file and its supporting contents");
        } catch (IOException | InvalidPathException e) {
            throw new DeltaContentGenerationException(e.getMessage(), e);
        }

        return DeltaContentStatus.YES;
    }

    /**
     * Writes one file per group, named from the map key plus .yml. A key that forms an invalid
     * path raises InvalidPathException, which generate converts.
     */
    private void writeToDisk(Map<String, ConfigurationItemGroup> items, String absolutePath,
            DeltaGenerationProgressMonitor monitor) throws IOException {
        if (items == null || items.isEmpty()) {
            return;
        }

        for (Entry<String, ConfigurationItemGroup> item : items.entrySet()) {
            String fileName = String.format("%s.yml", item.getKey());

            monitor.setTaskName(String.format("Writing class content at %s", Paths.get(absolutePath, fileName).toString()));
            // Delegates to the inherited writeToDisk that takes a directory, a file name and
            // serialized content.
            writeToDisk(absolutePath, fileName, cSerializer.serialize(item.getValue()));
        }
    }
}
