package com.caltalix.sdk.util;

import com.caltalix.sdk.entity.SampleOrg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The network settings of config.properties, one instance for the life of the JVM. A system
 * property of the same key overrides the file. The SampleOrg objects are built on first use and
 * dropped again by ConfigHelper.clearConfig.
 */
public class ConfigUtil {
	private static final String CONFIG_FILE = "config.properties";
	private static final ConfigUtil config = new ConfigUtil();

	private Properties sdkProperties;
	private Map<String, SampleOrg> sampleOrgs;

	private ConfigUtil() {
		load();
	}

	public static ConfigUtil getConfig() {
		return config;
	}

	/** Reads the settings file again, with the system properties over it. */
	void load() {
		Properties props = new Properties();
		try (InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("Cannot read " + CONFIG_FILE, e);
		}
		for (String key : props.stringPropertyNames()) {
			props.setProperty(key, System.getProperty(key, props.getProperty(key)));
		}
		sdkProperties = props;
	}

	/** Drops the orgs built so far, so the next getOrgs() builds fresh ones. */
	void clearOrgs() {
		sampleOrgs = null;
	}

	String getProperty(String key) {
		return sdkProperties.getProperty(key, "").trim();
	}

	private String[] getList(String key) {
		String value = getProperty(key);
		return value.equals("") ? new String[0] : value.split("\\s*,\\s*");
	}

	public String[] getOrgNames() {
		return getList("network.orgs");
	}

	public String[] getUserNames() {
		return getList("network.users");
	}

	public Map<String, String[]> getPeerNames() {
		Map<String, String[]> peerNames = new LinkedHashMap<String, String[]>();
		for (String orgName : getOrgNames()) {
			String[] peers = getList("org." + orgName + ".peers");
			for (int i = 0; i < peers.length; i++) {
				peers[i] = peers[i].split("@")[0];
			}
			peerNames.put(orgName, peers);
		}
		return peerNames;
	}

	public String[] getChannelNames() {
		return getList("network.channels");
	}

	public Map<String, String[]> getChaincodeInfos() {
		Map<String, String[]> chaincodeInfos = new LinkedHashMap<String, String[]>();
		for (String channelName : getChannelNames()) {
			chaincodeInfos.put(channelName, getList("channel." + channelName + ".chaincodes"));
		}
		return chaincodeInfos;
	}

	public String[] getPolicyFileNames() {
		return getList("network.policyFiles");
	}

	public String getInitParameter() {
		String value = getProperty("network.initParameter");
		return value.equals("") ? "{}" : value;
	}

	public Collection<SampleOrg> getOrgs() {
		if (sampleOrgs == null) {
			Map<String, SampleOrg> orgs = new LinkedHashMap<String, SampleOrg>();
			for (String orgName : getOrgNames()) {
				orgs.put(orgName, buildOrg(orgName));
			}
			sampleOrgs = orgs;
		}
		return sampleOrgs.values();
	}

	private SampleOrg buildOrg(String orgName) {
		String prefix = "org." + orgName + ".";
		SampleOrg org = new SampleOrg(orgName, getProperty(prefix + "mspid"));
		org.setDomainName(getProperty(prefix + "domain"));
		for (String peer : getList(prefix + "peers")) {
			org.addPeerLocation(peer.split("@")[0], peer.split("@")[1]);
		}
		for (String orderer : getList(prefix + "orderers")) {
			org.addOrdererLocation(orderer.split("@")[0], orderer.split("@")[1]);
		}
		for (String eventHub : getList(prefix + "eventHubs")) {
			org.addEventHubLocation(eventHub.split("@")[0], eventHub.split("@")[1]);
		}
		org.setCALocation(getProperty(prefix + "ca"));
		org.setCAProperties(new Properties());
		return org;
	}

	public boolean getCASetting() {
		return Boolean.parseBoolean(getProperty("ca.enabled"));
	}

	public boolean getAsynInvokeSetting() {
		return Boolean.parseBoolean(getProperty("invoke.async"));
	}

	public String getCryptoConfigPath() {
		return getProperty("path.crypto");
	}

	/** No TLS settings are kept for the nodes, so these give empty properties. */
	public Properties getOrdererProperties(String name) {
		return new Properties();
	}

	public Properties getPeerProperties(String name) {
		return new Properties();
	}

	public Properties getEventHubProperties(String name) {
		return new Properties();
	}

	/** Milliseconds that a proposal may take. */
	public long getProposalWaitTime() {
		return Long.parseLong(getProperty("wait.proposal"));
	}

	/** Seconds that a transaction may take to commit. */
	public long getTransactionWaitTime() {
		return Long.parseLong(getProperty("wait.transaction"));
	}

	public static String getAdminName() {
		return config.getProperty("ca.adminName");
	}

	/** Milliseconds that the orderer may take. */
	public static long getOrdererWaitTime() {
		return Long.parseLong(config.getProperty("wait.orderer"));
	}

	/** The configured org of that name, or null when there is none. */
	public static SampleOrg getSDKOrg(String orgName) {
		config.getOrgs();
		return config.sampleOrgs.get(orgName);
	}

	public static String getCliAddress() {
		return config.getProperty("cli.address");
	}
}
