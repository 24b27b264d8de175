package com.caltalix.model.Message;

/**
 * One query argument: a name and the value it must have.
 */
public class Args {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
