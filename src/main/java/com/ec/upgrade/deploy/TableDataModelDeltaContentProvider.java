package com.ec.upgrade.deploy;

import com.ec.upgrade.schema.TableDataModelSerializationProvider;
import com.ec.upgrade.schema.dto.TableDTO;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents delta content provider for table data model.
 *
 */
public class TableDataModelDeltaContentProvider extends AbstractDeltaContentProvider {

    /**
     * Caches per table name, null included for missing or blank files, so each file is read at
     * most once until reset.
     */
    private Map<String, TableDTO> source = new HashMap<>();
    private Map<String, TableDTO> target = new HashMap<>();
    private TableDataModelSerializationProvider provider = new TableDataModelSerializationProvider();

    /**
     * Creates an instance of TableDataModelDeltaContentProvider.
     *
     * @param deltaRootPath the delta root path
     */
    public TableDataModelDeltaContentProvider(final String deltaRootPath) {
        super(deltaRootPath);
    }

    /**
     * Returns source table object.
     *
     * @param tableName the table name
     * @return source DTO instance or null
     */
    public TableDTO getDeltaSourceTable(final String tableName) {
        // containsKey rather than a null check, so cached null answers are not read again.
        if (source.containsKey(tableName)) {
            return source.get(tableName);
        }
        // Example: table ORDERS is read from <root>/SourceDataModel/ORDERS.yml.
        final Path filePath = Paths.get(getDeltaRootPath(), "SourceDataModel", String.format("%s.yml", tableName));
        final String content = UtilityMethods.readFileContent(filePath.toString());
        if (!StringUtils.isBlank(content)) {
            source.put(tableName, provider.deserialize(content));
        } else {
            source.put(tableName, null);
        }
        return source.get(tableName);
    }

    /**
     * Returns target table object.
     *
     * @param tableName the table name
     * @return target DTO instance or null
     */
    public TableDTO getDeltaTargetTable(final String tableName) {
        if (target.containsKey(tableName)) {
            return target.get(tableName);
        }
        final Path filePath = Paths.get(getDeltaRootPath(), "TargetDataModel", String.format("%s.yml", tableName));
        final String content = UtilityMethods.readFileContent(filePath.toString());
        if (!StringUtils.isBlank(content)) {
            target.put(tableName, provider.deserialize(content));
        } else {
            target.put(tableName, null);
        }
        return target.get(tableName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Clearing both caches makes the next lookups read the files again.
        if (source != null) {
            source.clear();
        }
        if (target != null) {
            target.clear();
        }
    }
}
