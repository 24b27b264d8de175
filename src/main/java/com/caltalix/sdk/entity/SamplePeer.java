package com.caltalix.sdk.entity;

/**
 * A peer of the network by name and location.
 */
public class SamplePeer {
	private String peerName;
	private String peerLocation;

	public String getPeerName() {
		return peerName;
	}

	public void setPeerName(String peerName) {
		this.peerName = peerName;
	}

	public String getPeerLocation() {
		return peerLocation;
	}

	public void setPeerLocation(String peerLocation) {
		this.peerLocation = peerLocation;
	}
}
