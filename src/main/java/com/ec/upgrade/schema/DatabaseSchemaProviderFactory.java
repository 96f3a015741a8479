/*
 * Hands out DatabaseSchemaProvider instances over a single Database that is fixed at construction,
 * where a null database is rejected at once.
 */
package com.ec.upgrade.schema;

import com.ec.upgrade.infrastructure.Database;

/**
 * Database schema provider factory based on database
 * meta-data
 *
 */
public class DatabaseSchemaProviderFactory implements SchemaProviderFactory {
    private Database database = null;

    /**
     * Constructs factory
     * 
     * @param database
     *            that has to be analyzed
     */
    public DatabaseSchemaProviderFactory(Database database) {
        if (database == null) {
            throw new IllegalArgumentException("Provide database");
        }

        this.database = database;
    }

    @Override
    public SchemaProvider create() {
        // Every call makes a new provider sharing the same database; none is cached.
        return new DatabaseSchemaProvider(database);
    }
}
