package com.ec.upgrade.repository;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.infrastructure.Triplet;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.repository.model.SoftwareModule;
import com.ec.upgrade.repository.model.SoftwareRelease;
import com.ec.upgrade.repository.model.UpgradePath;
import com.ec.upgrade.repository.model.UpgradePathScriptStatistics;
import com.ec.upgrade.repository.model.UpgradePathStep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Upgrade path step persistence provider.
 * 
 * 
 */
public final class UpgradeStepsProvider {

    /**
     * Logger instance
     */
    private final ILogger LOGGER = LoggerFactory.getLogger(UpgradeStepsProvider.class);

    /**
     * Upgrade path step script result processor
     * 
     * 
     */
    public final class UpgradeStepScriptResultProcessor implements ResultSetProcessor<List<UpgradePathStep>>
    {
        /**
         * Module code column
         */
        private static final String MODULE_CODE = "MODULE_CODE";

        /**
         * Step number column
         */
        private static final String STEP_NUMBER = "STEP_NUMBER";

        /**
         * Sequence number column
         */
        private static final String SEQUENCE_NUMBER = "SEQUENCE_NUMBER";

        /**
         * Code path value
         */
        private final static String CODE_PATH = "CODE_PATH";

        /**
         * Code reference value
         */
        private final static String CODE_REFERENCE = "CODE_REFERENCE";

        /**
         * {@inheritDoc}
         * 
         * @see
         * com.ec.upgrade.infrastructure.ResultSetProcessor#process(java.sql.ResultSet
         * )
         */
        @Override
        public List<UpgradePathStep> process(ResultSet rs) throws SQLException
        {
            // Rows are turned into steps in the order the query returns them. A null or empty
            // result set gives an empty list, never null.
            final List<UpgradePathStep> result = new ArrayList<UpgradePathStep>();

            while ((rs != null) && (rs.next()))
            {
                // getInt returns 0 for SQL NULL, so a null step or sequence column becomes 0,
                // which the builder accepts. A negative value makes it throw
                // IllegalArgumentException and ends processing.
                final UpgradePathStep step =
                    UpgradePathStep.buildUpgradePathStep(rs.getInt(STEP_NUMBER), rs.getInt(SEQUENCE_NUMBER));

                step.setModuleCode(rs.getString(MODULE_CODE));

                final String codePath = rs.getString(CODE_PATH);
                final String codeRef = rs.getString(CODE_REFERENCE);

                // Exactly one backslash always separates the path from the reference. Example:
                // "scripts\" with "a.sql" and "scripts" with "a.sql" both give "scripts\a.sql".
                if (StringUtils.endsWith(codePath, "\\"))
                {
                    step.setCodeReferencePath(String.format("%s%s", codePath, codeRef));
                }
                else
                {
                    step.setCodeReferencePath(String.format("%s\\%s", codePath, codeRef));
                }

                result.add(step);
            }

            return result;
        }

    }

    /**
     * Upgrade script statistical information result process.
     * 
     * 
     */
    public final class UpgradeScriptStatsResultProcessor implements
        ResultSetProcessor<Triplet<String, Integer, Integer>>
    {
        /**
         * Number of Scripts
         */
        private final static String NO_OF_SCRIPTS = "NO_OF_SCRIPTS";

        /**
         * Total time column
         */
        private final static String TOTAL_TIME = "TOTAL_TIME";

        /**
         * {@inheritDoc}
         * 
         * @see
         * com.ec.upgrade.infrastructure.ResultSetProcessor#process(java.sql.ResultSet
         * )
         */
        @Override
        public Triplet<String, Integer, Integer> process(ResultSet rs) throws SQLException
        {
            // Stays null when the result set is null or has no row. Only the first row is read.
            Triplet<String, Integer, Integer> result = null;

            if ((rs != null) && (rs.next()))
            {
                // The first element is not used and is left as an empty string. getInt yields 0
                // for SQL NULL, so the two counts are never null here.
                result = new Triplet<String, Integer, Integer>("", rs.getInt(NO_OF_SCRIPTS), rs.getInt(TOTAL_TIME));
            }

            return result;
        }
    }

    /**
     * Upgrade path provider
     */
    private UpgradePathProvider provider = null;

    /**
     * Initializes an instance of {@linkplain UpgradeStepsProvider}
     * 
     * @param provider
     *            - upgrade path provider instance
     */
    public UpgradeStepsProvider(final UpgradePathProvider provider)
    {
        // Every query goes through this provider's database, so a null provider is refused here.
        if (provider == null)
        {
            throw new IllegalArgumentException("Provide upgrade path provider instance");
        }

        this.provider = provider;
    }

    /**
     * Returns upgrade path provider instance
     * 
     * @return {@linkplain UpgradePathProvider}
     */
    public UpgradePathProvider getUpgradePathProvider()
    {
        return this.provider;
    }

    /**
     * Returns upgrade path script statistical information.
     * 
     * @param path
     *            - Valid upgrade path
     * @param modules
     *            - Valid modules to get the statistical information
     * @return upgrade path script statistical information
     * @throws SQLException
     */
    public UpgradePathScriptStatistics getStatistics(final UpgradePath path, final List<SoftwareModule> modules)
        throws SQLException
    {
        // Returns null, not an empty result, for a missing path or no modules. The list overload
        // adds that null to its result as is.
        if (path == null)
        {
            return null;
        }

        if ((modules == null) || (modules.isEmpty()))
        {
            return null;
        }

        // Module codes are quoted, joined with commas and pasted into the query text in place of
        // $MODULES$. Only the two release names are bound parameters.
        List<String> codes = getModuleCodes(modules);

        final List<Object> params = new ArrayList<Object>();
        // Order must match the query placeholders: from release name first, then to release name.
        params.add(path.getFromRelease().getName());
        params.add(path.getToRelease().getName());

        final String upgradePathStatisticsQuery =
            StringUtils.replace(QueryPropertiesUtility.getQuery("UPGRADE_PATH_STATISTICS"),
                "$MODULES$",
                StringUtils.join(codes, ","));

        LOGGER.log(LogType.TRACE,
            String.format("DATABASE:%s, UPGRADE_PATH_STATISTICS: \n %s ",
                provider.getDatabase().getConnectionInfo().getUser(),
                upgradePathStatisticsQuery,
                params));

        // The processor returns null when the query yields no row.
        final Triplet<String, Integer, Integer> count =
            provider.getDatabase().executeQuery(upgradePathStatisticsQuery,
                new UpgradeScriptStatsResultProcessor(),
                params);

        // A missing row or count becomes 0.
        return UpgradePathScriptStatistics.buildUpgradePathScriptStatistics(path,
            count != null && count.getSecond() != null ? count.getSecond().intValue() : 0,
            count != null && count.getThird() != null ? count.getThird().intValue() : 0);
    }

    /**
     * Returns upgrade path script statistics for the given release names and
     * list of modules(one or more). Statistics are returned for each upgrade
     * path along the shortest path between the given releases.
     * 
     * @param from
     *            - From release given from UI
     * @param to
     *            - To release given from UI
     * @param modules
     *            - List of modules
     * @return From and To release upgrade path(s) statistics
     * 
     * @throws SQLException
     */
    public List<UpgradePathScriptStatistics> getStatistics(String from, String to, List<SoftwareModule> modules)
        throws SQLException
    {
        // Always returns a list, never null. It is empty for blank release names, no modules or no
        // route between the releases.
        final List<UpgradePathScriptStatistics> result = new ArrayList<UpgradePathScriptStatistics>();

        if (StringUtils.isBlank(from) || StringUtils.isBlank(to))
        {
            return result;
        }

        if ((modules == null) || (modules.isEmpty()))
        {
            return result;
        }

        final List<SoftwareRelease> shortestPath = provider.getShortestPath(from, to);

        if ((shortestPath == null) || (shortestPath.isEmpty()))
        {
            return result;
        }

        // Getting an instance of ListIterator
        final ListIterator<SoftwareRelease> itr = shortestPath.listIterator();

        // Walks consecutive pairs along the path. For releases A, B, C it asks for A→B and then
        // B→C, so n releases give n-1 entries. A null release drops both pairs next to it.
        SoftwareRelease prev = null;
        SoftwareRelease current = null;

        while (itr.hasNext())
        {
            current = itr.next();

            if ((current != null) && (prev != null))
            {
                // The entry is null when no upgrade path object is found for the pair.
                result.add(getStatistics(provider.findUpgradePathBy(prev, current), modules));
            }

            prev = current;
        }

        return result;
    }

    /**
     * Returns upgrade path statistical information. This method overloads
     * {@link #getStatistics(String, String, List) getStatistics} method
     * 
     * @param from
     *            - From release given from UI
     * @param to
     *            - To release given from UI
     * @param module
     *            - Given software module selection string
     * @return upgrade path script statistics
     * @throws SQLException
     */
    public List<UpgradePathScriptStatistics> getStatistics(String from, String to, String module)
        throws SQLException
    {
        // This local variable hides the field, so the field must be reached as this.provider.
        final SoftwareModuleProvider provider = new SoftwareModuleProvider(this.provider.getDatabase());
        return getStatistics(from, to, provider.getRelevantModules(module));
    }

    /**
     * Returns the list of upgrade path steps for the given path and list of
     * valid modules
     * 
     * @param path
     *            - Valid upgrade path
     * @param modules
     *            - Valid list of modules
     * @return upgrade path steps
     * @throws SQLException
     */
    public List<UpgradePathStep> getUpgradePathSteps(final UpgradePath path, final List<SoftwareModule> modules)
        throws SQLException
    {
        List<UpgradePathStep> result = new ArrayList<UpgradePathStep>();

        if (path == null)
        {
            return result;
        }

        if ((modules == null) || (modules.isEmpty()))
        {
            return result;
        }

        final List<String> codes = getModuleCodes(modules);
        final List<Object> params = new ArrayList<Object>();

        params.add(path.getFromRelease().getName());
        params.add(path.getToRelease().getName());

        final String query =
            StringUtils.replace(QueryPropertiesUtility.getQuery("UPGRADE_PATH_STEPS"),
                "$MODULES$",
                StringUtils.join(codes, ","));

        LOGGER.log(LogType.TRACE,
            String.format("DATABASE:%s, UPGRADE_PATH_STEPS QUERY: \n %s ",
                provider.getDatabase().getConnectionInfo().getUser(),
                query,
                params));

        result =
            provider.getDatabase().executeQuery(query, new UpgradeStepScriptResultProcessor(), params);

        return result;
    }

    /**
     * Returns list of software module codes defined in each software module.
     * 
     * @param modules
     *            - List of software module
     * @return list of software module codes
     */
    private List<String> getModuleCodes(final List<SoftwareModule> modules)
    {
        // Codes keep the input order and are wrapped in single quotes for the SQL list. Example:
        // CORE and HR become 'CORE' and 'HR', joined later as 'CORE','HR'.
        final List<String> codes = new ArrayList<String>();

        for (SoftwareModule module : modules)
        {
            codes.add(String.format("'%s'", module.getCode()));
        }

        return codes;
    }
}
