/*
 * Bean for one channel: a name, a peer location, a long height and two hash strings, each set and
 * read back unchanged.
 */
package com.caltalix.sdk.entity;

public class SampleChannel {
	private String  channelName;
	private String peerLocation;
	/**
	 * The height is a long that reads 0 until set, and nothing checks it against the two hash
	 * fields.
	 */
	private long height;
	private String chainCurrentHash;
	private String chainPreviousHash;
	
	public String getChannelName() {
		return channelName;
	}
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	public String getPeerLocation() {
		return peerLocation;
	}
	public void setPeerLocation(String peerLocation) {
		this.peerLocation = peerLocation;
	}
	public long getHeight() {
		return height;
	}
	public void setHeight(long height) {
		this.height = height;
	}
	public String getChainCurrentHash() {
		return chainCurrentHash;
	}
	public void setChainCurrentHash(String chainCurrentHash) {
		this.chainCurrentHash = chainCurrentHash;
	}
	public String getChainPreviousHash() {
		return chainPreviousHash;
	}
	public void setChainPreviousHash(String chainPreviousHash) {
		this.chainPreviousHash = chainPreviousHash;
	}

}
