/*
 * A plain holder of one block's number and hashes as strings, with no conversion done here.
 */
package com.caltalix.sdk.entity;

/**
 * A block as the channel queries answer it: number and hashes as hex text.
 */
public class SampleBlock {
	/**
	 * Held as text rather than a number, unlike Block.blockNumber.
	 */
	private String blockNumber;
	/**
	 * The hash of this block itself, beside its predecessor's hash and its data hash.
	 */
	private String currentHash;
	private String previousHash;
	private String dataHash;

	public String getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(String blockNumber) {
		this.blockNumber = blockNumber;
	}

	public String getCurrentHash() {
		return currentHash;
	}

	public void setCurrentHash(String currentHash) {
		this.currentHash = currentHash;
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
}
