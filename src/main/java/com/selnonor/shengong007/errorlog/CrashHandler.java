/*
 * Singleton that init installs as the default handler for uncaught exceptions. On a crash it
 * writes the record to the log file, then passes the exception on to whichever handler was the
 * default before init.
 */
package com.selnonor.shengong007.errorlog;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 全局未捕获异常处理：把崩溃的时间、线程和异常堆栈追加写入应用私有目录下的日志文件
 * files/crash.log（即context.getFilesDir()/crash.log），再交给原来的默认处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String LOG_FILE = "crash.log";
	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();
	private Context mContext;
	// 系统默认的异常处理器
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// 重复init时不把自己当作原来的处理器
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Append mode keeps earlier crash records. mContext must have been set by init before
			// a crash reaches this point.
			PrintWriter pw = new PrintWriter(new FileWriter(new File(mContext.getFilesDir(), LOG_FILE), true));
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + thread.getName());
			ex.printStackTrace(pw);
			pw.println();
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no earlier handler, nothing further runs after the log is written.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
