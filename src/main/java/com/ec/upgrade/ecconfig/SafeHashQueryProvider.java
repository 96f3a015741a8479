package com.ec.upgrade.ecconfig;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.ecconfig.model.ConfigurationSetting;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the HASH_QUERY and SPECIAL_COLS_QUERY statements for one table. Column names are compared
 * case-sensitively against COLUMN_NAME values.
 */
public class SafeHashQueryProvider {

    private final ILogger LOGGER = LoggerFactory.getLogger(SafeHashQueryProvider.class);
    private Database database = null;


    public SafeHashQueryProvider(Database database) {
        if (database == null) {
            throw new IllegalArgumentException("Provide database instance");
        }
        this.database = database;
    }


    /**
     * Prepares query for hashing purpose.
     * Fetches the group by key column and the hash expression
     * of the remaining columns.
     * 
     * @param : table
     *            : table name
     * @param : groupByKeyColumnName
     * @param : configurationSetting
     * @param : allDBColumns
     *            : all hashable columns of database.
     * 
     * @return String hashQuery built from the HASH_QUERY template
     */
    public String getQuery(String table, String groupByKeyColumnName, ConfigurationSetting configurationSetting, List<String> allDBColumns) {

        if (StringUtils.isBlank(table)) {
            throw new IllegalArgumentException("Table name is missing");
        }

        // A failed lookup or a missing table yields an empty list here, not an exception.
        List<String> databaseColumns = getTableColumns(table);

        // For example, group key column "ID" with name "GKEY" gives "ID AS GKEY".
        String groupByKeyAlias = StringUtils.join(new String[] { configurationSetting.getGroupKeyColumn(), " AS ", groupByKeyColumnName });

        List<String> specialColumns = configurationSetting.getSpecialColumnsAsList();

        // Special columns are not part of the hash.
        if (specialColumns != null && !specialColumns.isEmpty()) {
            // This mutates the caller's allDBColumns, which loses the special columns after this
            // call. The list must be non-null whenever special columns are configured.
            allDBColumns.removeAll(specialColumns);
            databaseColumns.removeAll(specialColumns);
        }

        // The select is built only after special columns are removed, so they never reach the
        // hashed subquery.
        String selectQuery = ConfigurationSettingGroupUtilityMethods.getSafeQuery(configurationSetting, allDBColumns, databaseColumns, table);

        /*
         * allDBColumns may contain columns which do not exist in the
         * table.
         */
        if (allDBColumns != null && !allDBColumns.isEmpty()) {

            /*
             * Hash only the columns which exist in the table.
             */
            List<String> colmnsForHash = new ArrayList<String>();
            // The order of allDBColumns is kept, and it fixes the concatenation order and so the
            // hash value. Columns absent from the table are left out.
            for (String column : allDBColumns) {

                if (databaseColumns != null && !databaseColumns.isEmpty() && databaseColumns.contains(column)) {
                    colmnsForHash.add(column);
                }
            }

            // The template takes four %s values in this order: alias, hash expression, select
            // subquery, group key column.
            String hashQuery = String.format(QueryPropertiesUtility.getQuery("HASH_QUERY"), groupByKeyAlias, getHashExpression(colmnsForHash), selectQuery, configurationSetting.getGroupKeyColumn());

            return hashQuery;
        } else if (databaseColumns != null && !databaseColumns.isEmpty()) {

            String hashQuery = String.format(QueryPropertiesUtility.getQuery("HASH_QUERY"), groupByKeyAlias, getHashExpression(databaseColumns), selectQuery, configurationSetting.getGroupKeyColumn());

        
            return hashQuery;
        } else {
            // No success so throw exception
            throw new IllegalArgumentException("Table or view does not exist");
        }
    }

    /**
     * Prepares query for special columns like CLOB and BLOB columns.
     * 
     * @return Query with special columns, or null when there are no special
     *         columns
     * 
     * @param : table
     *            : table name
     * @param : groupByKeyColumnName
     * @param : configurationSetting
     */
    public String getQueryForSpecialColumns(String table, String groupByKeyColumnName, ConfigurationSetting configurationSetting) {

        if (StringUtils.isBlank(table)) {
            throw new IllegalArgumentException("Table name is missing");
        }

        List<String> databaseColumns = getTableColumns(table);
        // Never null: PropertyUtil returns an empty list when nothing is configured.
        List<String> toExcludeColumns = PropertyUtil.getBlacklistColumn(table);

        List<String> specialColumns = configurationSetting.getSpecialColumnsAsList();

        if (specialColumns != null && !specialColumns.isEmpty()) {
            // Keep special columns which exist in the table and are not blacklisted.
            List<String> colmnsForSpecialProcessing = new ArrayList<String>();

            for (String column : specialColumns) {

                if (databaseColumns != null && !databaseColumns.isEmpty() && databaseColumns.contains(column) && !toExcludeColumns.contains(column)) {
                    colmnsForSpecialProcessing.add(column);
                }

            }

            String groupByKeyAlias = "";

            // When the group key is not a real column of this table, its subquery expression is
            // aliased instead.
            if (databaseColumns.contains(configurationSetting.getGroupKeyColumn())) {
                groupByKeyAlias = StringUtils.join(new String[] { configurationSetting.getGroupKeyColumn(), " AS ", groupByKeyColumnName });
            } else {
                groupByKeyAlias = StringUtils.join(new String[] { configurationSetting.getGroupKeyColumnSubQuery(), " AS ", groupByKeyColumnName });
            }

            // If every special column is filtered out, the column expression is empty but a query
            // is still returned. null is returned only when no special columns are configured.
            String finalQuery = String.format(QueryPropertiesUtility.getQuery("SPECIAL_COLS_QUERY"), groupByKeyAlias, getSpecialColumnsExpression(colmnsForSpecialProcessing), table);

            return finalQuery;
        }

        return null;
    }

    /**
     * Formats all the specialColumnS in string format that will be used in
     * select statement. This is meant to process special columns like CLOB,
     * BLOB etc.
     * 
     * @param columns
     * @return String
     */
    private String getSpecialColumnsExpression(List<String> columns) {
        return StringUtils.join(columns, " , ");
    }


    /**
     * Formats the string as in [ COL1 || COL2 ||...COLn ]. Note: COL2.. COLn
     * are optional.
     * 
     * @param columns
     * @return String
     */
    private String getHashExpression(List<String> columns) {

        // For example, [A, B, C] gives "A || B || C", and a single column is returned alone.
        return StringUtils.join(columns, " || ");
    }

    /**
     * Retrieves the list of columns for given table.
     * 
     * @param table
     * @return List<String>
     */
    private List<String> getTableColumns(String table) {

        List<String> columns = null;

        try {
            String query = String.format(QueryPropertiesUtility.getQuery("COLUMNSQUERY"), table);
            LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, COLUMNSQUERY: \n %s ", database.getConnectionInfo().getUser(), query));
            // An SQLException is swallowed, so a failed query looks the same as a table with no
            // columns.
            columns = database.executeQuery(query, new ColumnsResultSetProcessor(), null);
        } catch (SQLException exception) {
        }

        // If table does not exists then do following
        if (columns == null) {

            // Initialize to empty list
            columns = new ArrayList<String>();
        }
        return columns;
    }


    private class ColumnsResultSetProcessor implements ResultSetProcessor<List<String>> {
        @Override
        public List<String> process(ResultSet rs) throws SQLException {
            List<String> columns = new ArrayList<String>();

            if (rs != null) {
                // For each row containing column in result set
                while (rs.next()) {
                    // Add column to column list
                    columns.add(rs.getString("COLUMN_NAME"));
                }
                return columns;
            }
            return columns;
        }
    }
}
