package com.caltalix.sdk.util;

import com.caltalix.model.FileInfo.FileInfo;
import com.caltalix.model.Message.Message;

/**
 * Reads the JSON of the message model into its objects.
 */
public class ModelHelper {

	public static Message transferMessageToBusinessObj(String json) {
		return JacksonUtil.readValue(json, Message.class);
	}

	public static FileInfo transferFileInfoToBusinessObj(String json) {
		return JacksonUtil.readValue(json, FileInfo.class);
	}
}
