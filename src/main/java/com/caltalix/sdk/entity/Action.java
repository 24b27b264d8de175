/*
 * A plain row holder that ChainServices fills from one transaction action and that queryChainInfo
 * reads back to count chaincodes.
 */
package com.caltalix.sdk.entity;

/**
 * One action of a transaction as stored in the database: the chaincode it ran and its answer.
 */
public class Action {
	/**
	 * Built as "<transactionId>-<position>", for example "abc-0" for the first action.
	 */
	private String id;
	private String transactionId;
	private String chaincodeName;
	/**
	 * Read from the chaincode id of the action.
	 */
	private String chaincodeVersion;
	/**
	 * The response status of the action's endorsement, copied as is.
	 */
	private int status;
	/**
	 * The proposal response payload as UTF-8 text, or null when the action has none.
	 */
	private String payload;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getChaincodeName() {
		return chaincodeName;
	}

	public void setChaincodeName(String chaincodeName) {
		this.chaincodeName = chaincodeName;
	}

	public String getChaincodeVersion() {
		return chaincodeVersion;
	}

	public void setChaincodeVersion(String chaincodeVersion) {
		this.chaincodeVersion = chaincodeVersion;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
