/*
 * A plain row holder filled by ChainServices.recordBlockData and read back in queryChainInfo's
 * block list.
 */
package com.caltalix.sdk.entity;

import java.sql.Timestamp;

/**
 * One block of a channel as stored in the database.
 */
public class Block {
	/**
	 * Hex of the locally computed block hash; recordBlockData uses it to skip blocks already
	 * stored.
	 */
	private String blockHash;
	private String channelName;
	/**
	 * Block numbers count up from 0 within a channel.
	 */
	private long blockNumber;
	/**
	 * previousHash and dataHash are hex strings of the raw hashes in the block header.
	 */
	private String previousHash;
	private String dataHash;
	/**
	 * The number of envelopes in the block, including any that were skipped as duplicates.
	 */
	private int transactionCount;
	/**
	 * The timestamp of the block's last envelope, or the time of recording if the block has none.
	 */
	private Timestamp createTime;

	public String getBlockHash() {
		return blockHash;
	}

	public void setBlockHash(String blockHash) {
		this.blockHash = blockHash;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public long getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(long blockNumber) {
		this.blockNumber = blockNumber;
	}

	public String getPreviousHash() {
		return previousHash;
	}

	public void setPreviousHash(String previousHash) {
		this.previousHash = previousHash;
	}

	public String getDataHash() {
		return dataHash;
	}

	public void setDataHash(String dataHash) {
		this.dataHash = dataHash;
	}

	public int getTransactionCount() {
		return transactionCount;
	}

	public void setTransactionCount(int transactionCount) {
		this.transactionCount = transactionCount;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
