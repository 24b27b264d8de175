/*
 * A plain holder built by ChainServices.queryChainInfo, one for each peer and each distinct
 * orderer of the configured orgs.
 */
package com.caltalix.sdk.entity;

/**
 * A node of the network: its org, name, kind (peer or orderer) and location.
 */
public class NodeInfo {
	private String orgName;
	private String nodeName;
	/**
	 * Set to "peer" or "orderer" by ChainServices.
	 */
	private String nodeType;
	/**
	 * The location text held for that name in SampleOrg, or null if none is set.
	 */
	private String nodeLocation;

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getNodeLocation() {
		return nodeLocation;
	}

	public void setNodeLocation(String nodeLocation) {
		this.nodeLocation = nodeLocation;
	}
}
