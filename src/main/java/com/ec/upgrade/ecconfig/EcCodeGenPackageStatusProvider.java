/*
 * Reads the code-generation package and trigger status of a target database into an
 * EcCodeGenPackageStatus. The single static method looks up a named query, logs it at trace level
 * with the connection user, and runs it through the Database wrapper. An anonymous
 * ResultSetProcessor turns the returned Y/N columns into the status flags.
 */
package com.ec.upgrade.ecconfig;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class EcCodeGenPackageStatusProvider {

    private static final ILogger LOGGER = LoggerFactory.getLogger(EcCodeGenPackageStatusProvider.class);

    /**
     * Reads the Status of Generated Packages & Triggers from target EC database
     * @param database
     *            A database wrapper object
     * @return Generated Packages & Triggers Status Object
     * @throws SQLException SQL Exception
     */
    public static EcCodeGenPackageStatus getEcCodeGenPackageStatus(Database database) throws SQLException {

        // Only the first row is read. A column counts as enabled only when its value equals Y,
        // ignoring case, so Y or y gives true while null, N or any other text gives false. With no
        // row, or a null result set, every flag keeps its default of false.
        ResultSetProcessor<EcCodeGenPackageStatus> processor = new ResultSetProcessor<EcCodeGenPackageStatus>() {

            @Override
            public EcCodeGenPackageStatus process(ResultSet rs) throws SQLException {
                EcCodeGenPackageStatus status = new EcCodeGenPackageStatus();
                if (rs != null && rs.next()) {
                    status.setBasicIUTriggersEnabled(StringUtils.equalsIgnoreCase(rs.getString("BASICIUTRIGGERS"), "Y"));
                    status.setCreatePINCTriggersEnabled(StringUtils.equalsIgnoreCase(rs.getString("CREATEPINCTRIGGERS"), "Y"));
                    status.setGeneratePackagesEnabled(StringUtils.equalsIgnoreCase(rs.getString("GENERATEPACKAGES"), "Y"));
                    status.setIurTriggersEnabled(StringUtils.equalsIgnoreCase(rs.getString("IURTRIGGERS"), "Y"));
                    status.setJournalTriggersEnabled(StringUtils.equalsIgnoreCase(rs.getString("JOURNALTRIGGERS"), "Y"));
                    status.setSynchroniseEnabled(StringUtils.equalsIgnoreCase(rs.getString("SYNCHRONISE"), "Y"));
                }
                return status;
            }

        };

        // The query text is looked up by key rather than written here, so the column names read by
        // the processor above must match the columns that query returns.
        final String query = QueryPropertiesUtility.getQuery("EC_CODE_GENPACKAGE_STATUS_PROVIDER_QUERY");

        // Writes the connecting user and the full query text to the trace log before the query
        // runs.
        LOGGER.log(LogType.TRACE,
                        String.format("DATABASE:%s, EC_CODE_GENPACKAGE_STATUS_PROVIDER_QUERY: \n %s ",
                                        database.getConnectionInfo().getUser(),
                                        query));

        return database.executeQuery(query, processor, null);
    }
}
