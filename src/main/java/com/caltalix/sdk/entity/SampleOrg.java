/*
 * Holds one org's settings in memory. Peers, orderers and event hubs are each registered as a
 * name-to-location pair, read back as an unmodifiable name set, and then looked up one name at a
 * time, which is how ChainServices builds its node list. Users are keyed by name, and the Fabric
 * Peer objects in use are kept in a separate set that callers fill, read and clear. Name and MSP
 * id are fixed at construction; everything else can be changed at any time.
 */
package com.caltalix.sdk.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.User;
import org.hyperledger.fabric_ca.sdk.HFCAClient;

/**
 * One organization of the network as the settings describe it: MSP id, domain, the locations of
 * its peers, orderers and event hubs by name, its CA, and the users and peers in use.
 */
public class SampleOrg {
	private final String name;
	private final String mspid;
	private String domainName;
	/**
	 * LinkedHashMap keeps names in the order they were added, so node lists follow settings order.
	 */
	private final Map<String, String> peerLocations = new LinkedHashMap<String, String>();
	private final Map<String, String> ordererLocations = new LinkedHashMap<String, String>();
	private final Map<String, String> eventHubLocations = new LinkedHashMap<String, String>();
	private String caLocation;
	/**
	 * The CA settings, CA client and admin users are plain fields with no checks; they are null
	 * until set.
	 */
	private Properties caProperties;
	private HFCAClient caClient;
	private SampleUser peerAdmin;
	private SampleUser admin;
	/**
	 * Keyed by user name, so adding a second user with the same name replaces the first.
	 */
	private final Map<String, User> userMap = new HashMap<String, User>();
	/**
	 * A HashSet, so a Peer is held once and iteration order is not fixed.
	 */
	private final Set<Peer> peers = new HashSet<Peer>();

	public SampleOrg(String name, String mspid) {
		this.name = name;
		this.mspid = mspid;
	}

	public String getName() {
		return name;
	}

	public String getMSPID() {
		return mspid;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * Adding the same name again replaces its location but keeps its original position in the
	 * order.
	 */
	public void addPeerLocation(String name, String location) {
		peerLocations.put(name, location);
	}

	/**
	 * A read-only view of the map's keys, not a copy, so later additions show through it.
	 */
	public Set<String> getPeerNames() {
		return Collections.unmodifiableSet(peerLocations.keySet());
	}

	/**
	 * Returns null for a name that was never added.
	 */
	public String getPeerLocation(String name) {
		return peerLocations.get(name);
	}

	public void addOrdererLocation(String name, String location) {
		ordererLocations.put(name, location);
	}

	public Set<String> getOrdererNames() {
		return Collections.unmodifiableSet(ordererLocations.keySet());
	}

	public String getOrdererLocation(String name) {
		return ordererLocations.get(name);
	}

	public void addEventHubLocation(String name, String location) {
		eventHubLocations.put(name, location);
	}

	public Set<String> getEventHubNames() {
		return Collections.unmodifiableSet(eventHubLocations.keySet());
	}

	public String getEventHubLocation(String name) {
		return eventHubLocations.get(name);
	}

	public String getCALocation() {
		return caLocation;
	}

	public void setCALocation(String caLocation) {
		this.caLocation = caLocation;
	}

	public Properties getCAProperties() {
		return caProperties;
	}

	public void setCAProperties(Properties caProperties) {
		this.caProperties = caProperties;
	}

	public HFCAClient getCAClient() {
		return caClient;
	}

	public void setCAClient(HFCAClient caClient) {
		this.caClient = caClient;
	}

	public SampleUser getPeerAdmin() {
		return peerAdmin;
	}

	public void setPeerAdmin(SampleUser peerAdmin) {
		this.peerAdmin = peerAdmin;
	}

	public void setAdmin(SampleUser admin) {
		this.admin = admin;
	}

	/**
	 * Stored under user.getName(), which is the name the user was constructed with.
	 */
	public void addUser(SampleUser user) {
		userMap.put(user.getName(), user);
	}

	public User getUser(String name) {
		return userMap.get(name);
	}

	public void addPeer(Peer peer) {
		peers.add(peer);
	}

	/**
	 * Returns the live set itself, so changes made by the caller change this org.
	 */
	public Set<Peer> getPeers() {
		return peers;
	}

	public void clearPeers() {
		peers.clear();
	}
}
