package com.ec.upgrade.schema;

/**
 * Schema provider factory produces providers which
 * read model from some source
 *
 */
public interface SchemaProviderFactory {
    /**
     * Creates schema provider
     * 
     * @return provider
     */
    SchemaProvider create();
}
