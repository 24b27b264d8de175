/*
 * Static helpers for a service SDK: a TCP reachability probe, building and merging error lists
 * into JSON messages, joining arrays into strings, and producing timestamp and UUID strings. Error
 * codes and texts come from PropertiesUtil, and insertMsgError asks JacksonUtil whether the
 * message already holds errors.
 */
package com.caltalix.sdk.util;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.ErrorList;
import com.caltalix.model.Message.MessageFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ServiceUtil {
	private static Logger logger = Logger.getLogger(ServiceUtil.class);

	/**
	 * Returns true only when the connect finishes within 10 seconds; the finally block closes the
	 * socket on both paths.
	 */
	public static boolean isHostConnectable(String ip, int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), 10000);
			socket.setSoTimeout(30000);
		} catch (IOException e) {
			logger.error(String.format("测试主机 %s 端口 %s 链接错误: %s", ip, port,
					e.getMessage().toString()));
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				logger.error(String.format("测试关闭主机链接错误: %s", e.getMessage()
						.toString()));
			}
		}
		return true;
	}

	
	/**
	 * 生成参数缺失或无效的错误列表
	 * @param argName 出错的参数名
	 * @return 只含一条错误的列表
	 */
	public static List<Error> getErrorMessage(String argName) {
		List<Error> errList = new ArrayList<Error>();
		Error error = MessageFactory.eINSTANCE.createError();
		error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ArgMissInvalidId));
		error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ArgMissInvalidMsg, new String[]{argName }));
		errList.add(error);
		return errList;
	}
	

	/**
	 * 把错误信息插入 JSON 串。
	 * 输入参数: inMsg 接收到的 JSON 串, errorList 错误信息
	 * 输出参数: 加入错误信息后的 JSON 串
	 */
	public static String insertMsgError(String inMsg, ErrorList errorList) {
		JSONObject js = JSONObject.fromObject(inMsg);
		ErrorList oldError = JacksonUtil.extractErrorList(inMsg, "error");
		// With no existing error list, the new errors become the "error" element; otherwise each
		// is appended through accumulate, which turns a single value into an array.
		if (oldError == null || oldError.getError() == null) {
			js.element("error", errorList.getError());
		}
		else{
		for (Error error : errorList.getError()) {
			js.accumulate("error", error);
				}
		}
		return js.toString();
	}

	public static String joinArray(Object[] arr, String flag) {
		String result = "";
		if (arr == null || arr.length <= 0)
			return result;
		for (int i = 0; i < arr.length; i++) {
			// Adds the separator after every element, then strips the last one; for {"a","b"} and
			// "," the string goes "a,b," then "a,b".
			result += arr[i] + flag;
		}
		if (!result.equals("") && result.endsWith(flag))
			result = result.substring(0, result.length() - flag.length());
		return result;
	}

	private static String randNum() {
		// 毫秒
		java.util.Date date = new java.util.Date();
		String result = "";
		// 避免毫秒03变为3
		result += new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
		return result;
	}

	public static String getUUID() {
		String uuid = UUID.randomUUID().toString();
		// Dropping the four hyphens leaves 32 hex characters.
		return uuid.replaceAll("-", "");
	}

}
