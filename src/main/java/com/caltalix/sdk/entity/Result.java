package com.caltalix.sdk.entity;

import java.util.ArrayList;
import java.util.List;

import com.caltalix.model.Message.Error;

/**
 * The answer of one chain job: its state (ResultConstants), content and message (read with
 * toString()) and its errors. The error list starts empty.
 */
public class Result {
	private String result = "";
	private Object content;
	private Object message;
	private List<Error> error = new ArrayList<Error>();

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public List<Error> getError() {
		return error;
	}

	public void setError(List<Error> error) {
		this.error = error;
	}
}
