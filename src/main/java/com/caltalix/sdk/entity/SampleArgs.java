/*
 * Bean of six String arguments, each with a plain getter and setter. Every field starts null, and
 * nothing is checked or converted on the way in or out.
 */
package com.caltalix.sdk.entity;

public class SampleArgs {
	private String queryType;
	private String argType;
	private String arg;
	private String ordererDomainName;
	/**
	 * originalConfig and updatedConfig are kept as opaque Strings exactly as given; any parsing or
	 * comparison of them happens outside this class.
	 */
	private String originalConfig;
	private String updatedConfig;
	
	public String getQueryType() {
		return queryType;
	}
	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}
	public String getArgType() {
		return argType;
	}
	public void setArgType(String argType) {
		this.argType = argType;
	}
	public String getArg() {
		return arg;
	}
	public void setArg(String arg) {
		this.arg = arg;
	}
	public String getOrdererDomainName() {
		return ordererDomainName;
	}
	public void setOrdererDomainName(String ordererDomainName) {
		this.ordererDomainName = ordererDomainName;
	}
	public String getOriginalConfig() {
		return originalConfig;
	}
	public void setOriginalConfig(String originalConfig) {
		this.originalConfig = originalConfig;
	}
	public String getUpdatedConfig() {
		return updatedConfig;
	}
	public void setUpdatedConfig(String updatedConfig) {
		this.updatedConfig = updatedConfig;
	}
	

}
