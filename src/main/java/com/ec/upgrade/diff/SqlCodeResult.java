/*
 * Holds the head and body SQL code read from one database, or the exception that stopped the read;
 * the loader tasks fill it instead of throwing, and head and body stay null until set.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.schema.model.SqlCode;

import java.util.List;

public class SqlCodeResult {
	private List<SqlCode> head;
	private List<SqlCode> body;
	private Exception exception;
	
	public List<SqlCode> getHead() {
		return head;
	}
	
	public void setHead(List<SqlCode> head) {
		this.head = head;
	}
	
	public List<SqlCode> getBody() {
		return body;
	}
	
	public void setBody(List<SqlCode> body) {
		this.body = body;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
