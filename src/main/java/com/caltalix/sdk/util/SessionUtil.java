package com.caltalix.sdk.util;

/**
 * The login user of the calling application, set by it for the current thread.
 */
public class SessionUtil {
	private static final ThreadLocal<String[]> currentLoginUser = new ThreadLocal<String[]>();

	public static void setCurrentLoginUser(String userId, String orgId) {
		currentLoginUser.set(new String[] { userId, orgId });
	}

	/** {userId, orgId}, or null when the application has set none. */
	public static String[] getCurrentLoginUser() {
		return currentLoginUser.get();
	}
}
