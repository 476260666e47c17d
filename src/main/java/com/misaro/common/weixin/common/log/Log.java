/*
 * Wraps a log4j logger. Static methods write a message at a level, or build message text from the
 * caller's location or an exception's stack trace. An instance gathers a titled block of lines
 * that the caller fetches with get() and writes in one go.
 */
package com.misaro.common.weixin.common.log;

import com.misaro.common.weixin.common.WXGlobal;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 日志：先按标题逐行收集，再一次写出
 */
public class Log {

	public static final Level INFO = Level.INFO;
	public static final Level Err = Level.ERROR;

	private static Logger logger = Logger.getLogger(Log.class);

	/**
	 * StringBuffer is synchronized, so appends from several threads do not interleave within one
	 * call.
	 */
	private StringBuffer sb = new StringBuffer();

	public Log(String title) {
		// The title is framed by WXGlobal.SPLIT_TYPE1 on both sides, and every line ends in CRLF
		// whatever the platform.
		sb.append(WXGlobal.SPLIT_TYPE1 + title + WXGlobal.SPLIT_TYPE1 + "\r\n");
	}

	//追加一行
	public Log append(String line) {
		sb.append(line + "\r\n");
		return this;
	}

	//标题及所有行
	public String get() {
		return sb.toString();
	}

	//按级别写日志
	public static void writeLogForNormal(Level level, String msg) {
		logger.log(level, msg);
	}

	//日志内容前加上调用位置
	public static String getInfo(String msg) {
		// Index 0 is getStackTrace itself and 1 is this method, so 2 is whoever called getInfo.
		StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
		return caller.getClassName() + "." + caller.getMethodName() + "：" + msg;
	}

	//异常的堆栈信息
	public static String getInfo(Exception e) {
		StringWriter sw = new StringWriter();
		// The whole trace, including causes, is printed into the in-memory writer and returned as
		// one string.
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
