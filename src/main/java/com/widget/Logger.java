/*
 * Writes log messages both to Android logcat and to log.txt in LibApp.CACHE_DIR, through one
 * lazily created instance. Each message method rebuilds the shared stringBuilder from a timestamp
 * header made by appendHead, then writes and flushes it; the instance methods are synchronized
 * because that builder and the writer are shared. checkValid rotates the file past 1 MiB into a
 * single previous-log file. The static wrappers forward only when LogLevel reaches WARN, and
 * LogLevel is a constant WARN.
 */
package com.widget;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * 
 * 日志输出类。
 */
public class Logger {

	public static final String LOG_TXT = "log.txt";
	public static final String TAG = "HiMovie";
	public static final int WARN = 2;
	public static final int DEBUG = 3; 
	/**
	 * Messages longer than this are cut to half of it in _d.
	 */
	static final int OMIT_MAX	= 1024;		//省略最大长度

	/**
	 * Fixed at WARN, so isDebug returns false and the w, e and l wrappers always forward.
	 */
	static final int LogLevel = WARN;
	
	public static boolean isDebug(){
		return LogLevel >= DEBUG;
	}
	static Logger instance;

	FileWriter fileWriter = null;
	StringBuilder stringBuilder = new StringBuilder();
	Calendar calendar = Calendar.getInstance();

	private Logger() {
	}

	/**
	 * The first call also opens the file, so LibApp.CACHE_DIR must already be set.
	 */
	public static Logger getThis() {
		if (instance == null) {
			instance = new Logger();
			instance.checkValid();
		}

		return instance;
	}

	/** 检查并管理log文件 */
	public void checkValid() {
		String dir = LibApp.CACHE_DIR;
 
		File file = new File(dir, LOG_TXT);
		// Past 1024*1024 bytes the writer is closed, the old backup is deleted and the current
		// file is renamed to it; the FileWriter opened below then starts a new log.txt.
		if (file.length() > 1024 * 1024) {
			close();
			new File(dir, "log_preve" + ".txt").delete();//delete old
			file.renameTo(new File(dir, "log_preve" + ".txt"));
		} else if(fileWriter!=null && !file.exists()){
			close();
		}
		try {
			if (fileWriter == null)
				fileWriter = new FileWriter(file, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void println() {
		getThis()._println();
	}

	public synchronized void _println() {
		try {
			if (fileWriter != null)
				fileWriter.write("\r\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void d(String msg) {
	}

	public synchronized void _d(String msg) {
		if(msg==null) msg="null";
		// For example, a 3000-character message keeps its first 512 characters plus an omission
		// note.
		if(msg.length() >OMIT_MAX ) msg = msg.substring(0, OMIT_MAX/2) + " \r\n other omitted.............";
		Log.i(TAG, (msg.length() > 0) ? msg : "not null len0");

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
		if(LogLevel >=WARN) getThis()._w(msg);
	}
	public synchronized void _w(String msg) {
		if(msg==null) msg="null";
		Log.w(TAG, msg );

		appendHead();
		stringBuilder.append(" W ").append(msg);
		try {
			if (fileWriter != null) {
				fileWriter.write(stringBuilder.toString());
				fileWriter.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void e(String msg) {
		if(LogLevel >=WARN) getThis()._e(msg);
	}

	public synchronized void _e(String msg) {
		if(msg==null) msg="null";
		Log.e(TAG, msg);

		appendHead();
		stringBuilder.append(" E ").append(msg);
		try {
			if (fileWriter != null) {
				fileWriter.write(stringBuilder.toString());
				fileWriter.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void e(Throwable e) {
		if(LogLevel >=WARN) getThis()._e(e);
	}

	public synchronized void _e(Throwable e) {
		Log.e(TAG, "throwable exist ,check info in all messages.");
		e.printStackTrace();

		appendHead();
		stringBuilder.append(" E ").append("\r\n");
		try {
			fileWriter.write(stringBuilder.toString());
			// The stack trace goes to the file through a PrintWriter wrapping the same writer,
			// right after the header.
			e.printStackTrace(new PrintWriter(fileWriter));
			fileWriter.flush();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/** 输出指定信息s 并打印简要的调用栈（仅com.funin开头的） */
	public static void l(String msg, Throwable e) {
		if(LogLevel >=WARN) getThis()._l(msg, e);
	}
	public synchronized void _l(String msg, Throwable e) {
		e.printStackTrace();
		appendHead();
		stringBuilder.append(" ES ");
		if (msg != null)
			stringBuilder.append(msg).append("\r\n");
		try {
			printSimpleStatceTrace(e);
			Log.e(TAG, stringBuilder.toString());
			fileWriter.write(stringBuilder.toString());
			fileWriter.flush();
		} catch (Exception e1) {
			e1.printStackTrace();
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

	private void appendHead() {
		stringBuilder.setLength(0);
		if (calendar != null) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			// The header starts a new line and holds the day of month and the time down to
			// milliseconds, without padding, e.g. 7 14:5:9:42.
			stringBuilder.append("\r\n")
					.append(calendar.get(Calendar.DAY_OF_MONTH))
					.append(" ").append(calendar.get(Calendar.HOUR_OF_DAY))
					.append(":").append(calendar.get(Calendar.MINUTE))
					.append(":").append(calendar.get(Calendar.SECOND))
					.append(":").append(calendar.get(Calendar.MILLISECOND));
		}
	}

	/**
	 * Appends the throwable, only the first stack frame whose class name starts with the given
	 * prefix, and the direct cause without its stack.
	 */
	private void printSimpleStatceTrace(Throwable e) {
		stringBuilder.append(e).append("\r\n");
		StackTraceElement[] arr = e.getStackTrace();
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].getClassName().startsWith("com.funin")) {
				stringBuilder.append("\tat ").append(arr[i]).append("\r\n");
				break;
			}
		}
		Throwable t = e.getCause();
		if (t != null)
			stringBuilder.append("Caused by: ").append(t).append("\r\n");

	}
}
