package com.caltalix.sdk.entity;

/**
 * One row of the key/value store that SampleStore reads and writes.
 */
public class KeyValueStore {
	private String storeKey;
	private String storeValue;

	public String getStoreKey() {
		return storeKey;
	}

	public void setStoreKey(String storeKey) {
		this.storeKey = storeKey;
	}

	public String getStoreValue() {
		return storeValue;
	}

	public void setStoreValue(String storeValue) {
		this.storeValue = storeValue;
	}
}
