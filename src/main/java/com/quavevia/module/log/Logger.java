/*
 * Writes formatted log messages to Android logcat and to size-limited, numbered log files, but
 * only after setDebugEnable(true); until then log() builds the text and drops it. log() filters by
 * level, builds a header plus the message, and hands the same string to logToFile and logToLogcat.
 * The static filePath is resolved on the first file write and reused after that, so setFilePath
 * must be called before anything is logged for its path and name to take effect.
 */
package com.quavevia.module.log;

import android.os.Environment;
import android.util.Log;

import com.quavevia.module.common.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger
{
	// ====================================================
	// global constants
	// ====================================================	
	public static final int			ERROR 					= 1;
	public static final int			WARNING 				= 2;
	public static final int			INFO 					= 3;
	public static final int			DEBUG 					= 4;

	/**
	 * Messages whose level number is above this are dropped; with DEBUG (4) every defined level
	 * passes.
	 */
	private static final int 		LOG_LEVEL 				= DEBUG;
	
	public static final String 		TAG                     = "Quavevia";
	
	// ====================================================
	//  variables
	// ====================================================
	private static final long 		MAX_LOG_FILE_SIZE		= 1000 * 1000;	// about 1MB
	private static boolean			ENABLE_DEBUG 			= false;
	private static String 			LOG_FILE_PATH 			= null;	   // null: <external storage>/Quavevia/
	private static String 			LOG_FILE_NAME 			= "app"; 	   // log file name
	/**
	 * File currently appended to: null until the first file write, then set by
	 * findLastLogFilePath, and replaced by GetNextLogFilePath when the file fills up.
	 */
	private static String			filePath;

	// ====================================================
	//  methods
	// ====================================================
	
	/*-------------------------------------------------------------------
	 * Private function
	 */
	
	private static String	GetNextLogFilePath(String path) {
		// Returns the first name in the sequence <name>_0.log, <name>_1.log, ... that does not
		// exist yet in path; e.g. with app_0 and app_1 present it returns app_2.log.
		int index = 0;
		String result;
		String outputPath;
		
		// A separator is added only when missing, so "/x/" and "/x" both lead to "/x/app_0.log".
		if (path.trim().endsWith(File.separator) == true) {
			outputPath = path;
		}
		else {
			outputPath = path + File.separator;
		}
		
		while(true) {
			result = outputPath + LOG_FILE_NAME + "_" + String.valueOf(index) + ".log";

			if (Utils.isFileExist(result, false) == false) {
				break;
			}
			
			index++;
		}
		
		return result;
	}
	
	/**
	 * Returns the highest-numbered existing file in the same sequence, so logging resumes in it
	 * after a restart; with app_0 and app_1 present it returns app_1.log.
	 */
	private static String	findLastLogFilePath(String path) {
		int index = 0;
		String result;
		String outputPath;
		String lastResult = "";
		
		if (path.trim().endsWith(File.separator) == true) {
			outputPath = path;
		}
		else {
			outputPath = path + File.separator;
		}
		
		while(true) {
			result = outputPath + LOG_FILE_NAME + "_" + String.valueOf(index) + ".log";

			if (Utils.isFileExist(result, false) == false) {
				break;
			}
			
			index++;
			lastResult = result;
		}
		
		// No file exists yet, so result still holds the <name>_0.log path that failed the
		// existence check.
		if (index == 0) {
			return result;
		}
		
		return lastResult;
	}

	/**
	 * Builds "[LEVEL] - dd-MM-yy HH:mm:ss - <class name> : \n\r<message>"; sourceClass must be
	 * non-null because its name is read before the debug flag is checked.
	 */
	public static void log(int logLevel, Class sourceClass, String message) {
		StringBuilder sb = new StringBuilder();
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US);

		if (logLevel > LOG_LEVEL) {
			return;
		}

		sb.append(getLogTypeString(logLevel));
		sb.append(" - ");
		sb.append(sdf.format(new Date()));
		sb.append(" - ");
		sb.append(sourceClass.getName());
		sb.append(" : \n\r");
		sb.append(message);

		// Both outputs sit behind this flag, so logcat stays silent too while it is false.
		if (ENABLE_DEBUG == true) {
			logToFile(sb.toString());
			logToLogcat(logLevel, sb.toString());
		}
	}

	private static void logToFile(String message) {
		if (message == null) {
			return;
		}

		message = message + "\n\r";
		
		// When LOG_FILE_PATH is null the directory is <external storage>/Quavevia/.
		if (filePath == null) {
			filePath = findLastLogFilePath(LOG_FILE_PATH != null ? LOG_FILE_PATH : Environment.getExternalStorageDirectory() 
											+ File.separator
											+ TAG
											+ File.separator);
		}
		
		File fixFile = new File(filePath);
		// If the directory is missing it is created and the size check is skipped, since no file
		// can exist there yet.
		if (Utils.isParentPathExist(fixFile) == false) {
			Utils.createPath(fixFile);
		} else {
			if (Utils.isFileExist(fixFile, false) == true) {
				// roll over to the next log file once the current one is full
				if (fixFile.length() + message.length() > MAX_LOG_FILE_SIZE) {
					// Example: a 999,990-byte file plus a 20-character message exceeds 1,000,000,
					// so the message goes to the next unused numbered file.
					filePath = GetNextLogFilePath(LOG_FILE_PATH != null ? LOG_FILE_PATH : Environment.getExternalStorageDirectory()
							+ File.separator
							+ TAG
							+ File.separator);
					
					fixFile = new File(filePath);
				}
			}
		}

		OutputStream stream = null;
		try {
			// Opened in append mode and closed after every message; a failed write is only
			// reported to logcat.
			stream = new BufferedOutputStream(new FileOutputStream(fixFile, true));
			stream.write(message.getBytes());
			stream.flush();
		} catch (IOException e) {
			Log.e(TAG, "Failed write log file");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static void logToLogcat(int logLevel, String message) {
		// INFO and any unrecognised level both go to Log.i.
		switch (logLevel) {
		case ERROR:
			Log.e(TAG, message);
			break;
		case WARNING:
			Log.w(TAG, message);
			break;
		case DEBUG:
			Log.d(TAG, message);
			break;
		default:
			Log.i(TAG, message);
			break;
		}
	}

	/**
	 * The Boolean is unboxed here, so passing null throws NullPointerException.
	 */
	public static void setDebugEnable(Boolean enableDebug) {
		ENABLE_DEBUG = enableDebug;
	}

	public static void setFilePath(String logFilePath, String logFileName) {
		LOG_FILE_NAME = logFileName;
		LOG_FILE_PATH = logFilePath;
	}

	/**
	 * Any value other than DEBUG, INFO or WARNING is labelled [ERROR]; for example, level 0 passes
	 * the LOG_LEVEL filter and gets this label.
	 */
	private static String getLogTypeString(int logType) {
		if (logType == DEBUG) {
			return "[DEBUG]";
		} else if (logType == INFO) {
			return "[INFO]";
		} else if (logType == WARNING) {
			return "[WARNING]";
		} else {
			return "[ERROR]";
		}
	}
}
