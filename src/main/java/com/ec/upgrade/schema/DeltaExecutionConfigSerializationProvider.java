/*
 * Converts a DeltaExecutionConfiguration to and from block-style YAML using one SnakeYAML instance
 * built in the constructor. Blank input and a null object both map to null.
 */
package com.ec.upgrade.schema;

import com.ec.upgrade.deploy.model.DeltaExecutionConfiguration;
import com.ec.upgrade.infrastructure.SerializationProvider;

import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * DeltaExecution configuration serialization provider
 */
public class DeltaExecutionConfigSerializationProvider implements SerializationProvider<DeltaExecutionConfiguration> {
    private Yaml yml = null;

    /**
     * Constructs DeltaExecutionConfiguration serialization provider
     */
    public DeltaExecutionConfigSerializationProvider() {
        // Passing the class to the Constructor makes it the root type, so a document without a tag
        // at the top still loads as a DeltaExecutionConfiguration.
        Constructor constructor = new Constructor(DeltaExecutionConfiguration.class);

        TypeDescription tableDesc = new TypeDescription(DeltaExecutionConfiguration.class);
        constructor.addTypeDescription(tableDesc);

        Representer representer = new Representer();
        // Dates are written in the JVM's default time zone.
        representer.setTimeZone(TimeZone.getDefault());

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        yml = new Yaml(constructor, representer, options);
    }

    @Override
    public DeltaExecutionConfiguration deserialize(String input) {
        // Null, empty or whitespace-only input returns null without calling the parser.
        if (StringUtils.isBlank(input)) {
            return null;
        }

        return (DeltaExecutionConfiguration) yml.load(input);
    }

    @Override
    public String serialize(DeltaExecutionConfiguration graph) {
        if (graph == null) {
            return null;
        }

        // dump, unlike the dumpAsMap used by the map providers, keeps the root object's class tag
        // in the output.
        return yml.dump(graph);
    }
}
