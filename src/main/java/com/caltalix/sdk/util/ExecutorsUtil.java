package com.caltalix.sdk.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One thread pool shared by the SDK's background work. Its threads do not keep the JVM alive.
 */
public class ExecutorsUtil {
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), runnable -> {
				Thread thread = new Thread(runnable, "caltalix-sdk");
				thread.setDaemon(true);
				return thread;
			});

	public static ThreadPoolExecutor getInstance() {
		return executor;
	}
}
