package com.ec.upgrade.commons;

import com.ec.upgrade.ecconfig.PropertyUtilGeneric;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.io.File;
import java.util.Properties;

/**
 * Class is responsible for loaded the delta package properties to execution time into memory.
 */
public class UpgradePropertyUtil
{
	/**
	 * Static initializers run in textual order. The logger and properties must stay above the
	 * static block, or loadProperty would find them null during class loading.
	 */
	private static final ILogger logger = LoggerFactory.getLogger(UpgradePropertyUtil.class);

    /**
     * To hold the properties from delta package.
     */
    private static Properties properties = new Properties();

    // loading all the Properties during the class
    // loading phase itself.
    static
    {
        loadProperty();
    }

    /**
     * Load the delta-package properties.
     */
    public static void loadProperty()
    {
        // Without the upgrade config file, fall back to the new class model
        if (!new File(DeltaPackageConstants.UPGRADE_CONFIG_FILE).getAbsoluteFile().exists())
        {
            // Stored as a Boolean, not a String. getProperty turns it into "true" through
            // toString.
            properties.put("EC_NEW_CLASSMODEL_FLAG", java.lang.Boolean.valueOf(true));

            logger.log(LogType.WARN, new StringBuilder(String.valueOf(DeltaPackageConstants.UPGRADE_CONFIG_FILE))
                    .append(" could not be found. Hence setting ")
                    .append("EC_NEW_CLASSMODEL_FLAG")
                    .append(" to ")
                    .append(properties.get("EC_NEW_CLASSMODEL_FLAG").toString())
                    .toString());
        }
        else
        {
            // Existence was checked as a path resolved against the working directory, but the
            // contents are read with loadPropertyFileFromClassPath.
            properties.putAll(PropertyUtilGeneric.loadPropertyFileFromClassPath(DeltaPackageConstants.UPGRADE_CONFIG_FILE));
        }
    }

    /**
     * Get the value for the specified property from delta package properties file.
     *
     * @param property
     *            : Property for which value is to be derived.
     *
     * @return Property value from the properties file.
     */
    public static String getProperty(final String property)
    {
    	// Returns null for an absent key. UpgradeConstants treats null as "use the default".
    	if (properties.get(property) == null)
        {
    		return null;
        }
    	else
    	{
    		return properties.get(property).toString();
    	}
    }
}
