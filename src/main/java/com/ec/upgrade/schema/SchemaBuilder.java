/*
 * Wraps a SchemaProviderFactory and turns each schema request into a call on a newly created
 * provider, either for the whole schema or for a named list of tables. The factory can be replaced
 * later through setFactory, which is also the one place that rejects null.
 */
package com.ec.upgrade.schema;

import com.ec.upgrade.schema.model.Schema;

import java.sql.SQLException;
import java.util.List;

/**
 * Builds Schema using injected factory
 *
 */
public final class SchemaBuilder {
    private SchemaProviderFactory factory;

    /**
     * Constructs schema builder
     * 
     * @param factory
     */
    private SchemaBuilder(SchemaProviderFactory factory) {
        // Routing through the setter applies the same null check at construction.
        setFactory(factory);
    }

    /**
     * Builds schema builder for specified factory
     * 
     * @param factory
     *            that acts in builder
     * @return builder instance
     */
    public static SchemaBuilder buildSchemaBuilder(SchemaProviderFactory factory) {
        return new SchemaBuilder(factory);
    }

    /**
     * Returns schema using factory
     * 
     * @return built schema
     * @throws SQLException
     *             if operation on database fails
     */
    public Schema getSchema() throws SQLException {
        // A new provider is created on every call, so nothing is cached between requests.
        return factory.create().build();
    }

    /**
     * Returns schema using factory
     * 
     * @param tables to query
     * @return built schema
     * @throws SQLException
     *             if operation on database fails
     */
    public Schema build(List<String> tables) throws SQLException {
        // The list is passed through unchanged; which tables end up in the schema depends on the
        // provider the factory creates.
        return factory.create().build(tables);
    }

    /**
     * Returns factory injected
     * 
     * @return schema factory
     */
    public SchemaProviderFactory getFactory() {
        return factory;
    }

    /**
     * Updates schema factory
     * 
     * @param factory
     *            to set
     */
    public void setFactory(SchemaProviderFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("Provide schema provider factory");
        }

        this.factory = factory;
    }
}
