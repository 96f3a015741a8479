package com.ec.upgrade.ecconfig;

import com.ec.upgrade.ecconfig.model.ECVersion;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Provider for getting EC version from target database.
 */

public class ECVersionProvider {
    /**
     * If the query returns several rows, the last row's description wins. With no rows, the result
     * is null.
     */
    private final class ECVersionQueryResultProcessor implements ResultSetProcessor<ECVersion> {
        private static final String DESCRIPTION = "DESCRIPTION";

        @Override
        public ECVersion process(ResultSet rs) throws SQLException {
            ECVersion ecVersion = null;
            while (rs != null && rs.next()) {
                String description = rs.getString(DESCRIPTION);
                ecVersion = ECVersion.buildSourceECVersion(description);
            }

            return ecVersion;
        }
    }

    private Database database = null;

    private static final String EC_VERSION_QUERY = "SELECT DESCRIPTION FROM CTRL_DB_VERSION";

    /**
     * Initializes provider.
     * @param db
     *            A database wrapper object
     */

    public ECVersionProvider(Database db) {
        setDatabase(db);
    }

    /**
     * @return the database
     */
    public Database getDatabase() {
        return database;
    }

    /**
     * @param database
     *            the database to set
     */
    public void setDatabase(Database database) {
        // A null database is rejected here, so the provider never holds one.
        if (database == null) {
            throw new IllegalArgumentException("Provide database object");
        }

        this.database = database;
    }

    /**
     * Reads the EC version from target EC database.
     * @return the EC version
     * @throws SQLException Exception if reading ec version from database went wrong
     */
    public ECVersion getECVersion() throws SQLException {
        return database.executeQuery(EC_VERSION_QUERY, new ECVersionQueryResultProcessor(), null);
    }
}
