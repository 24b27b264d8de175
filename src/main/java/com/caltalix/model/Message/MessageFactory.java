package com.caltalix.model.Message;

/**
 * Creates the objects of the message model.
 */
public class MessageFactory {

	public static final MessageFactory eINSTANCE = new MessageFactory();

	public Error createError() {
		return new Error();
	}

	public Data createData() {
		return new Data();
	}

	public ErrorList createErrorList() {
		return new ErrorList();
	}
}
