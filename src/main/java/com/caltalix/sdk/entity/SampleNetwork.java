/*
 * Keeps a network's channel names, per-channel org sets and two per-channel chaincode info maps,
 * and persists the whole object in a SampleStore under keyValStoreName as hex text of its Java
 * serialization. The constructor writes the fresh empty state when that key has no value and
 * otherwise loads the stored state into this instance. Each setter replaces its field and saves at
 * once. Getters return the live collections, so edits made through them reach the store only when
 * a setter or saveNetwork runs next.
 */
package com.caltalix.sdk.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.util.encoders.Hex;

public class SampleNetwork implements Serializable{
	/**
	 * A fixed serialVersionUID keeps earlier saved hex readable after compatible class changes;
	 * changing it makes restoreNetwork fail on those stored values.
	 */
	private static final long serialVersionUID = 8077132186383604356L;
	private Set<String> channelNames = new HashSet<>();
	private Map<String, Set<String>> channelOrgsMap = new HashMap<>();
	private Map<String, Map<String, String>> channelInstalledChaincodesInfoMap = new HashMap<>();
	private Map<String, Map<String, String>> channelInstantiatedChaincodesInfoMap = new HashMap<>();
	/**
	 * Transient, so the store is left out of the saved bytes. A deserialized copy therefore has it
	 * null, which is why restoreNetwork copies fields into this instance rather than using the
	 * copy.
	 */
	private transient SampleStore keyValStore;
	private String keyValStoreName;
	
	/**
	 * Package-private and used by SampleStore.getNetwork. keyValStore must be assigned before
	 * getValue runs, and a store error thrown from getValue escapes the constructor.
	 */
	SampleNetwork(String keyValStoreName, SampleStore fs) {
		this.keyValStoreName = keyValStoreName;
		keyValStore = fs;
		String networkStr = keyValStore.getValue(keyValStoreName);
		// Only a null value counts as "nothing stored"; any other value goes to restoreNetwork and
		// must decode as hex.
		if (networkStr == null) {
			saveNetwork();
		} else {
			restoreNetwork();
		}
	}
	
	public Set<String> getChannels() {
		return channelNames;
	}
	
	public void setChannels(Set<String> channelNames) {
		this.channelNames = channelNames;
		saveNetwork();
	}
	
	public Map<String, Set<String>> getChannelOrgsMap() {
		return channelOrgsMap;
	}

	public void setChannelOrgsMap(Map<String, Set<String>> channelOrgsMap) {
		this.channelOrgsMap = channelOrgsMap;
		saveNetwork();
	}

	public Map<String, Map<String, String>> getChannelInstalledChaincodesInfoMap() {
		return channelInstalledChaincodesInfoMap;
	}
	
	public void setChannelInstalledChaincodesInfoMap(Map<String, Map<String, String>> channelInstalledChaincodesInfoMap) {
		this.channelInstalledChaincodesInfoMap = channelInstalledChaincodesInfoMap;
		saveNetwork();
	}

	public Map<String, Map<String, String>> getChannelInstantiatedChaincodesInfoMap() {
		return channelInstantiatedChaincodesInfoMap;
	}
	
	public void setChannelInstantiatedChaincodesInfoMap(Map<String, Map<String, String>> channelInstantiatedChaincodesInfoMap) {
		this.channelInstantiatedChaincodesInfoMap = channelInstantiatedChaincodesInfoMap;
		saveNetwork();
	}

	void saveNetwork() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// Writing this serializes the four collections and keyValStoreName, so every key and
			// value placed in them must be Serializable or writeObject throws.
			oos.writeObject(this);
			oos.flush();
			// The bytes are hex-encoded because the store holds text; the store itself chooses
			// between inserting and updating the key.
			keyValStore.setValue(keyValStoreName, Hex.toHexString(bos.toByteArray()));
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	SampleNetwork restoreNetwork() {
    	String networkStr = keyValStore.getValue(keyValStoreName);
        if (networkStr != null) {
        	byte[] serialized = Hex.decode(networkStr);
        	ByteArrayInputStream bis = new ByteArrayInputStream(serialized);
        	try {
	            ObjectInputStream ois = new ObjectInputStream(bis);
	            // If the stored object is not a SampleNetwork, the cast throws ClassCastException,
	            // which the catch below wraps.
	            SampleNetwork state = (SampleNetwork) ois.readObject();
	            if (state != null) {
	            	channelNames = state.channelNames;
	            	channelOrgsMap = state.channelOrgsMap;
	            	channelInstalledChaincodesInfoMap = state.channelInstalledChaincodesInfoMap;
	            	channelInstantiatedChaincodesInfoMap = state.channelInstantiatedChaincodesInfoMap;
	                // Returns this once the four collections are copied in; null comes back only
	                // when no value is stored or the read object is null.
	                return this;
	            }
        	} catch (Exception e) {
        		// Every decode or read failure, including bad hex or an incompatible class, is
        		// rethrown unchecked with the network name in the message.
        		throw new RuntimeException(String.format("Could not restore state of network %s", keyValStoreName), e);
        	}
        }
        return null;
    }
}
