/*
 * Converts between YAML text and a map of DbObjectDTO values keyed by strings. One SnakeYAML
 * instance is configured in the constructor and reused for both directions.
 */
package com.ec.upgrade.schema;

import com.ec.upgrade.infrastructure.SerializationProvider;
import com.ec.upgrade.schema.dto.DbObjectDTO;

import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * DbObject data transfer object serialization provider
 */
public class DbObjectsDataModelSerializationProvider implements SerializationProvider<Map<String, DbObjectDTO>> {
    private Yaml yml = null;

    /**
     * Constructs DbObject DTO serialization provider
     */
    public DbObjectsDataModelSerializationProvider() {
        Constructor constructor = new Constructor(DbObjectDTO.class);

        TypeDescription tableDesc = new TypeDescription(DbObjectDTO.class);
        constructor.addTypeDescription(tableDesc);

        Representer representer = new Representer();
        // Dates are written in the JVM's default time zone instead of SnakeYAML's UTC default.
        representer.setTimeZone(TimeZone.getDefault());

        DumperOptions options = new DumperOptions();
        // Block style writes nested values on indented lines rather than inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        yml = new Yaml(constructor, representer, options);
    }

    @Override
    public Map<String, DbObjectDTO> deserialize(String input) {
        // Null, empty or whitespace-only input yields null rather than an empty map.
        if(StringUtils.isBlank(input)){
            return null;
        }

        // The result is loaded as a TreeMap, so its entries iterate in sorted key order.
        return yml.loadAs(input, new TreeMap<String, DbObjectDTO>().getClass());
    }

    @Override
    public String serialize(Map<String, DbObjectDTO> graph) {
        // A null graph gives null; otherwise dumpAsMap writes the map with no class tag at its
        // root.
        if (graph == null) {
            return null;
        }

        return yml.dumpAsMap(graph);
    }
}
