/*
 * A plain pair of an error code and its statement; ChainServices fills one in when a job fails.
 */
package com.caltalix.model.Message;

/**
 * One error: its code and statement.
 */
public class Error {
	private String code;
	private String statement;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}
}
