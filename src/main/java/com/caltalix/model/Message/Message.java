/*
 * Jackson maps chaincode requests and replies to and from this type, skipping unknown properties.
 * The setters turn a null list into an empty one.
 */
package com.caltalix.model.Message;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A request or reply of the chaincode: transaction code, return code, query arguments, data items
 * and errors. The lists are never null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
	/**
	 * Names the chaincode operation, for example "SaveOrder" or "FindOrder" in the example
	 * requests.
	 */
	private String tranCode;
	private String retCode;
	/**
	 * Initialised here so that a freshly built Message already has empty lists to add to.
	 */
	private List<Args> args = new ArrayList<Args>();
	private List<Data> data = new ArrayList<Data>();
	private List<Error> error = new ArrayList<Error>();

	public String getTranCode() {
		return tranCode;
	}

	public void setTranCode(String tranCode) {
		this.tranCode = tranCode;
	}

	public String getRetCode() {
		return retCode;
	}

	public void setRetCode(String retCode) {
		this.retCode = retCode;
	}

	public List<Args> getArgs() {
		return args;
	}

	public void setArgs(List<Args> args) {
		// Keeps the never-null rule when JSON holds "args": null or a caller passes null.
		this.args = args == null ? new ArrayList<Args>() : args;
	}

	public List<Data> getData() {
		return data;
	}

	public void setData(List<Data> data) {
		this.data = data == null ? new ArrayList<Data>() : data;
	}

	public List<Error> getError() {
		return error;
	}

	public void setError(List<Error> error) {
		this.error = error == null ? new ArrayList<Error>() : error;
	}
}
