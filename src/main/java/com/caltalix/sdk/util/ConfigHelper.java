package com.caltalix.sdk.util;

/**
 * Resets the settings that ConfigUtil holds: clearConfig drops the orgs it has built and
 * customizeConfig loads the settings again, so the next getOrgs() gives fresh orgs.
 */
public class ConfigHelper {

	public void clearConfig() {
		ConfigUtil.getConfig().clearOrgs();
	}

	public void customizeConfig() {
		ConfigUtil.getConfig().load();
	}
}
