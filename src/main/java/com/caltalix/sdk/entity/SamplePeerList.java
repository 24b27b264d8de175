package com.caltalix.sdk.entity;

import java.util.List;

/**
 * Wraps a peer list. It starts null, and the setter keeps the caller's list.
 */
public class SamplePeerList {
	
private List<SamplePeer> peerList;

public List<SamplePeer> getPeerList() {
	return peerList;
}

public void setPeerList(List<SamplePeer> peerList) {
	this.peerList = peerList;
}

}
