/*
 * Defines string keys, each equal to its own field name, that callers pass to
 * QueryPropertiesUtility.getQuery to fetch SQL text, templates and script commands. Lookup is by
 * exact string, so each value must match an entry in UserDefinedTriggers.properties,
 * CommonUpgradeQueries.properties, or whichever of the Pre11.2 or Post11.2 query files
 * EC_NEW_CLASSMODEL_FLAG selects. Those files are merged in that order with putAll, so a key
 * present in several resolves to the text from the last one loaded. A key found in none of them
 * makes getQuery throw NullPointerException, because it calls toString on the missing entry.
 */
package com.ec.upgrade.commons;

/**
 * Mapper class for Sql query to number of queries used in Delta Upgrade.
 */
public class QueryConstants {

    /**
     * Only the string value is used at lookup, so changing a value without changing the matching
     * property entry breaks every caller of that key, while moving or renaming the field alone
     * does not.
     */
    public static final String FETCH_VIEW_COLUMNS               = "FETCH_VIEW_COLUMNS";

    /**
     * This key, EC4E_PACKAGES_BY_CLASSES_QUERY and ECTP_PACKAGES_BY_CLASSES_QUERY are distinct
     * keys, so each needs its own property entry even when their texts are alike.
     */
    public static final String ECCP_PACKAGES_BY_CLASSES_QUERY = "ECCP_PACKAGES_BY_CLASSES_QUERY";

    public static final String FETCH_TABLE_VIEW_LIST            = "FETCH_TABLE_VIEW_LIST";

    public static final String GET_CLASS_ATTR_PRESENTATION_CLASSES = "GET_CLASS_ATTR_PRESENTATION_CLASSES";

    /**
     * This is one of several per-object hash keys, alongside TRIGGER, COLUMN, INDEX, PACKAGE, PU,
     * FOREIGN and others; plain HASH_QUERY is a separate key and does not stand in for any of
     * them.
     */
    public static final String VIEW_HASH_QUERY                  = "VIEW_HASH_QUERY";

    public static final String CLASS_TABLE_ADDITIONAL_DEPENDENCY_QUERY = "CLASS_TABLE_ADDITIONAL_DEPENDENCY_QUERY";

    public static final String OBJECT_ID_DEFAULT_QUERY          = "OBJECT_ID_DEFAULT_QUERY";

    /**
     * Trigger and package lookups come in by-classes and by-tables pairs, for IU and AP_JN
     * triggers alike, and each half is its own key that must exist separately in the loaded files.
     */
    public static final String IU_TRIGGERS_BY_CLASSES_QUERY     = "IU_TRIGGERS_BY_CLASSES_QUERY";

    public static final String VIEWS_BY_CLASSES_QUERY           = "VIEWS_BY_CLASSES_QUERY";

    public static final String OBJ_CLASS_ADDITIONAL_DEPENDENCY_QUERY = "OBJ_CLASS_ADDITIONAL_DEPENDENCY_QUERY";

    public static final String CLASS_CONFIGURATION_TABLELIST_PROVIDER_QUERY = "CLASS_CONFIGURATION_TABLELIST_PROVIDER_QUERY";

    public static final String TRIGGER_HASH_QUERY               = "TRIGGER_HASH_QUERY";

    public static final String AP_JN_TRIGGERS_BY_CLASSES_QUERY  = "AP_JN_TRIGGERS_BY_CLASSES_QUERY";

    /**
     * Template keys with and without the EC_11_2_SP03_ prefix are separate entries, so the key a
     * caller chooses decides which template text it receives; no fallback links the two.
     */
    public static final String FULL_BUILDVIEWLAYERTEMPLATE      = "FULL_BUILDVIEWLAYERTEMPLATE";

    public static final String EC_11_2_SP03_FULL_BUILDVIEWLAYERTEMPLATE = "EC_11_2_SP03_FULL_BUILDVIEWLAYERTEMPLATE";

    /**
     * Short keys such as this one, IUR, IU, PINC and PACKAGE are plain property keys like the
     * rest, and getQuery fails for any of them that the loaded files lack.
     */
    public static final String JN                              = "JN";

    public static final String IUR                             = "IUR";

    public static final String IU                              = "IU";

    public static final String PACKAGE_HEAD_QUERY              = "PACKAGE_HEAD_QUERY";

    public static final String TABLE_FK_CONSTRAINTS_QUERY      = "TABLE_FK_CONSTRAINTS_QUERY";

    public static final String CKCNST_HASH_QUERY               = "CKCNST_HASH_QUERY";

    public static final String COLUMN_HASH_QUERY               = "COLUMN_HASH_QUERY";

    public static final String INDEX_HASH_QUERY                = "INDEX_HASH_QUERY";

    public static final String GET_TV_NAV_MODEL_CLASSES        = "GET_TV_NAV_MODEL_CLASSES";

    public static final String GET_CLASSES_DEPENDENT_ON_TABLES_QUERY = "GET_CLASSES_DEPENDENT_ON_TABLES_QUERY";

    public static final String UPDATE_VIEW_LAYER_DIRTY_IND_QUERY= "UPDATE_VIEW_LAYER_DIRTY_IND_QUERY";

    /**
     * The missing space before the equals sign has no effect; the value still equals the field
     * name.
     */
    public static final String EC_CODE_GENPACKAGE_STATUS_PROVIDER_QUERY= "EC_CODE_GENPACKAGE_STATUS_PROVIDER_QUERY";

    public static final String PINC                            = "PINC";

    public static final String DECLARED_TYPES_HEAD_QUERY       = "DECLARED_TYPES_HEAD_QUERY";

    public static final String UPGRADE_PATH_STEPS              = "UPGRADE_PATH_STEPS";

    public static final String LIST_VIEW_QUERY                 = "LIST_VIEW_QUERY";

    public static final String PACKAGE_BODY_QUERY              = "PACKAGE_BODY_QUERY";

    public static final String TABLE_C_CONSTRAINTS_QUERY       = "TABLE_C_CONSTRAINTS_QUERY";

    public static final String IU_TRIGGERS_BY_TABLES_QUERY     = "IU_TRIGGERS_BY_TABLES_QUERY";

    public static final String PACKAGES_BY_TABLES_QUERY        = "PACKAGES_BY_TABLES_QUERY";

    public static final String HASH_QUERY                      = "HASH_QUERY";

    public static final String EC4E_PACKAGES_BY_CLASSES_QUERY  = "EC4E_PACKAGES_BY_CLASSES_QUERY";

    public static final String CLASS_BUILDREPORTLAYERTEMPLATE  = "CLASS_BUILDREPORTLAYERTEMPLATE";

    public static final String EC_11_2_SP03_CLASS_BUILDREPORTLAYERTEMPLATE = "EC_11_2_SP03_CLASS_BUILDREPORTLAYERTEMPLATE";

    public static final String LIST_TYPE_QUERY                 = "LIST_TYPE_QUERY";

    public static final String UPGRADE_PATH_QUERY              = "UPGRADE_PATH_QUERY";

    public static final String GENCODEERRORTEMPLATE            = "GENCODEERRORTEMPLATE";

    public static final String MATERIALIZED_VIEWS_FROM_USER_OBJECTS = "MATERIALIZED_VIEWS_FROM_USER_OBJECTS";

    public static final String DECLARED_TYPES_BODY_QUERY       = "DECLARED_TYPES_BODY_QUERY";

    /**
     * The WITHOUTDEFAULT and WITHDEFAULT column keys are two separate entries, so a query changed
     * in one is not picked up through the other.
     */
    public static final String TABLE_COLUMNS_WITHOUTDEFAULT_QUERY= "TABLE_COLUMNS_WITHOUTDEFAULT_QUERY";

    public static final String TRIGGER_QUERY                   = "TRIGGER_QUERY";

    public static final String VIEW_QUERY                      = "VIEW_QUERY";

    public static final String ECTP_PACKAGES_BY_CLASSES_QUERY  = "ECTP_PACKAGES_BY_CLASSES_QUERY";

    public static final String RELEVANT_SOFTWARE_MODULE_QUERY  = "RELEVANT_SOFTWARE_MODULE_QUERY";

    public static final String LIST_PACKAGE_QUERY              = "LIST_PACKAGE_QUERY";

    public static final String TABLE_ATTRIBUTES_QUERY          = "TABLE_ATTRIBUTES_QUERY";

    public static final String TABLE_COLUMNS_WITHDEFAULT_QUERY= "TABLE_COLUMNS_WITHDEFAULT_QUERY";

    public static final String COLUMNSQUERY                    = "COLUMNSQUERY";

    public static final String TABLE_PU_CONSTRAINTS_QUERY      = "TABLE_PU_CONSTRAINTS_QUERY";

    public static final String SOFTWARE_MODULE_QUERY           = "SOFTWARE_MODULE_QUERY";

    public static final String FULL_BUILDREPORTLAYERTEMPLATE   = "FULL_BUILDREPORTLAYERTEMPLATE";

    public static final String EC_11_2_SP03_FULL_BUILDREPORTLAYERTEMPLATE = "EC_11_2_SP03_FULL_BUILDREPORTLAYERTEMPLATE";

    public static final String AUDIT_COLUMNS_QUERY             = "AUDIT_COLUMNS_QUERY";

    /**
     * The three DROP keys have no underscore after DROP, unlike DROP_TABLE_MILESTONE_COMMAND
     * further down, and property entries must use each spelling exactly as written.
     */
    public static final String DROPTRIGGER                     = "DROPTRIGGER";

    public static final String DROPPACKAGE                     = "DROPPACKAGE";

    public static final String DROPVIEW                        = "DROPVIEW";

    public static final String DECLARED_TYPE_HASH_QUERY        = "DECLARED_TYPE_HASH_QUERY";

    public static final String PU_HASH_QUERY                   = "PU_HASH_QUERY";

    public static final String SPECIAL_COLS_QUERY              = "SPECIAL_COLS_QUERY";

    public static final String COLUMN_DATADEFAULT_QUERY        = "COLUMN_DATADEFAULT_QUERY";

    public static final String PACKAGE                         = "PACKAGE";

    public static final String TABLE_INDEX_QUERY               = "TABLE_INDEX_QUERY";

    public static final String PACKAGE_HASH_QUERY              = "PACKAGE_HASH_QUERY";

    public static final String CLASS_BUILDVIEWLAYERTEMPLATE    = "CLASS_BUILDVIEWLAYERTEMPLATE";

    public static final String EC_11_2_SP03_CLASS_BUILDVIEWLAYERTEMPLATE = "EC_11_2_SP03_CLASS_BUILDVIEWLAYERTEMPLATE";

    public static final String UPGRADE_PATH_STATISTICS         = "UPGRADE_PATH_STATISTICS";

    public static final String FOREIGN_HASH_QUERY              = "FOREIGN_HASH_QUERY";

    public static final String LIST_TRIGGER_QUERY              = "LIST_TRIGGER_QUERY";

    public static final String AP_JN_TRIGGERS_BY_TABLES_QUERY  = "AP_JN_TRIGGERS_BY_TABLES_QUERY";

    /**
     * This key is spelled CKNST while CKCNST_HASH_QUERY uses CKCNST; property entries must match
     * each spelling exactly.
     */
    public static final String CKNST_SEARCH_CONDITIONS_QUERY   = "CKNST_SEARCH_CONDITIONS_QUERY";

    /**
     * From here through RECOMPILE_MILESTONE_INVOCATION_CONDITION, and again for STARTING_MILESTONE
     * and COMPLETING_MILESTONE, the keys name milestone texts that are resolved the same way as
     * the query keys.
     */
    public static final String PROCEDURE_TEMPLATE              = "PROCEDURE_TEMPLATE";

    public static final String UPDATE_MILESTONE_PROCEDURE_TEMPLATE = "UPDATE_MILESTONE_PROCEDURE_TEMPLATE";

    public static final String CREATE_TABLE_MILESTONE          = "CREATE_TABLE_MILESTONE";

    public static final String INSERT_INTO_MILESTONE_QUERY     = "INSERT_INTO_MILESTONE_QUERY";

    public static final String UPDATE_MILESTONE_QUERY          = "UPDATE_MILESTONE_QUERY";

    public static final String UPDATE_MILESTONE_STATUS_PROCEDURE          = "UPDATE_MILESTONE_STATUS_PROCEDURE";

    public static final String MILESTONE_TABLE_PROCEDURE       = "MILESTONE_TABLE_PROCEDURE";

    public static final String MILESTONE_INVOCATION_CONDITION  = "MILESTONE_INVOCATION_CONDITION";

    public static final String RECOMPILE_MILESTONE_INVOCATION_CONDITION  = "RECOMPILE_MILESTONE_INVOCATION_CONDITION";

    /**
     * Script command keys come in ON/OFF or SHOW/STOP pairs, and each half is looked up on its
     * own, so defining only one half leaves the other failing in getQuery.
     */
    public static final String SPOOL_ON_COMMAND                = "SPOOL_ON_COMMAND";

    public static final String SPOOL_OFF_COMMAND               = "SPOOL_OFF_COMMAND";

    public static final String SERVEROUTPUT_ON_COMMAND         = "SERVEROUTPUT_ON_COMMAND";

    public static final String SERVEROUTPUT_OFF_COMMAND        = "SERVEROUTPUT_OFF_COMMAND";

    public static final String COMMIT_COMMAND                  = "COMMIT_COMMAND";

    public static final String SQL_INVOCATION                  = "SQL_INVOCATION";

    public static final String ERROR_COMMANDS                  = "ERROR_COMMANDS";

    public static final String FEEDBACK_ON_COMMAND             = "FEEDBACK_ON_COMMAND";

    public static final String FEEDBACK_OFF_COMMAND            = "FEEDBACK_OFF_COMMAND";

    public static final String TIMING_ON_COMMAND               = "TIMING_ON_COMMAND";

    public static final String TIMING_OFF_COMMAND              = "TIMING_OFF_COMMAND";

    public static final String DROP_PROCEDURE_UPDATE_MILESTONE_WITH_ERROR_COMMAND = "DROP_PROCEDURE_UPDATE_MILESTONE_WITH_ERROR_COMMAND";

    public static final String DROP_TABLE_MILESTONE_COMMAND    = "DROP_TABLE_MILESTONE_COMMAND";

    public static final String DISABLE_INSTALL_MODE_COMMAND    = "DISABLE_INSTALL_MODE_COMMAND";

    public static final String TIMING_SHOW_COMMAND             = "TIMING_SHOW_COMMAND";

    public static final String TIMING_STOP_COMMAND             = "TIMING_STOP_COMMAND";

    public static final String SET_DEFINE_ON                   = "SET_DEFINE_ON";

    public static final String SET_DEFINE_OFF                  = "SET_DEFINE_OFF";

    public static final String SELECT_FROM_DUAL_COMMAND        = "SELECT_FROM_DUAL_COMMAND";

    public static final String STARTING_MILESTONE              = "STARTING_MILESTONE";

    public static final String COMPLETING_MILESTONE            = "COMPLETING_MILESTONE";

    public static final String TRIGGERS_LIST                   = "TRIGGERS_LIST";

    /**
     * UpgradePropertyUtil and UpgradeConstants read a property of this same name, but from the
     * upgrade config file; getQuery looks it up in the query properties, a different Properties
     * object, so the two lookups can return different values.
     */
    public static final String EC_NEW_CLASSMODEL_FLAG          = "EC_NEW_CLASSMODEL_FLAG";

    /**
     * The value keeps the spelling PACKGES, so the matching property entry must be spelled the
     * same way, unlike the TRIGGERS counterpart below.
     */
    public static final String DISABLE_DDLECKERNEL_FOR_PACKGES = "DISABLE_DDLECKERNEL_FOR_PACKGES";

    public static final String DISABLE_DDLECKERNEL_FOR_TRIGGERS= "DISABLE_DDLECKERNEL_FOR_TRIGGERS";

    public static final String EXECUTE_SYNCHRONIZE_COMMAND     = "EXECUTE_SYNCHRONIZE_COMMAND";

    public static final String DYNAMIC_LOG_FILE_COMMAND        = "DYNAMIC_LOG_FILE_COMMAND";

    /**
     * UpgradeConstants reads a property with this name from UpgradePropertyUtil and splits it on
     * commas into ORA_CODES_TO_SKIP; looked up through getQuery, it resolves against the query
     * files instead.
     */
    public static final String SKIP_ORA_CODES                  = "SKIP_ORA_CODES";
}
