package com.caltalix.model.Message;

/**
 * Entry to the message model: hands out its factory.
 */
public class MessagePackage {

	public static final MessagePackage eINSTANCE = new MessagePackage();

	public MessageFactory getMessageFactory() {
		return MessageFactory.eINSTANCE;
	}
}
