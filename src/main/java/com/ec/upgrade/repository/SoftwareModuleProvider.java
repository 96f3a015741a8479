/*
 * Loads software modules from the database using queries named in the query properties, and turns
 * each result row into a SoftwareModule. getAllModules runs the unfiltered query and
 * getRelevantModules binds one code parameter. Both log the query at TRACE level and hand a fresh
 * row processor to Database.executeQuery. A database must be given at construction and on every
 * later replacement.
 */
package com.ec.upgrade.repository;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.repository.model.SoftwareModule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class SoftwareModuleProvider {

    /**
     * Reads rows by column name, so the configured queries must return MODULE_CODE, MODULE_NAME
     * and SORT_ORDER columns; modules keep the order in which the query returns the rows.
     */
    private final class SoftwareModuleQueryResultProcessor implements ResultSetProcessor<List<SoftwareModule>> {
        private static final String MODULE_CODE       = "MODULE_CODE";
        private static final String MODULE_NAME       = "MODULE_NAME";
        private static final String SORT_ORDER        = "SORT_ORDER";

        @Override
        public List<SoftwareModule> process(ResultSet rs) throws SQLException {
            List<SoftwareModule> ecModules = new ArrayList<>();
            // A null result set yields an empty list; getInt returns 0 for a NULL SORT_ORDER, so
            // such rows get order 0.
            while ( rs != null && rs.next() ) {
                String code           = rs.getString(MODULE_CODE);
                String name           = rs.getString(MODULE_NAME);
                Integer order         = rs.getInt(SORT_ORDER);
                ecModules.add(SoftwareModule.buildSoftwareModule(code, name, order));
            }
            return ecModules;
        }
    }

    private Database database       = null;
    private final ILogger LOGGER    = LoggerFactory.getLogger(SoftwareModuleProvider.class);

    public SoftwareModuleProvider (Database db) {
        setDatabase(db);
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        if ( database == null ) {
            throw new IllegalArgumentException("Provide database object");
        }
        this.database = database;
    }

    public List<SoftwareModule> getAllModules() throws SQLException {
        String query      = QueryPropertiesUtility.getQuery("SOFTWARE_MODULE_QUERY");
        LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, SOFTWARE_MODULE_QUERY: \n %s ", database.getConnectionInfo().getUser(), query));

        return database.executeQuery(query, new SoftwareModuleQueryResultProcessor(), null);
    }

    public List<SoftwareModule> getRelevantModules(String code) throws SQLException {
        // A null code becomes an empty string, so the query still gets its single bound parameter.
        if (code == null) {
            code = StringUtils.EMPTY;
        }
        List <Object> params = new ArrayList<Object>();
		params.add(code);
        String query = QueryPropertiesUtility.getQuery("RELEVANT_SOFTWARE_MODULE_QUERY");
        LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, RELEVANT_SOFTWARE_MODULE_QUERY: \n %s ", database.getConnectionInfo().getUser(), query, params));

        return database.executeQuery(query, new SoftwareModuleQueryResultProcessor(), params);
    }
}
