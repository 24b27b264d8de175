/*
 * A plain row holder that ChainServices.recordTransaction fills from one block envelope; its id is
 * the key checked against the database before each insert.
 */
package com.caltalix.sdk.entity;

import java.sql.Timestamp;

/**
 * One transaction of a block as stored in the database.
 */
public class Transaction {
	private String transactionId;
	private String channelName;
	/**
	 * Hex hash of the block that holds this transaction; together with blockNumber, it ties the
	 * row to its Block.
	 */
	private String blockHash;
	private long blockNumber;
	/**
	 * The name of the envelope's type constant.
	 */
	private String transactionType;
	/**
	 * The validation code taken from the envelope, stored as an int.
	 */
	private int validationCode;
	/**
	 * The MSP id of the identity that created the envelope.
	 */
	private String creatorMspId;
	/**
	 * The envelope's own timestamp, converted to a SQL timestamp.
	 */
	private Timestamp createTime;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getBlockHash() {
		return blockHash;
	}

	public void setBlockHash(String blockHash) {
		this.blockHash = blockHash;
	}

	public long getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(long blockNumber) {
		this.blockNumber = blockNumber;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public int getValidationCode() {
		return validationCode;
	}

	public void setValidationCode(int validationCode) {
		this.validationCode = validationCode;
	}

	public String getCreatorMspId() {
		return creatorMspId;
	}

	public void setCreatorMspId(String creatorMspId) {
		this.creatorMspId = creatorMspId;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
