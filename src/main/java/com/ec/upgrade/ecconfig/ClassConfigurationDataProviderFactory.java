/*
 * Factory that checks its arguments once and hands the same database and schema to every
 * ClassConfigurationDataProvider it creates.
 */
package com.ec.upgrade.ecconfig;

import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.model.Schema;

/**
 * ClassConfigurationDataProviderFactory creates a new instance of ClassConfigurationDataProvider using
 * its constructor requiring database and schema object. 
 *
 */
public class ClassConfigurationDataProviderFactory implements ConfigurationDataProviderFactory {
	private Database database;
	private Schema schema;

	public ClassConfigurationDataProviderFactory(final Database database, final Schema schema){
		if(database == null) { 
			throw new IllegalArgumentException("Provide database");
		}
		// A schema without tables is rejected here, so the provider's own empty-schema guard is
		// never reached through this factory.
		if(schema == null || !schema.hasTables()) {
			throw new IllegalArgumentException("Provide schema object");
		}
		this.database = database;
		this.schema = schema;
	}
	
	/* (non-Javadoc)
	 * @see com.ec.upgrade.ecconfig.ConfigurationDataProviderFactory#create()
	 */
	@Override
	public ConfigurationDataProvider create() {		
		return new ClassConfigurationDataProvider(this.database, this.schema);
	}

}
