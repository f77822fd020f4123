package com.quavevia.module.webservice;

import com.quavevia.module.common.Utils;
import com.quavevia.module.log.Logger;

import java.io.IOException;

/**
 * Appends the exception's stack trace to the caller's message builder, then logs the whole text at
 * the given level.
 */
public final class StackTraceLogger
{
	public static void logStackTrace(IOException ioe, StringBuilder sbILogMsg, int level, Class<?> caller)
	{
		sbILogMsg.append (Utils.getStackTrace(ioe));
		Logger.log (level, caller, sbILogMsg.toString ());
	}
}
