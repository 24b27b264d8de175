package com.caltalix.model.Message;

/**
 * One data item: its type and its content (JSON text).
 */
public class Data {
	private String dataType;
	private String content;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
