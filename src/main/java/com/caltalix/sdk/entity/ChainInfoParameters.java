package com.caltalix.sdk.entity;

/**
 * The dates (yyyy-MM-dd) that a chain information query covers, both included.
 */
public class ChainInfoParameters {
	private String startDate;
	private String endDate;

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
