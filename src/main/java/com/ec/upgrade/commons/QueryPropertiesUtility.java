package com.ec.upgrade.commons;

import com.ec.upgrade.ecconfig.PropertyUtilGeneric;

import java.util.Properties;

/**
 * Class is responsible for loaded the delta package properties to execution time into memory.
 */
public class QueryPropertiesUtility
{
    /**
     * To hold the properties from delta package.
     */
    private static Properties properties = new Properties();

    // loading all the Properties during the class
    // loading phase itself.
    static
    {
        // Runs on first use of the class. Reading UpgradeConstants.EC_NEW_CLASSMODEL_FLAG
        // initializes UpgradePropertyUtil, so the upgrade config picks the query file before any
        // query is served.
        loadProperty();
    }

    /**
     * Load the delta-package properties.
     */
    public static void loadProperty()
    {

        // Later putAll calls overwrite earlier ones. The class-model file therefore wins over
        // CommonUpgradeQueries, which wins over UserDefinedTriggers. Calling this again adds
        // entries and never clears old ones.
        properties.putAll(PropertyUtilGeneric.loadPropertyFileFromClassPath("UserDefinedTriggers.properties"));
        properties.putAll(PropertyUtilGeneric.loadPropertyAsAResource("CommonUpgradeQueries.properties"));
        properties.putAll(UpgradeConstants.EC_NEW_CLASSMODEL_FLAG ? PropertyUtilGeneric
                                                                                       .loadPropertyAsAResource("Post11.2UpgradeQueries.properties")
                                                                 : PropertyUtilGeneric
                                                                                       .loadPropertyAsAResource("Pre11.2UpgradeQueries.properties"));

    }

    /**
     * Get the corresponding query from delta package properties.
     *
     * @param queryConstant
     *            value from QueryConstants class
     *
     * @return Query for passed QueryConstant
     */
    public static String getQuery(final String queryConstant)
    {
        // A key absent from every loaded file makes get return null, and this line then throws a
        // NullPointerException.
        return properties.get(queryConstant).toString();
    }
}
