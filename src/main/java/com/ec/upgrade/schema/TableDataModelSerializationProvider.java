/*
 * Converts one TableDTO to and from block-style YAML with a single SnakeYAML instance built in the
 * constructor. Loading uses TableDTO as the root type, plus a description giving the DTO class for
 * each map property's values. Dumping goes through SkipEmptyRepresenter with
 * UnsortedPropertyUtils. Blank input and a null table both map to null.
 */
package com.ec.upgrade.schema;

import com.ec.upgrade.infrastructure.SerializationProvider;
import com.ec.upgrade.schema.dto.CheckConstraintDTO;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.ForeignKeyConstraintDTO;
import com.ec.upgrade.schema.dto.NotNullConstraintDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.dto.UniqueKeyConstraintDTO;
import com.ec.upgrade.yml.commons.SkipEmptyRepresenter;
import com.ec.upgrade.yml.commons.UnsortedPropertyUtils;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Table data transfer object serialization provider
 */
public class TableDataModelSerializationProvider implements SerializationProvider<TableDTO> {
    private Yaml yml = null;

    /**
     * Constructs Table DTO serialization provider
     */
    public TableDataModelSerializationProvider() {
        Constructor constructor = new Constructor(TableDTO.class);

        // These entries make the loader build the named DTO class, keyed by String, for each value
        // under cnstUniqueKeys, cnstForeignKeys, cnstNotNulls, cnstChecks and columns.
        TypeDescription tableDesc = new TypeDescription(TableDTO.class);
        tableDesc.putMapPropertyType("cnstUniqueKeys", String.class, UniqueKeyConstraintDTO.class);
        tableDesc.putMapPropertyType("cnstForeignKeys", String.class, ForeignKeyConstraintDTO.class);
        tableDesc.putMapPropertyType("cnstNotNulls", String.class, NotNullConstraintDTO.class);
        tableDesc.putMapPropertyType("cnstChecks", String.class, CheckConstraintDTO.class);
        tableDesc.putMapPropertyType("columns", String.class, ColumnDTO.class);
        constructor.addTypeDescription(tableDesc);

        Representer representer = new SkipEmptyRepresenter();
        // Property handling comes from UnsortedPropertyUtils instead of SnakeYAML's default
        // property utilities.
        representer.setPropertyUtils(new UnsortedPropertyUtils());

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        yml = new Yaml(constructor, representer, options);
    }

    @Override
    public TableDTO deserialize(String input) {
        if(StringUtils.isBlank(input)){
            return null;
        }

        // The Constructor's root type makes an untagged document load as a TableDTO, which this
        // cast relies on.
        return (TableDTO) yml.load(input);
    }

    @Override
    public String serialize(TableDTO graph) {
        // A null table gives null rather than empty text, unlike the map-based delta provider.
        if (graph == null) {
            return null;
        }

        return yml.dump(graph);
    }
}
