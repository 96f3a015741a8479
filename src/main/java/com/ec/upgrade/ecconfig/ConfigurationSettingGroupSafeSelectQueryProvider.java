package com.ec.upgrade.ecconfig;

import com.ec.upgrade.ecconfig.model.ConfigurationSetting;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.infrastructure.Database;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ConfigurationSettingGroupSafeSelectQueryProvider. Provides select
 * query for safe extraction of columns from database table/views associated
 * with the {@link ConfigurationSetting} group
 * ({@link ConfigurationSettingGroup} or {@link ConfigurationSettingRelated} )
 */

public class ConfigurationSettingGroupSafeSelectQueryProvider
        extends SafeSelectQueryProvider
{

    /**
     * configuration settings group
     */
    private ConfigurationSettingGroup group;

    /**
     * unique name to filter out particular configuration from the group
     */
    private String                    groupName;

    /**
     * {@link ConfigurationSettingGroupSafeSelectQueryProvider} provides queries
     * for safe extraction of columns from database table / views
     *
     * @param database
     *            the database
     * 
     * @param group
     *            the group
     * @param groupName
     *            unique group name
     */
    public ConfigurationSettingGroupSafeSelectQueryProvider( Database database ,
            ConfigurationSettingGroup group , String groupName )
    {
        // The database goes to the superclass before the group arguments are checked.
        super( database );
        if ( group == null )
        {
            throw new IllegalArgumentException(
                    "Provide configuration setting group" );
        }
        if ( StringUtils.isBlank( groupName ) )
        {
            throw new IllegalArgumentException(
                    "Provide group name associated with group" );
        }

        this.group = group;
        this.groupName = groupName;

    }

    /**
     * Resolves the setting that belongs to the table, so each table gets its own column
     * expressions and filter.
     */
    @Override
    protected String getSafeQuery( List< String > requestedColumns ,
            List< String > databaseColumns , String tableName )
    {
        ConfigurationSetting current = getCurrentConfiguration( tableName );
        return ConfigurationSettingGroupUtilityMethods.getSafeQuery( current ,
                requestedColumns , databaseColumns , tableName );
    }

    /**
     * Returns the configuration associated with configuration setting group
     * that corresponds to the table name
     * 
     * @param tableName
     * @return {@link ConfigurationSetting} corresponds to the table name
     */
    private ConfigurationSetting getCurrentConfiguration( String tableName )
    {
        // A case-insensitive match on groupName selects the group itself.
        if ( StringUtils.equalsIgnoreCase( tableName , groupName ) )
        {
            return group;
        }

        if ( group.hasRelated() )
        {
            // A table other than the group's own is resolved through the related settings.
            return group.findRelatedByKey( tableName );
        }

        // Without related settings, every table name uses the group's setting.
        return group;
    }

}
