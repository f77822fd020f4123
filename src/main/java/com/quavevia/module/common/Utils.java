/*
 * Static helpers shared by the module: Base64 and hex conversion, file checks, reads and writes in
 * the app's private storage, stack-trace text for logging, thread detection and random strings.
 * The methods share no state, and several of the file and conversion helpers report failure with
 * false or null instead of throwing.
 */
package com.quavevia.module.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.SecureRandom;

public class Utils {
	
	// Directories where an su binary may be found
	public static final String[] suPaths = { "/data/local/", "/data/local/bin/",
			"/data/local/xbin/", "/sbin/", "/system/bin/", "/system/bin/.ext/",
			"/system/bin/failsafe/", "/system/sd/xbin/",
			"/system/usr/we-need-root/", "/system/xbin/" };
	
	public static byte[] base64Decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	public static String base64Encode(byte[] data) {
		// Base64.DEFAULT breaks its output into lines, so the newlines are removed to give one
		// continuous string.
		return Base64.encodeToString(data, Base64.DEFAULT).replaceAll("\n", "");
	}
	
	public static String byte2Hex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (byte b : data) {
			// A negative byte prints as its unsigned value, so -1 becomes "FF" and the bytes {1,
			// -1} give "01FF".
			sb.append(String.format("%02X", b));
		}
		return sb.toString();

	}

	public static byte[] hex2Bytes(String data) {
		try {
			// Add something to make BigInteger always positive
			BigInteger bi = new BigInteger("10" + data, 16);
			byte[] withPrefix = bi.toByteArray();
			// Remove the first byte
			byte[] bytes = new byte[withPrefix.length - 1];
			System.arraycopy(withPrefix, 1, bytes, 0, bytes.length);
			return bytes;
		} catch (Exception e) {

		}
		return null;
	}
	
	/**
	 * Creates the missing parent directories of path, not path itself, recursing up to the first
	 * ancestor that already exists as a directory.
	 */
	public static void createPath(File path) {
		if (path == null)
			return;

		File parent = path.getParentFile();
		if (parent == null)
			return;

		if (isFileExist(parent, true))
			return;

		createPath(parent);
		parent.mkdirs();
	}

	public static boolean deleteFile(String path) {
		try {
			File file = new File(path);
			return file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String getStackTrace(Throwable tr) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		tr.printStackTrace(printWriter);
		return writer.toString();
	}

	public static String inputStreamToString(InputStream stream)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		// readLine strips line terminators, so the lines are joined with nothing between them.
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		br.close();
		return sb.toString();
	}

	public static boolean isFileExist(File path, boolean isDirectory) {
		if (path == null)
			return false;

		return path.exists() && isDirectory == path.isDirectory();
	}

	// Exists and is not empty
	public static boolean isFileExist(String path) {
		File file = new File(path);
		return file.exists() && file.length() > 0L;
	}

	public static boolean isFileExist(String path, boolean isDirectory) {
		File file = new File(path);
		return file.exists() && isDirectory == file.isDirectory();
	}

	public static boolean isMoreThanEqualSDK16() {
		return true;
	}

	public static boolean isMoreThanEqualSDK21() {
		return true;
	}

	public static boolean isMoreThanEqualSDK22() {
		return true;
	}

	public static boolean isMoreThanEqualSDK23() {
		return true;
	}

	public static boolean isParentPathExist(File path) {
		if (path == null)
			return false;

		File parent = path.getParentFile();
		// A path with no parent component, such as a bare file name, counts as having its parent
		// present.
		if (parent == null)
			return true;

		return parent.exists() && parent.isDirectory();
	}

	public static boolean isUIThread() {
		// A thread without a looper gets null from myLooper and so reads as not the UI thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	@SuppressLint("TrulyRandom")
	public static String randomString(int len) {
		final String ALLOWED_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		SecureRandom rnd = new SecureRandom();

		// Each character is drawn uniformly from the 62 letters and digits, and a len of 0 gives
		// an empty string.
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(ALLOWED_CHARACTERS.charAt(rnd.nextInt(ALLOWED_CHARACTERS
					.length())));

		return sb.toString();
	}

	public static byte[] readFileFromContext(Context context, String filename) {
		byte[] data;
		FileInputStream fis = null;
		try {
			File file = context.getFileStreamPath(filename);
			if (file == null)
				return null;

			// length() is 0 for a file that does not exist, so both missing and empty files return
			// null.
			long length = file.length();
			// No file or it is empty
			if (length <= 0L)
				return null;

			fis = context.openFileInput(filename);
			data = new byte[(int) length];
			fis.read(data);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}

		return data;
	}

	/**
	 * mode is passed straight to openFileOutput; the result is true only when write and flush both
	 * succeed, and a failure while closing does not change it.
	 */
	public static boolean writeFileFromContext(Context context, String filename, int mode, byte[] data) {
		boolean ok = false;

		FileOutputStream foutput = null;
		try {
			foutput = context.openFileOutput(filename, mode);
			foutput.write(data);
			foutput.flush();
			ok = true;
		} catch (IOException e) {
		} finally {
			try {
				if (foutput != null)
					foutput.close();
			} catch (IOException e) {
			}
		}

		return ok;
	}
}
