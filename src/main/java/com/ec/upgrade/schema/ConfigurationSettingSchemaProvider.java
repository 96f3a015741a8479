/*
 * Builds a Schema for a list of table names from configuration bundles plus live database column
 * metadata. build creates an inner ConfigurationMetaDataProcessor and passes it, with the table
 * list, to Database.fillMetaData. The processor finds each table's ConfigurationSetting in the
 * bundles and queries its columns. It then adds a primary key from the setting's key columns and,
 * for related settings, one foreign key to the parent. The bundles map and the logger belong to
 * the outer instance and are read by the inner processor, so a processor must be created from a
 * provider.
 */
package com.ec.upgrade.schema;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.ecconfig.PropertyUtil;
import com.ec.upgrade.ecconfig.model.ConfigurationSetting;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingRelated;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.MetaDataProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.schema.model.Column;
import com.ec.upgrade.schema.model.ForeignKeyAction;
import com.ec.upgrade.schema.model.Nullable;
import com.ec.upgrade.schema.model.PrimaryKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;
import com.ec.upgrade.schema.model.TableType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationSettingSchemaProvider implements BaseSchemaProvider {

    private Database database;

    /**
     * Bundles are scanned in the map's sorted key order, so when two bundles know the same table,
     * the one with the lowest key supplies its setting.
     */
    private SortedMap<String, ConfigurationSettingBundle> bndls;

    /**
     * Non-static so it can read bndls and LOGGER of the enclosing provider; it keeps no state of
     * its own between calls.
     */
    public class ConfigurationMetaDataProcessor implements MetaDataProcessor<Schema> {

        private static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
        private static final String DATA_TYPE = "DATA_TYPE";
        private static final String NULLABLE = "NULLABLE";
        private static final String DATA_DEFAULT = "DATA_DEFAULT";
        private static final String COLUMN_NAME = "COLUMN_NAME";

        /**
         * A table name starting with one of these three-character prefixes is treated as a view,
         * and its columns are first read through FETCH_VIEW_COLUMNS.
         */
        private static final String OV = "OV_";
        private static final String TV = "TV_";
        private static final String DV = "DV_";
        private static final String RV = "RV_";

        public ConfigurationMetaDataProcessor() {
        }

        @Override
        public Schema process(Connection connection, DatabaseMetaData metadata) throws SQLException {
            return null;
        }

        @Override
        public Schema process(Connection connection, DatabaseMetaData metadata, List<String> tables) throws SQLException {
            // Every call starts a new schema named CONFIGSCHEMA with version VERSION, and tables
            // are added in the order of the given list.
            Schema schema = Schema.buildSchema("CONFIGSCHEMA", "VERSION");

            ConfigurationSetting probed = null;
            for (String tableName : tables) {
                // Only the first bundle whose findByKey returns a setting is used, because the
                // break stops the scan. A table found in no bundle is left out of the schema
                // without any error.
                for (Map.Entry<String, ConfigurationSettingBundle> bndlEntry : bndls.entrySet()) {
                    probed = bndlEntry.getValue().findByKey(tableName);
                    if (probed != null) {
                        fillTable(schema, connection, metadata, tableName, probed);
                        break;
                    }
                }
            }

            return schema;
        }

        private void fillTable(Schema schema, Connection connection, DatabaseMetaData metadata, String tableName, ConfigurationSetting probed) throws SQLException {

            // The table gets an empty schema name and is then fetched back by name, so the later
            // steps work on the instance held by the schema.
            schema.addTable(Table.buildTable("", tableName, TableType.TABLE));
            Table current = schema.findTableBy(tableName);

            // Columns are filled before the key constraints, and a foreign key is added only when
            // the setting is a ConfigurationSettingRelated.
            fillColumns(schema, connection, current);
            fillPrimaryConstraints(schema, current, probed);

            if (probed instanceof ConfigurationSettingRelated) {
                fillForeignConstraints(schema, current, probed);
            }
        }

        private void fillColumns(Schema schema, Connection connection, Table current) throws SQLException {
            boolean fillBaseTableColumns = false;

            if (StringUtils.startsWithAny(current.getName(), OV, TV, DV, RV)) {
                // All four prefixes are three characters long, so for example OV_ABC is looked up
                // as ABC.
                String className = current.getName().substring(3);

                fillViewColumns(schema, connection, current, className);

                // When the view query yields no columns, the table falls back to the base column
                // queries, just as an unprefixed name always does.
                if(!current.hasColumns()) {
                    fillBaseTableColumns = true;
                }
            } else {
                fillBaseTableColumns = true;
            }

            if(fillBaseTableColumns) {
                // Both queries run against the same table and append to its columns, first the
                // query without defaults and then the one with defaults.
                fillTableColumns(schema, connection, current, QueryPropertiesUtility.getQuery("TABLE_COLUMNS_WITHOUTDEFAULT_QUERY"));
                fillTableColumns(schema, connection, current, QueryPropertiesUtility.getQuery("TABLE_COLUMNS_WITHDEFAULT_QUERY"));
            }
        }

        private void fillViewColumns(Schema schema, Connection connection, Table current, String className) throws SQLException {
            // The format string receives the stripped name twice.
            String query = String.format(QueryPropertiesUtility.getQuery("FETCH_VIEW_COLUMNS"), className, className);
            LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, FETCH_VIEW_COLUMNS QUERY: \n %s ", connection.getMetaData().getUserName(), query));
            PreparedStatement pStatement = null;
            ResultSet rsColumns = null;
            // Blacklisted names are matched exactly, case included. A null blacklist becomes an
            // empty list, so no column is skipped.
            List<String> toExcludeColumns = PropertyUtil.getBlacklistColumn(current.getName());
            if (toExcludeColumns == null) {
                toExcludeColumns = new ArrayList<>();
            }
            try {
                pStatement = connection.prepareStatement(query);
                rsColumns = pStatement.executeQuery();

                while (rsColumns.next()) {
                    String columnName = rsColumns.getString(ATTRIBUTE_NAME);

                    if (toExcludeColumns.contains(columnName)) {
                        continue;
                    }

                    // View columns get only a name and a data type; default and nullability stay
                    // as addColumn leaves them.
                    current.addColumn(columnName, rsColumns.getString(DATA_TYPE));
                }
            } finally {
                // The result set is closed before its statement, and both are closed even if the
                // query or a row read throws.
                if (rsColumns != null) {
                    rsColumns.close();
                }

                if (pStatement != null) {
                    pStatement.close();
                }
            }
        }

        private void fillTableColumns(Schema schema, Connection connection, Table current, String query) throws SQLException {
            // table name is placed inside an SQL string literal, so quotes are doubled
            String finalQuery = String.format(query, String.format(" C.TABLE_NAME = '%s' ", StringUtils.replace(current.getName(), "'", "''")));
            LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, TABLE_COLUMNS_QUERY: \n %s ", connection.getMetaData().getUserName(), finalQuery));
            List<String> toExcludeColumns = PropertyUtil.getBlacklistColumn(current.getName());
            if (toExcludeColumns == null) {
                toExcludeColumns = new ArrayList<>();
            }
            PreparedStatement pStatement = null;
            ResultSet rsColumns = null;
            try {
                pStatement = connection.prepareStatement(finalQuery);
                rsColumns = pStatement.executeQuery();

                while (rsColumns.next()) {
                    String columnName = rsColumns.getString(COLUMN_NAME);

                    if (toExcludeColumns.contains(columnName)) {
                        continue;
                    }

                    Column column = current.addColumn(columnName, rsColumns.getString(DATA_TYPE));
                    column.setColumnDefault(rsColumns.getString(DATA_DEFAULT));
                    // Only a NULLABLE value of Y, in any case, gives Nullable.YES; N, other text
                    // or null all give Nullable.NO.
                    column.setNullable(StringUtils.equalsIgnoreCase(rsColumns.getString(NULLABLE), "Y") ? Nullable.YES : Nullable.NO);
                }

            } finally {
                if (rsColumns != null) {
                    rsColumns.close();
                }

                if (pStatement != null) {
                    pStatement.close();
                }
            }
        }

        private void fillPrimaryConstraints(Schema schema, Table current, ConfigurationSetting probed) {
            // If the table already has a primary key, the setting's key columns are merged into it
            // without duplicates and no new constraint is made. Otherwise one named PK_ plus the
            // table name is created, for example PK_ABC.
            PrimaryKeyConstraint cnst = current.getPrimaryKeyConstraint();
            if (cnst != null) {
                for (String column : probed.getKeysColumnsAsList()) {
                    if (!cnst.hasColumn(column)) {
                        cnst.addColumn(column);
                    }
                }

                return;
            }

            cnst = current.addPrimaryKeyConstraint(StringUtils.join(new String[]{"PK_", current.getName()}), probed.getKeysColumnsAsList());
        }

        private void fillForeignConstraints(Schema schema, Table current, ConfigurationSetting probed) {
            ConfigurationSettingRelated related = (ConfigurationSettingRelated) probed;

            String fkName = StringUtils.join(new String[]{"FK_", current.getName()});
            // The mapping is inverted, so an entry A to B becomes B to A in items. If two keys
            // share a value, only one of them survives in the HashMap.
            Map<String, String> items = new HashMap<>();
            for (Map.Entry<String, String> mappings : related.getMapping().entrySet()) {
                items.put(mappings.getValue(), mappings.getKey());
            }

            String pkTableName = related.getParent();
            // Each table gets at most one foreign key, named FK_ plus the table name and pointing
            // at the setting's parent, with both actions left UNKNOWN.
            current.addForeignKeyConstraint(fkName, pkTableName, items, ForeignKeyAction.UNKNOWN, ForeignKeyAction.UNKNOWN);
        }
    }

    /**
     * Instance field, not static; the inner processor uses it to TRACE-log each generated query
     * together with the connection user name.
     */
    private final ILogger LOGGER = LoggerFactory.getLogger(ConfigurationSettingSchemaProvider.class);

    public ConfigurationSettingSchemaProvider(Database database, SortedMap<String, ConfigurationSettingBundle> bndls) {
        // Both arguments are required, so a null one fails here at construction instead of later
        // inside build.
        if (database == null) {
            throw new IllegalArgumentException("Provide database instance");
        }

        if (bndls == null) {
            throw new IllegalArgumentException("Provide configuration bundle");
        }

        this.database = database;
        this.bndls = bndls;
    }

    @Override
    public Schema build(List<String> tables) throws SQLException {
        // A fresh processor is made for each call, and the schema returned is whatever
        // Database.fillMetaData produces from it and the table list.
        ConfigurationMetaDataProcessor processor = new ConfigurationMetaDataProcessor();
        return database.fillMetaData(processor, tables);
    }
}
