/*
 * Mutable holder for a chain summary: four int counts, a list of NodeInfo, a list of Block and
 * three String-keyed maps, each with a plain getter and setter. Nothing ties the counts to the
 * collections, so blockCount matches blockList.size() only if whoever fills the object keeps them
 * in step.
 */
package com.caltalix.sdk.entity;

import java.util.List;
import java.util.Map;

public class ChainInfo {
	/**
	 * Until set, the int counts read 0 and the collection fields read null, so callers of the list
	 * and map getters must handle null on a fresh ChainInfo.
	 */
	private int blockCount;

	private int transactionCount;

	private int nodeCount;

	private int chaincodeCount;

	private List<NodeInfo> nodeInfoList;
	
	private List<Block> blockList;
	
	/**
	 * Each key holds a whole List of Transaction. The setter stores the caller's map reference and
	 * the getter hands back that same reference, so edits through either side show on the other.
	 */
	private Map<String, List<Transaction>> transactionMapList;
	
	private Map<String, Integer> blockTimeChainMap;
	
	private Map<String, Integer> transTimeChainMap;

	public int getBlockCount() {
		return blockCount;
	}

	public void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}

	public int getTransactionCount() {
		return transactionCount;
	}

	public void setTransactionCount(int transactionCount) {
		this.transactionCount = transactionCount;
	}

	public int getNodeCount() {
		return nodeCount;
	}

	public void setNodeCount(int nodeCount) {
		this.nodeCount = nodeCount;
	}

	public int getChaincodeCount() {
		return chaincodeCount;
	}

	public void setChaincodeCount(int chaincodeCount) {
		this.chaincodeCount = chaincodeCount;
	}

	public List<NodeInfo> getNodeInfoList() {
		return nodeInfoList;
	}

	public void setNodeInfoList(List<NodeInfo> nodeInfoList) {
		this.nodeInfoList = nodeInfoList;
	}

	public List<Block> getBlockList() {
		return blockList;
	}

	public void setBlockList(List<Block> blockList) {
		this.blockList = blockList;
	}

	public Map<String, List<Transaction>> getTransactionMapList() {
		return transactionMapList;
	}

	public void setTransactionMapList(Map<String, List<Transaction>> transactionMapList) {
		this.transactionMapList = transactionMapList;
	}

	public Map<String, Integer> getBlockTimeChainMap() {
		return blockTimeChainMap;
	}

	public void setBlockTimeChainMap(Map<String, Integer> blockTimeChainMap) {
		this.blockTimeChainMap = blockTimeChainMap;
	}

	public Map<String, Integer> getTransTimeChainMap() {
		return transTimeChainMap;
	}

	public void setTransTimeChainMap(Map<String, Integer> transTimeChainMap) {
		this.transTimeChainMap = transTimeChainMap;
	}

}
