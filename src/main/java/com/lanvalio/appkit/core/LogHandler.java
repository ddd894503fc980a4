package com.lanvalio.appkit.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An handler to manage Logs.
 * <p/>
 * <p><p/>
 * The aim is to handle:
 * <ul>
 * <li>Sending logs to a file</li>
 * <li>File name management</li>
 * <li>File rotation management</li>
 * </ul>
 */
final class LogHandler extends Handler {

    /**
     * 4 MiB, i.e. 4,194,304 bytes. The size is checked after each write, so the file can exceed
     * this by one line before it is rotated.
     */
    private static final long MAX_LOG_SIZE = 1024 * 1024 * 4;

    private final String mLogdir;
    private final String mLogName;
    private final Date mDate;
    private final SimpleDateFormat mFormatter;
    private File mFile = null;
    private BufferedWriter mWriter = null;

    /**
     * Create a new instance of the Log Manager.
     * <p/>
     * <p>
     * Configure here the log directory of the application
     * </p>
     *
     * @param looper  the thread looper
     * @param logDir  path of log directory
     * @param logName name of the log
     */
    LogHandler(Looper looper, String logDir, String logName) {
        super(looper);

        // Initialize variables
        mLogdir = logDir;
        mLogName = logName;
        // One Date and one formatter are reused for every line. SimpleDateFormat is not
        // thread-safe, but handleLog() only ever runs on this handler's thread.
        mDate = new Date();
        // Locale.US keeps the digits ASCII whatever the device locale.
        mFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    }

    /**
     * Create a string w/ a well formatted caller function ie: "Constructor.myDoSomething()"
     *
     * @param stackTrace thread caller trace
     * @param offset     offset to be applied depending on the level inside the code
     * @return the formatted string.
     */
    static String getCaller(StackTraceElement[] stackTrace, int offset) {
        String fct = "<unknown>";
        String cls = "<unknown>";

        // The trace needs at least offset + 1 frames. Otherwise the result is
        // "<unknown>.<unknown>()".
        if ((stackTrace != null) && (stackTrace.length >= offset + 1)) {
            fct = stackTrace[offset].getMethodName();
            cls = stackTrace[offset].getClassName();
            // Strips a trailing "$" plus digits, then the package. For example, "a.b.Foo$2"
            // becomes "a.b.Foo" and then "Foo". A named inner class such as "Foo$Bar" keeps its
            // "$".
            cls = cls.replaceAll("\\$\\d*$", "");
            cls = cls.substring(cls.lastIndexOf('.') + 1);
        }
        return cls + "." + fct + "()";
    }

    static String buildMessage(String msg, long tid, StackTraceElement[] stacktrace) {
        // For example, tid 12, caller Foo.bar() and msg "hi" give "[12] Foo.bar(): hi".
        return String.format(Locale.US, "[%d] %s: %s", tid, getCaller(stacktrace, 3), msg);
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast assumes every message on this handler was sent through post().
        final LogMessage logMessage = (LogMessage) msg.obj;
        handleLog(logMessage);
    }

    /**
     * Post a message to this log handler.
     *
     * @param log the new log to write
     */
    void post(LogMessage log) {
        sendMessage(obtainMessage(0, log));
    }

    /**
     * Handle log.
     *
     * @param log message to be logged.
     */
    private void handleLog(LogMessage log) {
        if (mFile == null) {
            mFile = new File(mLogdir, mLogName);
        }

        if (mWriter == null) {
            try {
                // Append mode keeps earlier content across restarts.
                mWriter = new BufferedWriter(new FileWriter(mFile, true));
            } catch (Throwable e) {
                android.util.Log.e("Log", "Exception while creating writer", e);
                // The message is lost; the writer is tried again with the next message.
                return;
            }
        }

        String line;

        mDate.setTime(log.timestamp);
        line = mFormatter.format(mDate);
        line += " - ";
        line += buildMessage(log.msg, log.tid, log.trace);

        try {
            mWriter.write(line);
            mWriter.newLine();
            mWriter.flush();
        } catch (Throwable e) {
            android.util.Log.e("Log", "writer exception", e);
        }

        try {
            // An empty file after a write means the write failed. The writer is reset so the next
            // message reopens it.
            if (mFile.length() == 0) {
                mWriter.close();
                mFile = null;
                mWriter = null;

            } else if (mFile.length() > MAX_LOG_SIZE) {
                // The writer must be closed before the rename. If the rename fails, the old ".1"
                // is deleted so the next rotation can take its place; meanwhile the active file
                // keeps growing.
                mWriter.close();

                File oldLog = new File(mLogdir, mLogName + ".1");
                if (!mFile.renameTo(oldLog)) {
                    android.util.Log.w("LOG", "Unable to rename old log file");
                    if (!oldLog.delete()) {
                        android.util.Log.w("LOG", "Unable to delete old log file");
                    }
                }
                mFile = null;
                mWriter = null;
            }

        } catch (Throwable e) {
            android.util.Log.e("Log", "House keeping exception", e);
            // Resetting both fields forces a fresh open on the next message.
            mFile = null;
            mWriter = null;
        }
    }
}
