/*
 * Pairs a loaded Schema with the exception raised while loading it; hasFailed is true exactly when
 * an exception was stored, even if a schema is also set.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.schema.model.Schema;

public class SchemaResult {
	private Schema schema;
	private Exception exception;
	
	public Schema getSchema() {
		return schema;
	}
	
	public void setSchema(Schema schema) {
		this.schema = schema;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public void setException(Exception exception) {
		this.exception = exception;
	}

	public boolean hasFailed() {
		if(exception != null)
			return true;
		
		return false;
	}
}
