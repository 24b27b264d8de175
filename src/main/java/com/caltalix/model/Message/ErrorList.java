package com.caltalix.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of errors, never null.
 */
public class ErrorList {
	private List<Error> error = new ArrayList<Error>();

	public List<Error> getError() {
		return error;
	}
}
