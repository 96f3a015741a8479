/*
 * Loads configuration rows, and the rows related to them, for a list of setting differences, and
 * groups them in memory by the value of a group key column. fetchConfigurationData splits the
 * differences into chunks and runs one parameterised SELECT per chunk against the group's table.
 * It then runs one SELECT per related table, reusing the same keys. fillConfigurationItem turns
 * each row into key, parent-key and property entries. fillWhereConditionNValues rebuilds the
 * shared condition and bind-value lists that each query reads, so it must be called just before
 * each execute.
 */
package com.ec.upgrade.ecconfig;

import com.ec.upgrade.diff.model.ConfigurationSettingDiff;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationSetting;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingRelated;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads ConfigurationSettingGroup data and its related items into ConfigurationItemGroup object
 *
 */
public class ConfigurationSettingGroupDataProvider
        implements ConfigurationDataProvider
{

    /**
     * Joined in front of the OR-ed conditions after the wrapped sub-select.
     */
    private static final  String WHERE            = " WHERE ";

    /**
     * Largest number of differences, and so of OR conditions, put into one query.
     */
    private static final  int    CHUNK_SIZE              = 1000;

    /**
     * Schema object
     */
    private               Schema schema;

    /**
     * database for make database connections
     */
    private               Database database;

    /**
     * {@link ConfigurationSettingGroup}
     */
    private               ConfigurationSettingGroup group;


    /**
     * configuration group name
     */
    private               String groupKey;

    /**
     * Differences whose keys choose the rows to load; null or empty makes fetchConfigurationData
     * return an empty map without querying.
     */
    private               List< ConfigurationSettingDiff > differences;

    private final ILogger LOGGER = LoggerFactory.getLogger( Database.class );

    /**
     * Instantiates a new configuration setting group data provider.
     *
     * @param schema
     *            the schema
     * @param database
     *            the database
     * @param group
     *            the group
     * @param groupKey
     *            the group key for grouping the data in memory
     * @param differences
     *            the differences
     */
    public ConfigurationSettingGroupDataProvider( Schema schema , Database database ,
            ConfigurationSettingGroup group , String groupKey ,
            List< ConfigurationSettingDiff > differences )
    {
        // The other arguments are checked only when the schema is non-null and has tables;
        // otherwise the else branch throws. differences is not checked and may be null.
        if ( schema != null && schema.hasTables() )
        {
            if ( database == null )
            {
                throw new IllegalArgumentException(
                        "Please provide valid database" );
            }
            if ( group == null )
            {
                throw new IllegalArgumentException(
                        "Please provide valid configuration setting group" );
            }
            if ( StringUtils.isBlank( groupKey ) )
            {
                throw new IllegalArgumentException(
                        "Please provide valid configuration setting group name" );
            }

            this.schema = schema;
            this.database = database;
            this.group = group;
            this.groupKey = groupKey;
            this.differences = differences;
        }
        else
        {
            throw new IllegalArgumentException(
                    "Please provider valid schema object" );
        }
    }

    /**
     * Returns a map from group key value to its item group, with related items attached. It is
     * filled across all chunks, so later chunks add to or replace entries from earlier ones.
     */
    @SuppressWarnings ( "unchecked" )
    @Override
    public Map< String , ConfigurationItemGroup > fetchConfigurationData()
            throws SQLException
    {
        Map< String , ConfigurationItemGroup > result = new HashMap< String , ConfigurationItemGroup >();
        if ( differences != null && !differences.isEmpty() )
        {
            ConfigurationSettingGroupSafeSelectQueryProvider qProvider = new ConfigurationSettingGroupSafeSelectQueryProvider(
                    database , group , groupKey );
            // With no table for groupKey, the method returns the empty map before building any
            // query.
            Table table = schema.findTableBy( groupKey );
            if ( table == null )
            {
                return result;
            }
            SelectQueryExecutor queryExecutor = new SelectQueryExecutor(
                    database );
            // Shared by the main and related queries of every chunk; fillWhereConditionNValues
            // clears and refills both lists before each execute.
            List< String > whereconditions = new ArrayList< String >();
            List< Object > whereconditionvalues = new ArrayList< Object >();
            // For example, 2500 differences give three chunks of 1000, 1000 and 500, so three main
            // queries are run.
            for ( List< ConfigurationSettingDiff > batch : partition(
                    differences ,
                    CHUNK_SIZE ) )
            {
                List< SortedMap< String , Object > > records = new ArrayList< SortedMap< String , Object > >();
                StringBuilder sbQuery                        = new StringBuilder();
                List< Object > params                        = new ArrayList< Object >();
                // Fetch chunks of CHUNK_SIZE elements at a time
                // Looked up again on each batch because the related-items loop below reassigns
                // table to a related table.
                table = schema.findTableBy( groupKey );
                // Construct query for fetching configuration group data
                sbQuery = new StringBuilder(
                        String.format( "SELECT * FROM ( %s )" ,
                                qProvider.getQuery( groupKey ,
                                        table.getColumnNames() , null ) ) );
                // Keys of this chunk's differences; the related queries below reuse these same
                // keys.
                params = getParams( batch );
                fillWhereConditionNValues( group.getGroupKeyColumn() ,
                        params , whereconditions ,
                        whereconditionvalues , group );
                // Each key becomes one OR term, so a chunk of 1000 keys yields 1000 terms on the
                // group key column.
                sbQuery.append( new StringBuilder( WHERE )
                        .append( StringUtils
                                .join( whereconditions , " OR " ) )
                        .toString() );
                // Execute the query
                LOGGER.log( LogType.TRACE ,
                        String.format( "DATABASE:%s, FETCH CONFIGURATION SETTINGS DATA QUERY: \n %s " ,
                                database.getConnectionInfo().getUser() ,
                                sbQuery ) );
                // The bind values hold only the non-null keys, in the same order as the ?
                // placeholders, because null keys are turned into IS NULL terms with no
                // placeholder.
                records = queryExecutor.execute( sbQuery.toString() ,
                        whereconditionvalues );
                if ( records != null && !records.isEmpty() )
                {
                    for ( SortedMap< String , Object > record : records )
                    {
                        ConfigurationItemGroup group = new ConfigurationItemGroup();
                        // A ConfigurationItemGroup is passed where a ConfigurationItem is
                        // expected, so it receives the same table, key, parent-key and property
                        // entries. The returned value is the row's group key column as a string,
                        // or empty when that column is missing or null.
                        String groupKeyValue = fillConfigurationItem( group ,
                                record , this.group.getGroupKeyColumn() ,
                                table );

                        // The file name is the decimal hashCode of the group key value, so rows
                        // with equal key values get the same name.
                        group.setFileName( String.format( "%s" ,
                                groupKeyValue.hashCode() ) );
                        // A later row with the same group key value replaces the earlier group,
                        // including rows from an earlier chunk.
                        result.put( groupKeyValue , group );
                    }
                    // Fetch the related items
                    if ( this.group.hasRelated() )
                    {
                        for ( Map.Entry< String , ConfigurationSettingRelated > relatedEntry : this.group
                                .getRelated().entrySet() )
                        {
                            // Related entries whose key names no table, or a table without
                            // columns, are skipped.
                            table = schema
                                    .findTableBy( relatedEntry.getKey() );
                            if ( table != null && table.hasColumns() )
                            {
                                sbQuery = new StringBuilder(
                                        String.format( "SELECT * FROM ( %s )" ,
                                                qProvider.getQuery(
                                                        relatedEntry
                                                                .getKey() ,
                                                        table
                                                                .getColumnNames() ,
                                                        null ) ) );
                                // Filters the related table's own group key column with the main
                                // chunk's keys.
                                fillWhereConditionNValues( relatedEntry
                                        .getValue().getGroupKeyColumn() ,
                                        params , whereconditions ,
                                        whereconditionvalues ,
                                        relatedEntry.getValue() );
                                sbQuery.append( new StringBuilder( WHERE )
                                        .append( StringUtils.join(
                                                whereconditions , " OR " ) )
                                        .toString() );
                                records = queryExecutor.execute(
                                        sbQuery.toString() ,
                                        whereconditionvalues );
                                if ( records != null && !records.isEmpty() )
                                {
                                    for ( SortedMap< String , Object > record : records )
                                    {
                                        ConfigurationItem item = new ConfigurationItem();
                                        // For related rows, the returned value comes from the
                                        // related setting's group key column and is used to find
                                        // the owning group.
                                        String groupKeyValue = fillConfigurationItem(
                                                item , record ,
                                                relatedEntry.getValue()
                                                        .getGroupKeyColumn() ,
                                                table );
                                        ConfigurationItemGroup root = result
                                                .get( groupKeyValue );
                                        // Related rows whose group key value matches no loaded
                                        // group are dropped.
                                        if ( root != null )
                                        {
                                            root.addRelated(
                                                    relatedEntry.getKey() ,
                                                    item );
                                        }
                                    }
                                }
                            }

                        }

                    }

                }
            }
        }

        return result;
    }

    /**
     * Extracts the keys of the given differences
     * 
     * @param batch
     * @return key values
     */
    private List< Object >
            getParams( List< ConfigurationSettingDiff > batch )
    {
        List< Object > params = new ArrayList< Object >();
        for ( ConfigurationSettingDiff b : batch )
        {
            // A null key is kept here and later becomes an IS NULL condition.
            params.add( b.getKey() );
        }
        return params;
    }

    /**
     * Fill the {@link ConfigurationItem} with database value
     * 
     * @param item
     *            configuration instance
     * @param record
     *            record
     * @param groupingColumn
     *            group by column
     * @param table
     *            configuration setting table
     */
    private String fillConfigurationItem( ConfigurationItem item ,
            SortedMap< String , Object > record , String groupingColumn ,
            Table table )
    {
        // The "T" key entry records the source table name, so items from different tables can be
        // told apart.
        item.addKeyItem( "T" , table.getName() );

        String groupValue = StringUtils.EMPTY;
        if ( table.hasPrimaryKeyConstraint() )
        {
            // Adds each primary key column with its row value; a column absent from the row is
            // added with whatever record.get returns for it.
            for ( String pkColumn : table.getPrimaryKeyConstraint().getColumns() )
            {
                item.addKeyItem( pkColumn , record.get( pkColumn ) );
            }
        }
        if ( table.hasForeignKeyConstraint() )
        {
            for ( ForeignKeyConstraint fkCnst : table
                    .getForeignKeyConstraints() )
            {
                // Self-referencing foreign keys are left out, so only links to other tables become
                // parent keys.
                if ( !fkCnst.isSelfReferencing() )
                {
                    // The entry key is the column read from this row. The entry value is the
                    // column name stored under the referenced primary table.
                    for ( Map.Entry< String , String > cols : fkCnst.getColumns()
                            .entrySet() )
                    {
                        item.addParentKeyItem( fkCnst.getPrimaryTable() ,
                                cols.getValue() ,
                                record.get( cols.getKey() ) );
                    }
                }
            }
        }
        for ( String column : table.getColumnNames() )
        {
            // Columns that the table declares but the query did not return are skipped rather than
            // stored as null.
            if ( record.containsKey( column ) )
            {
                item.addPropertyItem( column , record.get( column ) );
            }
        }
        // A missing column and a null value are treated alike and both give the empty string.
        groupValue = record.containsKey( groupingColumn )
                && record.get( groupingColumn ) != null
                        ? record.get( groupingColumn ).toString()
                        : StringUtils.EMPTY;

        return groupValue;
    }

    /**
     * Partition the diff list.
     *
     * @param collection
     *            the collection
     * @param batchSize
     *            the batch size ( chunk size )
     * @return the list
     */
    public static List< List< ConfigurationSettingDiff > > partition(
            List< ConfigurationSettingDiff > collection , int batchSize )
    {
        List< List< ConfigurationSettingDiff > > batches = new ArrayList< List< ConfigurationSettingDiff > >();
        // A null or empty collection gives an empty list of batches.
        if ( collection != null && !collection.isEmpty() )
        {
            // A size of zero or less puts the whole collection into one batch, copied into a new
            // list.
            if ( batchSize <= 0 )
            {
                batches.add( new ArrayList< ConfigurationSettingDiff >(
                        collection ) );
                return batches;
            }

            for ( int i = 0; i < collection.size(); )
            {
                // Shortens only the last batch. For 2500 items and size 1000, the last pass uses
                // min(500, 1000) = 500 and takes items 2000 to 2500.
                int nextInc = Math.min( collection.size() - i , batchSize );
                // subList returns views backed by the original list, so the batches reflect that
                // list and should not outlive changes to its structure.
                List< ConfigurationSettingDiff > batch = collection.subList( i ,
                        i + nextInc );
                // Advances by the full batch size; after the last, shorter batch, i passes the
                // size and the loop ends.
                i += batchSize;
                batches.add( batch );
            }
            return batches;
        }
        return batches;
    }

    /**
     * Fills out the where condition part of the query
     * 
     * @param columnName
     *            column name
     * @param paramValues
     *            param values
     * @param whereconditions
     *            where conditions
     * @param whereconditionvalues
     *            where condition values for the given params
     * @param setting
     *            configuration setting
     */
    private void fillWhereConditionNValues( String columnName ,
            List< Object > paramValues , List< String > whereconditions ,
            List< Object > whereconditionvalues ,
            ConfigurationSetting setting )
    {
        // Clearing first stops conditions from an earlier query, such as the main query of the
        // same chunk, from leaking into this one.
        whereconditions.clear();
        whereconditionvalues.clear();
        // For the keys ["A", null, "B"] on column KEY, this gives " KEY = ? ", " KEY IS NULL " and
        // " KEY = ? ", with the bind values ["A", "B"]. The setting argument is not read here.
        for ( Object param : paramValues )
        {
            if ( param == null )
            {
                whereconditions
                        .add( String.format( " %s IS NULL " , columnName ) );
            }
            else
            {
                // Non-null values are always bound through a placeholder, never inserted into the
                // SQL text, which keeps the condition and value lists aligned.
                whereconditions.add(
                        String.format( " %s = %s " , columnName , "?" ) );
                whereconditionvalues.add( param );
            }
        }
    }

}
