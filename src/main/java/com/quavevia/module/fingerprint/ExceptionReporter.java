package com.quavevia.module.fingerprint;

import com.quavevia.module.common.Utils;
import com.quavevia.module.log.Logger;

/**
 * Logs an exception with its stack trace, like StackTraceLogger does for IOException.
 */
public final class ExceptionReporter {
	/**
	 * Appends the trace to the caller's own builder, so sbILogMsg is modified.
	 */
	public static void logException(Exception e, StringBuilder sbILogMsg, int level, Class<?> caller) {
		sbILogMsg.append(Utils.getStackTrace(e));
		Logger.log(level, caller, sbILogMsg.toString());
	}
}
