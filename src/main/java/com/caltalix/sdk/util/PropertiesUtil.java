/*
 * Serves error ids and formatted error messages from errors.properties, which is loaded once when
 * the class initializes. Path, IPFS and user lookups pass straight through to ConfigUtil's shared
 * settings, so they follow any reload of config.properties.
 */
package com.caltalix.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The folders and IPFS nodes of the settings, the user of each org, and the error ids and
 * messages of errors.properties. A key constant names both an id ("...Id") and a message
 * ("...Msg"); a message's {0}, {1}... take the arguments given.
 */
public class PropertiesUtil {
	/**
	 * Built eagerly with the class, so a missing errors.properties fails the first use of
	 * PropertiesUtil rather than a later call.
	 */
	private static final PropertiesUtil instance = new PropertiesUtil();

	/**
	 * Each constant's value is its own name, and that name is the key looked up in
	 * errors.properties.
	 */
	public static final String ArgMissInvalidId = "ArgMissInvalidId";
	public static final String ArgMissInvalidMsg = "ArgMissInvalidMsg";
	public static final String ChaincodeInstallFailedId = "ChaincodeInstallFailedId";
	public static final String ChaincodeInstallFailedMsg = "ChaincodeInstallFailedMsg";
	public static final String ChaincodeNotExistId = "ChaincodeNotExistId";
	public static final String ChaincodeNotExistMsg = "ChaincodeNotExistMsg";
	public static final String ChannelExistId = "ChannelExistId";
	public static final String ChannelExistMsg = "ChannelExistMsg";
	public static final String ChannelNotExistId = "ChannelNotExistId";
	public static final String ChannelNotExistMsg = "ChannelNotExistMsg";
	public static final String DBExceptionMsg = "DBExceptionMsg";
	public static final String DBInsertFailId = "DBInsertFailId";
	public static final String DBInsertFailMsg = "DBInsertFailMsg";
	public static final String EndorserNotEnoughId = "EndorserNotEnoughId";
	public static final String EndorserNotEnoughMsg = "EndorserNotEnoughMsg";
	public static final String OrgNotExistId = "OrgNotExistId";
	public static final String OrgNotExistMsg = "OrgNotExistMsg";
	public static final String OtherExceptionId = "OtherExceptionId";
	public static final String OtherExceptionMsg = "OtherExceptionMsg";
	public static final String PeerJoinedId = "PeerJoinedId";
	public static final String PeerJoinedMsg = "PeerJoinedMsg";
	public static final String PeerNotExistId = "PeerNotExistId";
	public static final String PeerNotExistMsg = "PeerNotExistMsg";
	public static final String ProposalFailedId = "ProposalFailedId";
	public static final String ProposalFailedMsg = "ProposalFailedMsg";
	public static final String ProposalInconsistentId = "ProposalInconsistentId";
	public static final String ProposalInconsistentMsg = "ProposalInconsistentMsg";
	public static final String TransEventFailedId = "TransEventFailedId";
	public static final String TransEventFailedMsg = "TransEventFailedMsg";
	public static final String TransEventInvalidId = "TransEventInvalidId";
	public static final String TransEventInvalidMsg = "TransEventInvalidMsg";

	private final Properties errors = new Properties();

	private PropertiesUtil() {
		// A missing resource gives a null stream; the reader's NullPointerException is then turned
		// into the IllegalStateException below.
		try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream("errors.properties")) {
			errors.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("Cannot read errors.properties", e);
		}
	}

	public static PropertiesUtil getInstance() {
		return instance;
	}

	public String getArtifactsPath() {
		return ConfigUtil.getConfig().getProperty("path.artifacts");
	}

	public String getGoPath() {
		return ConfigUtil.getConfig().getProperty("path.gopath");
	}

	public String getPolicyPath() {
		return ConfigUtil.getConfig().getProperty("path.policy");
	}

	/** Each entry is "host:port". */
	public String[] getIPFSAddress() {
		// Unlike ConfigUtil's lists, an unset or blank setting gives one empty entry rather than
		// an empty array. For example, "a:5001 , b:5001" gives "a:5001" and "b:5001".
		return ConfigUtil.getConfig().getProperty("ipfs.addresses").split("\\s*,\\s*");
	}

	/** The user at the org's index in the settings, or null for an unknown org. */
	public String getUserNameByOrgName(String orgName) {
		String[] orgNames = ConfigUtil.getConfig().getOrgNames();
		String[] userNames = ConfigUtil.getConfig().getUserNames();
		// Orgs and users pair by position, and the loop stops at the shorter list. With orgs
		// "Org1,Org2" and users "U1", Org2 gives null.
		for (int i = 0; i < orgNames.length && i < userNames.length; i++) {
			if (orgNames[i].equals(orgName)) {
				return userNames[i];
			}
		}
		return null;
	}

	public String getErrId(String key) {
		// Gives null for a key that errors.properties lacks.
		return errors.getProperty(key);
	}

	public String getErrMsg(String key, String... args) {
		// Each {n} takes args[n]: a message "Peer {0} on {1}" with args p and c gives "Peer p on
		// c". A key missing from the file gives a null pattern, which MessageFormat rejects with
		// an exception. A single quote must be doubled to appear in the output.
		return MessageFormat.format(errors.getProperty(key), (Object[]) args);
	}
}
