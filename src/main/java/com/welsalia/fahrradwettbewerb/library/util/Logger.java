/*
 * Thin wrapper over android.util.Log that prefixes each message with the current thread's name and
 * the simple name of the class the logger was created for, and writes everything under one static
 * tag. The active flag and the tag are static, so setActive and setTag affect every logger
 * instance, including ones already created.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import android.util.Log;

public class Logger {
	
	private static final boolean SHOW_TIME = false;
	private static final boolean SHOW_THREAD_ID = true;

	public static boolean active = true;
	private static String tag = "Logger";

	private String className;
	private StringBuffer prefix;
	
	private Logger(String className) {
		this.className = className;
		this.prefix = new StringBuffer();
	}
	
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}
	
	public static void setActive(boolean active) {
		Logger.active = active;
	}

	public static void setTag(String newTag) {
		tag = newTag;
	}

	public void e(String msg, Throwable tr) {
		// Example: on thread "main", a FileCache logger given "x" writes "main - FileCache: x".
		if (active) Log.e(tag, String.format("%s%s: %s", getPrefix(), className, msg), tr);
	}
	
	public void e(String msg) {
		if (active) Log.e(tag, String.format("%s%s: %s", getPrefix(), className, msg));
	}
	
	public void w(String msg) {
		if (active) Log.w(tag, String.format("%s%s: %s", getPrefix(), className, msg));
	}
	
	public void i(String msg) {
		if (active) Log.i(tag, String.format("%s%s: %s", getPrefix(), className, msg));
	}
	
	public void d(String msg) {
		if (active) Log.d(tag, String.format("%s%s: %s", getPrefix(), className, msg));
	}
	
	private synchronized String getPrefix() {
		
		// The buffer is reused per instance and emptied before each message, one thread at a time.
		this.prefix.delete(0, this.prefix.length());
		
		if (SHOW_THREAD_ID) {
			
			this.prefix.append(String.format("%s - ", Thread.currentThread().getName()));
		}
		return this.prefix.toString();
	}
}
