/*
 * Holds upgrade settings computed once when the class initialises, read through
 * UpgradePropertyUtil with a default for each absent property, together with fixed table names and
 * an error delimiter. EC_NEW_CLASSMODEL_FLAG feeds CLASS_CONFIG_TABLE here and also decides which
 * query file QueryPropertiesUtility loads, so it stays fixed for the life of the JVM.
 */
package com.ec.upgrade.commons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpgradeConstants
{
    /**
     * new Boolean(String) is true only for "true", ignoring case, so a present value such as "yes"
     * gives false, while an absent property gives true. When the config file is missing,
     * UpgradePropertyUtil stores Boolean true, whose toString is "true".
     */
    public static final boolean EC_NEW_CLASSMODEL_FLAG         = UpgradePropertyUtil
                                                                                     .getProperty("EC_NEW_CLASSMODEL_FLAG") != null ? new Boolean(UpgradePropertyUtil
                                                                                                                                                                      .getProperty("EC_NEW_CLASSMODEL_FLAG")).booleanValue()
                                                                                                       : true;

    public static final String  CLASS                          = "CLASS";

    public static final String  CLASS_CNFG                     = "CLASS_CNFG";

    /**
     * Static fields initialise in declaration order, so the flag above is already set here: true
     * selects "CLASS_CNFG", false selects "CLASS".
     */
    public static final String  CLASS_CONFIG_TABLE             = EC_NEW_CLASSMODEL_FLAG ? CLASS_CNFG : CLASS;
    public static final String  OWNER_CNTX                     = "OWNER_CNTX";

    public static final boolean MANUAL_CLASS_MIGRATION         = UpgradePropertyUtil
                                                                                     .getProperty("MANUAL_CLASS_MIGRATION") != null ? new Boolean(UpgradePropertyUtil
                                                                                                                                                                      .getProperty("MANUAL_CLASS_MIGRATION")).booleanValue()
                                                                                                       : false;
    /**
     * Unlike MANUAL_CLASS_MIGRATION, which defaults to false, this flag defaults to true when the
     * property is absent.
     */
    public static final boolean DEPLOY_ANALYSIS_FLAG           = UpgradePropertyUtil
                                                                                     .getProperty("DEPLOY_ANALYSIS_FLAG") != null ? new Boolean(UpgradePropertyUtil
                                                                                                                                                                      .getProperty("DEPLOY_ANALYSIS_FLAG")).booleanValue()
                                                                                                       : true;
    /**
     * Split on commas without trimming, so "A,B, C" yields "A", "B" and " C". Arrays.asList gives
     * a fixed-size list on which add or remove throws, unlike the empty ArrayList used when the
     * property is absent. The field is not final.
     */
    public static List<String>  ORA_CODES_TO_SKIP              = UpgradePropertyUtil
                                                                                     .getProperty("SKIP_ORA_CODES") != null ? Arrays.asList(UpgradePropertyUtil
                                                                                                                                                                       .getProperty("SKIP_ORA_CODES").split(","))
                                                                                                       : new ArrayList<String>();
    public static final String             ORA_ERROR_DELIM    =  "--~^ORA_ERROR^~--";
}
