package com.ec.upgrade.repository.model;

/**
 * Upgrade path statistics representation. This includes the statistics level
 * information about the given upgrade path.
 * 
 * 
 */
public class UpgradePathScriptStatistics {

    /**
     * Upgrade path
     */
    private UpgradePath path = null;

    /**
     * Number of scripts
     */
    private int noOfScripts = 0;

    /**
     * Expected total time
     */
    private int expectedRunTime = 0;

    /**
     * Initializes an instance of {@linkplain UpgradePathScriptStatistics}
     * 
     * @param path
     *            - Valid upgrade path
     * @param noOfScripts
     *            - Number of scripts
     * @param expectedRunTime
     *            - Expected script run time for overall given upgrade path
     */
    private UpgradePathScriptStatistics(final UpgradePath path, final int noOfScripts, final int expectedRunTime) {
        super();

        // A path is required and the script count must not be negative. The expected run time is
        // not checked.
        if (path == null) {
            throw new IllegalArgumentException("Path can not be null");
        }

        if (noOfScripts < 0) {
            throw new IllegalArgumentException("No of scripts can not less than zero.");
        }

        this.path = path;
        this.noOfScripts = noOfScripts;
        this.expectedRunTime = expectedRunTime;
    }

    /**
     * Builds an instance of {@linkplain UpgradePathScriptStatistics}
     * 
     * @param path
     *            - Valid upgrade path
     * @param noOfScripts
     *            - Number of scripts
     * @param expectedRunTime
     *            - Expected script run time for overall given upgrade path
     * @return an instance of upgrade path statistical information
     */
    public static UpgradePathScriptStatistics buildUpgradePathScriptStatistics(final UpgradePath path,
            final int noOfScripts, final int expectedRunTime) {
        return new UpgradePathScriptStatistics(path, noOfScripts, expectedRunTime);
    }

    /**
     * Returns upgrade path.
     * 
     * @return upgrade path
     */
    public UpgradePath getPath() {
        return this.path;
    }

    /**
     * Returns number of scripts expected for given upgrade path.
     * 
     * @return number of scripts expected for given upgrade path
     */
    public int getNoOfScripts() {
        return this.noOfScripts;
    }

    /**
     * Returns expected total script runtime.
     * 
     * @return expected total script runtime.
     */
    public int getExpectedRunTime() {
        return this.expectedRunTime;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("UpgradePathScriptStatistics [Path=%s, No of scripts=%s, Execution time =%s]", path,
                noOfScripts, expectedRunTime);
    }

}
