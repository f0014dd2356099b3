/*
 * Writes timestamped log entries to the Android log and to a text file in the app directory
 * through one lazily created instance. checkInit opens the file writer and rotates the file into a
 * single backup once it passes the size limit; until a writer is open, w, e and l log nothing
 * anywhere. Static methods forward to synchronized instance methods sharing one StringBuilder and
 * Calendar, and each entry is appendHead's stamp plus a level mark and message, flushed at once.
 */
package com.bravatro.weibo.common;

import android.util.Log;

import com.bravatro.weibo.config.MyEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public class Logger {

	public final static boolean DEBUG_ABLE = false;

	public final static int RELEASE = 0;
	public final static int ERROR = 1;
	public final static int WARN = 2;
	public final static int DEBUG = 3;

	public final static String LOG_TXT = "log.txt";

	private static final String TAG = "vlook";

	/**
	 * The static methods dereference this directly, so getThis must run first.
	 */
	static Logger instance;

	public static boolean isDebug() {
		return RELEASE > 0;
	}
	
	public static boolean isErr(){
		return ERROR>0;
	}

	/**
	 * Null until checkInit opens the file, and again after close.
	 */
	FileWriter fileWriter = null;
	StringBuilder stringBuilder = new StringBuilder();
	Calendar calendar = Calendar.getInstance();

	private Logger() {
	}

	public static Logger getThis() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public void checkInit() {

		// 524288 bytes; a 600000-byte log.txt is rotated on the next call.
		final long LOGTXT_MAX_SIZE = 0x80000;
		String path = MyEnvironment.APP_PATH;

		File logfile = new File(path, LOG_TXT);
		if (logfile.length() > LOGTXT_MAX_SIZE) {
			// Closing first makes the block below open a fresh log.txt, and deleting the old
			// backup keeps only one generation.
			close();
			new File(path, "log_preve.txt").delete();
			logfile.renameTo(new File(path, "log_preve.txt"));
		} else if (fileWriter != null && !logfile.exists()) {
			close();
		}
		try {
			// Append mode keeps earlier entries; on failure the writer stays null and file logging
			// is skipped.
			if (fileWriter == null) {
				fileWriter = new FileWriter(logfile, true);
			}
		} catch (IOException err) {
			err.printStackTrace();
		}
	}

	public static void println() {
		instance._println();
	}

	public synchronized void _println() {
		try {
			if (fileWriter != null) {
				fileWriter.write("\r\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void d(String msg) {
		if (DEBUG_ABLE)
			instance._d(msg);
	}

	static final int OMIT_MAX = 500;

	public synchronized void _d(String msg) {

		if (msg == null)
			msg = "null";

		else if (msg.length() > OMIT_MAX) {
			msg = msg.substring(0, OMIT_MAX / 2)
					+ " \r\n other omitted.............";
		}

		Log.d(TAG, msg);
		appendHead();
		stringBuilder.append(" D  ").append(msg);
		try {
			fileWriter.write(stringBuilder.toString());
			fileWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void w(String msg) {
		if (instance.fileWriter != null)
			instance._w(msg);
	}

	public synchronized void _w(String msg) {
		if (msg == null)
			msg = "null";
		Log.w(TAG, msg);
		appendHead();
		stringBuilder.append(" W ").append(msg);

		try {
			fileWriter.write(stringBuilder.toString());
			fileWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void e(String msg) {
		if (instance.fileWriter != null)
			instance._e(msg);
	}

	public synchronized void _e(String msg) {
		if (msg == null)
			msg = "null";
		Log.e(TAG, msg);
		appendHead();
		stringBuilder.append(" E ").append(msg);
		try {
			fileWriter.write(stringBuilder.toString());
			fileWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void e(Throwable exception) {
		if (instance.fileWriter != null)
			instance._e(exception);
	}

	public synchronized void _e(Throwable exception) {
		// The Android log gets only a notice; the full trace goes to standard error and the file.
		Log.e(TAG, "throwable exist ,check info in all messages.");
		exception.printStackTrace();
		appendHead();
		stringBuilder.append(" E ").append("\r\n");

		try {
			fileWriter.write(stringBuilder.toString());
			// This PrintWriter writes through the same FileWriter, so the flush below outputs
			// header and trace together.
			exception.printStackTrace(new PrintWriter(fileWriter));
			fileWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void l(String errMsg, Throwable exception) {
		if (instance.fileWriter != null)
			instance._l(errMsg, exception);
	}

	public synchronized void _l(String errMsg, Throwable exception) {

		exception.printStackTrace();
		appendHead();
		// The same text, with a shortened trace, goes to the Android log and the file.
		stringBuilder.append(" ES ");
		if (errMsg != null)
			stringBuilder.append(errMsg).append("\r\n");

		try {
			printSimpleStatceTrace(exception);
			Log.e(TAG, stringBuilder.toString());
			fileWriter.write(stringBuilder.toString());
			fileWriter.flush();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public synchronized void close() {
		if (fileWriter != null) {
			try {
				fileWriter.close();
				fileWriter = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the shared builder and starts the entry with a line break and an unpadded
	 * day-of-month hour:minute:second:millisecond stamp, such as "7 14:5:9:30".
	 */
	private void appendHead() {
		stringBuilder.setLength(0);
		if (calendar != null) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			stringBuilder.append("\r\n").append(calendar.get(Calendar.DATE))
					.append(" ").append(calendar.get(Calendar.HOUR_OF_DAY))
					.append(":").append(calendar.get(Calendar.MINUTE))
					.append(":").append(calendar.get(Calendar.SECOND))
					.append(":").append(calendar.get(Calendar.MILLISECOND));
		}
	}

	/**
	 * Keeps the exception's text, only the first frame whose class starts with the fixed prefix,
	 * and the cause's text without its frames.
	 */
	private void printSimpleStatceTrace(Throwable exception) {
		stringBuilder.append(exception).append("\r\n");
		StackTraceElement[] elements = exception.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i].getClassName().startsWith("com.funin")) {
				stringBuilder.append("\tat ").append(elements[i])
						.append("\r\n");
				break;
			}
		}

		Throwable cause = exception.getCause();
		if (cause != null)
			stringBuilder.append("Caused by: ").append(cause).append("\r\n");
	}
}
