/*
 * Runs tasks in the background on one shared cached thread pool, which creates threads as needed
 * and reuses idle ones.
 */
package com.belvatro.jf.sdk.push.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程执行类
 */
public class ThreadExecutor {
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static void doAsync(Runnable runnable) {
		executor.execute(runnable);
	}
}
