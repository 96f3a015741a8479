/*
 * Reads every PREF_ID and PREF_VERDI row from T_PREFERANSE into a map through the nested row
 * processor and the injected Database. Any SQLException yields an empty map instead, so callers
 * cannot tell a failed query from an empty table.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class OperationalParametersProvider {

    private Database database;

    private class OpParamResultSetProcessor implements ResultSetProcessor<Map<String, String>> {

        @Override
        public Map<String, String> process(ResultSet rs) throws SQLException {
            Map<String, String> parameters = new HashMap<>();

            while (rs.next()) {
                // When a PREF_ID appears in more than one row, the last row read wins; SQL NULL
                // values become null keys or values in the HashMap.
                parameters.put(rs.getString("PREF_ID"), rs.getString("PREF_VERDI"));
            }
            return parameters;
        }
    }

    public OperationalParametersProvider(Database database) {
        this.database = database;
    }

    public Map<String, String> getParameters() {
        try {
            return database.executeQuery("SELECT PREF_ID, PREF_VERDI FROM T_PREFERANSE",
                    new OpParamResultSetProcessor(), null);
        } catch (SQLException e) {
            return new HashMap<>();
        }
    }
}
