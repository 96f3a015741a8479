/*
 * Computes a map from group key value to a summed hash for one configuration group by running hash
 * queries against the database and adding up the results per key. fetchConfigurationHashValues
 * gets its queries from SafeHashQueryProvider and runs them through HashQueryResultProcessor,
 * which reads a ready-made HASHCODE column, or through SpecialColsProcessor, which hashes each
 * special column value in Java via getHashCode. Every partial map is merged into one result, and
 * values for keys already present are added together. Requested related tables can only add to the
 * hashes of keys already found in the group's own table, because keys seen only in related results
 * are removed at the end.
 */
package com.ec.upgrade.ecconfig.configuration;

import com.ec.upgrade.ecconfig.PropertyUtil;
import com.ec.upgrade.ecconfig.SafeHashQueryProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingRelated;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.schema.model.Schema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the configuration hash value for the given schema.
 */
public final class ConfigurationHashValueProvider {

    /**
     * Result set processor.
     */
    final class HashQueryResultProcessor implements ResultSetProcessor<Map<String, Long>> {

        /**
         * Column whose string value becomes the map key; it must be set through setKey before
         * process runs, since getString(key) is read for every row.
         */
        private String key;

        /**
         * @param key the key to set
         */
        public void setKey(String key) {
            this.key = key;
        }


        /*
         * (non-Javadoc)
         *
         * @see com.ec.upgrade.infrastructure.ResultSetProcessor#process(java.sql.ResultSet)
         */
        @Override
        public Map<String, Long> process(ResultSet resultSet) throws SQLException {

            // A TreeMap keeps keys sorted; if a key repeats in a later row, its value replaces the
            // earlier one instead of being added to it.
            Map<String, Long> result = new TreeMap<String, Long>();

            // A null result set gives an empty map instead of an exception.
            while (resultSet != null && resultSet.next()) {

                result.put(resultSet.getString(key), resultSet.getLong(HASHCODE));
            }

            return result;
        }

    }

    /**
     * Result set processor for special columns hash value calculation.
     */
    final class SpecialColsProcessor implements ResultSetProcessor<Map<String, Long>> {

        /**
         * Column read per row with getObject(key).toString(), so a null value in that column
         * throws a NullPointerException.
         */
        private String key;

        /**
         * Starts as an empty list, so process returns an empty map if setSpecialCols is never
         * called.
         */
        private List<String> specialCols = new ArrayList<String>();

        /**
         * @param key the key to set
         */
        public void setKey(String key) {
            this.key = key;
        }

        /**
         * @param specialCols the specialCols to set
         */
        public void setSpecialCols(List<String> specialCols) {
            this.specialCols = specialCols;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.ec.upgrade.infrastructure.ResultSetProcessor#process(java.sql.ResultSet)
         */
        @Override
        public Map<String, Long> process(ResultSet resultSet)
                throws SQLException {

            Map<String, Long> result = new TreeMap<String, Long>();

            while (resultSet != null && resultSet.next()) {

                // Each non-null special column in each row adds its hash to that row's key. For
                // example, a row with key A whose columns X and Y hash to 5 and 7 gives A=12, and
                // a later row with key A whose X hashes to 3 makes it 15. A key whose special
                // columns are null in every row gets no entry.
                for (String column : specialCols) {

                    String groupKeyValue = resultSet.getObject(key)
                            .toString();

                    Object columnData = resultSet.getObject(column);

                    if (columnData != null) {
                        Long resultValue = result.get(groupKeyValue);
                        Long columnHashCode = getHashCode(columnData);

                        if (resultValue == null) {
                            result.put(groupKeyValue, columnHashCode);
                        } else {
                            // Long addition wraps around on overflow, as Java arithmetic does,
                            // rather than failing.
                            result.put(groupKeyValue, resultValue
                                    + columnHashCode);
                        }
                    }

                }
            }

            return result;
        }
    }


    /**
     * ILogger.
     */
    private final ILogger LOGGER = LoggerFactory
            .getLogger(ConfigurationHashValueProvider.class);
    /**
     * HASHCODE.
     */
    private static final String HASHCODE = "HASHCODE";

    /**
     * Database class instance.
     */
    private Database database;

    /**
     * Simple constructor.
     *
     * @param database
     *            database
     */
    public ConfigurationHashValueProvider(Database database) {
        // Every query and log line uses this database, including the connection user shown in
        // trace output.
        this.database = database;
    }

    /**
     * Fetches the configuration hash value.
     *
     * @param groupKey
     *            group table/view name
     * @param group
     *            group
     * @param schema
     *            schema
     * @param relatedToInclude
     *            related elements whose hash values are added
     * @return map of configuration hash values
     * @throws IllegalArgumentException
     *             if groupKey is blank.
     * @throws SQLException
     *             failed sql operation
     */
    public Map<String, Long> fetchConfigurationHashValues(String groupKey,
            ConfigurationSettingGroup group, Schema schema, List<String> relatedToInclude)
            throws SQLException {

        // A null group returns this empty map before groupKey is checked, so a blank key only
        // throws when a group is given.
        Map<String, Long> result = new HashMap<String, Long>();

        if (group == null) {
            return result;
        } else if (StringUtils.isBlank(groupKey)) {
            throw new IllegalArgumentException(
                    "Group key or group table/view name is mandatory");
        }

        SafeHashQueryProvider hashQueryProvider = new SafeHashQueryProvider(
                database);

        String groupKeyColumn = group.getGroupKeyColumn();

        // First pass over the group's own table; its column list comes from
        // schema.findTableBy(groupKey), so the schema must contain that table.
        fetchNAddHashValues(result, hashQueryProvider.getQuery(groupKey,
                groupKeyColumn, group, schema.findTableBy(groupKey)
                        .getColumnNames()), groupKeyColumn);

        /** Fetch hashvalues for special columns **/

        List<String> specialCols = removeBlackListFromSpecialCols(group
                .getSpecialColumnsAsList(), groupKey);

        // The special-column query runs only when at least one special column remains after
        // blacklist removal.
        if (specialCols != null && !specialCols.isEmpty()) {

            fetchNAddHashValuesForSpecialCols(result, hashQueryProvider
                    .getQueryForSpecialColumns(groupKey, groupKeyColumn, group),
                    groupKeyColumn, specialCols);
        }

        // Include only specified related

        if (relatedToInclude != null && !relatedToInclude.isEmpty()
                && group.hasRelated() && !result.isEmpty()) {

            // Snapshot of the keys from the group's own table, taken before any related table is
            // merged. If the group table gave A=10 and B=20 and a related table gives A=5 and C=7,
            // the merge yields A=15, B=20, C=7, and removeUnwantedKeys then drops C. When the
            // group produced no keys, related tables are skipped entirely.
            Set<String> keysToKeep = new HashSet<String>(result.keySet());

            for (Entry<String, ConfigurationSettingRelated> relatedEntry : group
                    .getRelated().entrySet()) {
                // Only related entries named in relatedToInclude are queried, and each one is
                // queried with the group's key column, not a key of its own.
                if (relatedToInclude.contains(relatedEntry.getKey())) {

                    fetchNAddHashValues(result, hashQueryProvider.getQuery(
                            relatedEntry.getKey(), groupKeyColumn, relatedEntry
                                    .getValue(), schema.findTableBy(
                                    relatedEntry.getKey()).getColumnNames()),
                            groupKeyColumn);

                    specialCols = removeBlackListFromSpecialCols(relatedEntry
                                    .getValue().getSpecialColumnsAsList(),
                            relatedEntry.getKey());

                    if (specialCols != null && !specialCols.isEmpty()) {
                        fetchNAddHashValuesForSpecialCols(result,
                                hashQueryProvider.getQueryForSpecialColumns(relatedEntry.getKey(),
                                        groupKeyColumn, relatedEntry.getValue()), groupKeyColumn, specialCols);

                    }

                }
            }

            removeUnwantedKeys(keysToKeep, result);

            return result;
        }

        return result;
    }

    /**
     * Removes, in place through the list's own iterator, every column that
     * PropertyUtil.getBlacklistColumn lists for the table, and returns that same list. The given
     * list must therefore support remove. A null or empty input returns a new empty list.
     */
    private List<String> removeBlackListFromSpecialCols(
            List<String> specialCols, String tableName) {
        if (specialCols == null || specialCols.isEmpty()) {
            return new ArrayList<String>();
        } else {
            List<String> toExcludeColumns = PropertyUtil
                    .getBlacklistColumn(tableName);

            Iterator<String> iterator = specialCols.iterator();
            while (iterator.hasNext()) {
                String col = iterator.next();

                if (toExcludeColumns.contains(col)) {
                    iterator.remove();
                }

            }
        }
        return specialCols;
    }

    /**
     * Runs one hash query and adds its per-key values into result; an empty or null output leaves
     * result unchanged.
     */
    private void fetchNAddHashValues(Map<String, Long> result, String query,
            String groupKeyColumn) throws SQLException {

        Map<String, Long> output = getConfigurationHashValues(query,
                groupKeyColumn);
        if (output != null && !output.isEmpty()) {
            addOrUpdateHashValues(result, output);
        }
    }

    /**
     * Sums per key: a key not yet in result is inserted, and an existing one gets the new value
     * added to it.
     */
    private void addOrUpdateHashValues(Map<String, Long> result,
            Map<String, Long> output) {

        for (Entry<String, Long> entry : output.entrySet()) {

            Long resultValue = result.get(entry.getKey());

            if (resultValue == null) {
                result.put(entry.getKey(), entry.getValue());
            } else {
                result.put(entry.getKey(), resultValue + entry.getValue());
            }

        }
    }

    /**
     * Each call uses a fresh processor keyed on the group key column, and the query is traced with
     * the connection user before it runs.
     */
    private Map<String, Long> getConfigurationHashValues(String query,
            String groupKeyColumn) throws SQLException {

        HashQueryResultProcessor processor = new HashQueryResultProcessor();

        processor.setKey(groupKeyColumn);

        LOGGER.log(
                LogType.TRACE,
                String.format("DATABASE:%s, HASH_QUERY: \n %s ", (database
                        .getConnectionInfo().getUser()), query));

        Map<String, Long> output = database.executeQuery(
                query, processor, null);
        return output;
    }

    /**
     * Deletes through the entry-set iterator so that entries can be removed while iterating
     * without a ConcurrentModificationException.
     */
    private void removeUnwantedKeys(Set<String> keysToKeep,
            Map<String, Long> result) {

        Iterator<Entry<String, Long>> iterator = result.entrySet().iterator();

        while (iterator.hasNext()) {

            Entry<String, Long> entry = iterator.next();

            if (!keysToKeep.contains(entry.getKey())) {
                iterator.remove();
            }
        }

    }

    private void fetchNAddHashValuesForSpecialCols(Map<String, Long> result,
            String query, String groupKeyColumn, List<String> specialCols)
            throws SQLException {

        // A null special-column query is skipped and adds nothing to result.
        if (query != null) {

            Map<String, Long> output = getConfigurationHashValuesForSpecialCols(
                    query, groupKeyColumn,specialCols);

            if (output != null && !output.isEmpty()) {
                addOrUpdateHashValues(result, output);
            }
        }

    }

    private Map<String, Long> getConfigurationHashValuesForSpecialCols(
            String query, String groupKeyColumn, List<String> specialCols)
            throws SQLException {

        // A fresh processor per query carries the key column and the already blacklist-filtered
        // column list.
        SpecialColsProcessor processorSpecialCols = new SpecialColsProcessor();

        processorSpecialCols.setKey(groupKeyColumn);
        processorSpecialCols.setSpecialCols(specialCols);


        LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, SPECIAL_COLS_QUERY: \n %s ", (database.getConnectionInfo().getUser()), query));

        Map<String, Long> output = database.executeQuery(query, processorSpecialCols, null);
        return output;
    }

    /**
     * get the hash code based on the data
     *
     * @param columnData
     *            input data
     * @return output hash value
     */
    public Long getHashCode(Object columnData) {

        // A Clob is hashed on its full text and a Blob on its byte content. Any other value uses
        // its own hashCode widened to long, so that result always fits in the int range. Callers
        // must not pass null, because the last branch calls hashCode on the value.
        if (columnData instanceof Clob) {
            return getClobHashCode((Clob) columnData);
        } else if (columnData instanceof Blob) {

            Blob blob = (Blob) columnData;
            byte[] bytes = null;

            try {

                if (blob.length() > 0) {
                    // The int cast and the 1-based start position read the whole Blob in one
                    // array; an empty Blob, or one that throws while being read, hashes to 0.
                    bytes = blob.getBytes(1, (int) blob.length());
                }

            } catch (SQLException e) {
                bytes = null;
            }

            return bytes != null ? (long) Arrays.hashCode(bytes) : 0L;

        } else {
            return (long) columnData.hashCode();
        }

    }

    /**
     * Reads the Clob one character at a time into a builder. If reading fails partway, the hash
     * covers only the characters read before the failure.
     */
    private Long getClobHashCode(Clob clob) {
        StringBuilder sb = new StringBuilder();

        Reader reader = null;
        BufferedReader bufferedReader = null;

        try {
            reader = clob.getCharacterStream();

            bufferedReader = new BufferedReader(reader);

            int b;


            while ( -1 != (b = bufferedReader.read())) {
                sb.append((char)b);
            }


        } catch (SQLException | IOException e) {

        } finally {
            // Closing the BufferedReader also closes the Clob's character stream that it wraps.
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // String.hashCode is widened to long, so equal text always gives the same value.
        return (long) sb.toString().hashCode();

    }

}
