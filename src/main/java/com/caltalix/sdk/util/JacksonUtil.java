package com.caltalix.sdk.util;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.ErrorList;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.Result;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.log4j.Logger;

/**
 * JSON to and from objects. Failures are logged and give null, except readResultValue.
 */
public class JacksonUtil {
	private static Logger logger = Logger.getLogger(JacksonUtil.class);
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String toJSon(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (Exception e) {
			logger.error(String.format("toJSon: %s", e.getMessage()));
			return null;
		}
	}

	public static <T> T readValue(String json, Class<T> valueType) {
		try {
			return mapper.readValue(json, valueType);
		} catch (Exception e) {
			logger.error(String.format("readValue: %s", e.getMessage()));
			return null;
		}
	}

	/**
	 * Never null: its error list is never null and its content never null, "{}" standing for an
	 * empty reply (also for "" or text that is not a Result).
	 */
	public static Result readResultValue(String json) {
		Result result = null;
		if (json != null && !json.equals("")) {
			result = readValue(json, Result.class);
		}
		if (result == null) {
			result = new Result();
		}
		if (result.getError() == null) {
			result.setError(new java.util.ArrayList<Error>());
		}
		if (result.getContent() == null || result.getContent().toString().equals("")) {
			result.setContent("{}");
		}
		return result;
	}

	private static JsonNode readTree(String json) {
		try {
			return json == null ? null : mapper.readTree(json);
		} catch (Exception e) {
			return null;
		}
	}

	/** The top-level value under key as text, null when absent. */
	public static String extractJsonValue(String json, String key) {
		JsonNode node = readTree(json);
		if (node == null || !node.has(key) || node.get(key).isNull()) {
			return null;
		}
		JsonNode value = node.get(key);
		return value.isValueNode() ? value.asText() : value.toString();
	}

	/** The errors under key, null when the key is absent. */
	public static ErrorList extractErrorList(String json, String key) {
		JsonNode node = readTree(json);
		if (node == null || !node.has(key)) {
			return null;
		}
		ErrorList errorList = MessageFactory.eINSTANCE.createErrorList();
		JsonNode value = node.get(key);
		for (JsonNode item : value.isArray() ? value : mapper.createArrayNode().add(value)) {
			if (item.isObject()) {
				errorList.getError().add(mapper.convertValue(item, Error.class));
			}
		}
		return errorList;
	}
}
