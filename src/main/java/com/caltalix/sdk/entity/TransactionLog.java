/*
 * A plain holder of one transaction log row with getters and setters only; nothing in this class
 * checks the values or the order in which its status changes.
 */
package com.caltalix.sdk.entity;

import java.sql.Timestamp;

/**
 * One row of the transaction log that the asynchronous invoke keeps: from "Waiting" to "Success" or "Fail".
 */
public class TransactionLog {
	/**
	 * Holds the id of the transaction this row tracks.
	 */
	private String transactionId;
	/**
	 * Free text, so any value can be stored; the class does not limit it to the three states.
	 */
	private String transactionStatus;
	private String userId;
	private String orgId;
	/**
	 * itemType, itemId and itemContent are three separate strings with no link checked between
	 * them.
	 */
	private String itemType;
	private String itemId;
	private String itemContent;
	private String traceNo;
	/**
	 * Filled only when something sets it; a new row starts with null here as in every other field.
	 */
	private String errMsg;
	/**
	 * A java.sql.Timestamp, the same type the other entity classes use for their database times.
	 */
	private Timestamp updateTime;
	/**
	 * Kept as JSON text; nothing here parses it.
	 */
	private String callbackJson;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTransactionStatus() {
		return transactionStatus;
	}

	public void setTransactionStatus(String transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemContent() {
		return itemContent;
	}

	public void setItemContent(String itemContent) {
		this.itemContent = itemContent;
	}

	public String getTraceNo() {
		return traceNo;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public String getCallbackJson() {
		return callbackJson;
	}

	public void setCallbackJson(String callbackJson) {
		this.callbackJson = callbackJson;
	}
}
