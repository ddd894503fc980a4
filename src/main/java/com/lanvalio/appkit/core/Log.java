package com.lanvalio.appkit.core;

import android.content.Context;
import android.os.HandlerThread;

import com.lanvalio.appkit.core.utils.ManifestUtils;

/**
 * Log class encapsulating Android Log for both console and
 * file logging.
 */
public final class Log {

    /**
     * Logs name output.
     */
    private static final String LOG_OUTPUT_NAME = "jlog";
    /**
     * Instance of Log, initialized when context is passed to
     * {@link Log#getInstance(Context context)} method.
     */
    private static volatile Log instance = null;
    /**
     * Console logging flag.
     */
    private static volatile boolean CLOGGING = false;
    /**
     * File logging flag.
     */
    private static volatile boolean FLOGGING = false;
    /**
     * Handler for managing logging in concurrency.
     */
    private final LogHandler mHandler;

    /**
     * Initialize log with context provided.
     *
     * @param context the context
     */
    private Log(Context context) {
        Context application = context.getApplicationContext();
        // The thread is never quit, so it lives as long as the process.
        HandlerThread thread = new HandlerThread("LogThread");
        // The thread must be started before getLooper(), which returns null for a thread that is
        // not alive.
        thread.start();
        // Files land in "<files dir>/logs/", so the active file is ".../logs/jlog" and the rotated
        // one ".../logs/jlog.1".
        String dir = application.getFilesDir().toString() + "/logs/";
        mHandler = new LogHandler(thread.getLooper(), dir, LOG_OUTPUT_NAME);

        // The meta-data key names come from string resources, not from literals.
        String CLOGGING_NAME = application.getString(R.string.MANIFEST_CLOGGING_KEY);
        String FLOGGING_NAME = application.getString(R.string.MANIFEST_FLOGGING_KEY);
        // Both flags are static and only set here, so until init() runs they stay false: nothing
        // goes to the console or to the file.
        CLOGGING = ManifestUtils.getMetaDataBoolean(context, CLOGGING_NAME);
        FLOGGING = ManifestUtils.getMetaDataBoolean(context, FLOGGING_NAME);
    }

    /**
     * Get instance of log.
     *
     * @param context the Application Context needed for managing log in file.
     * @return the log instance.
     */
    public static synchronized Log getInstance(Context context) {
        // The first context passed wins; contexts given on later calls are ignored.
        if (instance == null) {
            instance = new Log(context);
        }
        return instance;
    }

    /**
     * Initialize log with context provided using {@link Log#getInstance(Context context)} method.
     *
     * @param context the context
     * @see Log#getInstance(Context context)
     */
    public static void init(Context context) {
        // Must run before any logging for the manifest flags to take effect.
        Log.getInstance(context);
    }

    /*
     * <b>WTF method</b>
     * with tag, msg
     * with tag, msg, tr
     */

    /**
     * Wrap Android Log "WTF" (What a Terrible Failure) report.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void wtf(String tag, String msg) {
        // buildMessage() reads frame 3 of this trace. On Android, frames 0 and 1 belong to the VM
        // and to Thread.getStackTrace(), frame 2 is this method and frame 3 is its caller. The
        // trace must therefore be taken directly in the public wrapper; adding another layer would
        // shift the reported caller.
        final Thread thread = Thread.currentThread();
        wtf(tag, msg, thread.getId(), thread.getStackTrace());
    }
    /**
     * Wtf method.
     *
     * @param tag         Used to identify the source of a log message. It usually identifies the
     *                    class or activity where the log call occurs.
     * @param msg         The message you would like logged.
     * @param currentTid  The thread id of execution.
     * @param traceArray  The stack trace of execution.
     */
    public static void wtf(String tag, String msg, long currentTid, StackTraceElement[] traceArray) {
        // The console flag is checked on every call. toFile() applies its own flag, so either
        // output can be on without the other.
        if (CLOGGING) {
            android.util.Log.wtf(tag, LogHandler.buildMessage(msg, currentTid, traceArray));
        }
        toFile(currentTid, traceArray, msg);
    }

    /**
     * Wrap Android Log "WTF" (What a Terrible Failure) report.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log
     */
    public static void wtf(String tag, String msg, Throwable tr) {
        // The thread id is that of the logging thread, while the caller name comes from the
        // exception's trace.
        wtf(tag, msg, Thread.currentThread().getId(), tr);
    }

    /**
     * Wtf method.
     *
     * @param tag         Used to identify the source of a log message. It usually identifies the
     *                    class or activity where the log call occurs.
     * @param msg         The message you would like logged.
     * @param currentTid  The thread id of execution.
     * @param tr          An exception to log.
     */
    public static void wtf(String tag, String msg, long currentTid, Throwable tr) {
        // tr must not be null. The caller shown is frame 3 of the exception's own trace, not the
        // place this method was called from.
        StackTraceElement[] traceArray = tr.getStackTrace();
        if (CLOGGING) {
            android.util.Log.wtf(tag,
                    LogHandler.buildMessage(msg, currentTid, traceArray)
            );
        }
        toFile(currentTid, traceArray, msg);
    }

    /*
     * <b>DEBUG level</b>
     * with tag, msg
     */

    /**
     * Wrap Android Log debug report.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        // The trace is captured here for the same frame-depth reason as in wtf(tag, msg).
        Thread thread = Thread.currentThread();
        d(tag, msg, thread.getId(), thread.getStackTrace());
    }

    /**
     * Debug method.
     *
     * @param tag         Used to identify the source of a log message. It usually identifies the
     *                    class or activity where the log call occurs.
     * @param msg         The message you would like logged.
     * @param currentTid  The thread id of execution.
     * @param traceArray  The stack trace of execution.
     */
    public static void d(String tag, String msg, long currentTid, StackTraceElement[] traceArray) {
        if (CLOGGING) {
            android.util.Log.d(tag, LogHandler.buildMessage(msg, currentTid, traceArray));
        }
        toFile(currentTid, traceArray, msg);
    }

    /*
     * <b>INFO level</b>
     * with tag, msg
     */

    /**
     * Wrap Android Log info report.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        Thread thread = Thread.currentThread();
        i(tag, msg, thread.getId(), thread.getStackTrace());
    }

    /**
     * Information method.
     *
     * @param tag         Used to identify the source of a log message. It usually identifies the
     *                    class or activity where the log call occurs.
     * @param msg         The message you would like logged.
     * @param currentTid  The thread id of execution.
     * @param traceArray  The stack trace of execution.
     */
    public static void i(String tag, String msg, long currentTid, StackTraceElement[] traceArray) {
        if (CLOGGING) {
            android.util.Log.i(tag, LogHandler.buildMessage(msg, currentTid, traceArray));
        }
        toFile(currentTid, traceArray, msg);
    }

    /*
     * <b>ERROR level</b>
     * with tag, msg
     * with tag, msg, tr
     */

    /**
     * Wrap Android Log error report.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg) {
        Thread thread = Thread.currentThread();
        e(tag, msg, thread.getId(), thread.getStackTrace());
    }

    /**
     * Error method.
     *
     * @param tag         Used to identify the source of a log message. It usually identifies the
     *                    class or activity where the log call occurs.
     * @param msg         The message you would like logged.
     * @param currentTid  The thread id of execution.
     * @param traceArray  The stack trace of execution.
     */
    public static void e(String tag, String msg, long currentTid, StackTraceElement[] traceArray) {
        if (CLOGGING) {
            android.util.Log.e(tag, LogHandler.buildMessage(msg, currentTid, traceArray));
        }
        toFile(currentTid, traceArray, msg);
    }


    /**
     * Wrap Android Log error report.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log
     */
    public static void e(String tag, String msg, Throwable tr) {
        e(tag, msg, Thread.currentThread().getId(), tr);
    }

    /**
     * Error method.
     *
     * @param tag         Used to identify the source of a log message. It usually identifies the
     *                    class or activity where the log call occurs.
     * @param msg         The message you would like logged.
     * @param currentTid  The thread id of execution.
     * @param tr          An exception to log.
     */
    public static void e(String tag, String msg, long currentTid, Throwable tr) {
        StackTraceElement[] traceArray = tr.getStackTrace();
        if (CLOGGING) {
            // Only this variant hands tr to the console log as well, so its stack trace is printed
            // there. The file gets only the message line.
            android.util.Log.e(tag, LogHandler.buildMessage(msg, currentTid, traceArray), tr);
        }
        toFile(currentTid, traceArray, msg);
    }

    /*
     * <b>VERBOSE level</b>
     * with tag, msg
     */

    /**
     * Wrap Android Log verbose report.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void v(String tag, String msg) {
        Thread thread = Thread.currentThread();
        v(tag, msg, thread.getId(), thread.getStackTrace());
    }

    /**
     * Verbose method.
     *
     * @param tag         Used to identify the source of a log message. It usually identifies the
     *                    class or activity where the log call occurs.
     * @param msg         The message you would like logged.
     * @param currentTid  The thread id of execution.
     * @param traceArray  The stack trace of execution.
     */
    public static void v(String tag, String msg, long currentTid, StackTraceElement[] traceArray) {
        if (CLOGGING) {
            android.util.Log.v(tag, LogHandler.buildMessage(msg, currentTid, traceArray));
        }
        toFile(currentTid, traceArray, msg);
    }

    /*
     * <b>WARNING level</b>
     * with tag, msg
     */

    /**
     * Wrap Android Log warning report.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        Thread thread = Thread.currentThread();
        w(tag, msg, thread.getId(), thread.getStackTrace());
    }

    /**
     * Warning method.
     *
     * @param tag         Used to identify the source of a log message. It usually identifies the
     *                    class or activity where the log call occurs.
     * @param msg         The message you would like logged.
     * @param currentTid  The thread id of execution.
     * @param traceArray  The stack trace of execution.
     */
    public static void w(String tag, String msg, long currentTid, StackTraceElement[] traceArray) {
        if (CLOGGING) {
            android.util.Log.w(tag, LogHandler.buildMessage(msg, currentTid, traceArray));
        }
        toFile(currentTid, traceArray, msg);
    }

    /*
     * <b>PRINTLN method</b>
     * with tag, msg
     * with tag, tr
     */

    /**
     * Wrap Android Log println (low-level logging output) method.
     *
     * @param priority The priority/type of this log message.
     * @param tag      Used to identify the source of a log message. It usually identifies the class
     *                 or activity where the log call occurs.
     * @param msg      The message you would like logged.
     */
    public static void println(int priority, String tag, String msg) {
        Thread thread = Thread.currentThread();
        println(priority, tag, msg, thread.getId(), thread.getStackTrace());
    }

    /**
     * Println method.
     *
     * @param priority    The priority/type of this log message.
     * @param tag         Used to identify the source of a log message. It usually identifies the
     *                    class or activity where the log call occurs.
     * @param msg         The message you would like logged.
     * @param currentTid  The thread id of execution.
     * @param traceArray  The stack trace of execution.
     */
    public static void println(int priority, String tag, String msg,
            long currentTid, StackTraceElement[] traceArray) {
        if (CLOGGING) {
            android.util.Log.println(priority,
                    tag, LogHandler.buildMessage(msg, currentTid, traceArray));
        }
        toFile(currentTid, traceArray, msg);
    }

    /**
     * Wrap Android Log println (low-level logging output) method.
     *
     * @param priority The priority/type of this log message.
     * @param tag      Used to identify the source of a log message. It usually identifies the class
     *                 or activity where the log call occurs.
     * @param tr       An exception to log
     */
    public static void println(int priority, String tag, Throwable tr) {
        // Both the thread id and the trace are fixed here, before any further call adds frames.
        println(priority, tag, Thread.currentThread().getId(), tr);
    }

    /**
     * Println method.
     *
     * @param priority    The priority/type of this log message.
     * @param tag         Used to identify the source of a log message. It usually identifies the
     *                    class or activity where the log call occurs.
     * @param currentTid  The thread id of execution.
     * @param tr          An exception to log.
     */
    public static void println(int priority, String tag, long currentTid, Throwable tr) {
        StackTraceElement[] traceArray = tr.getStackTrace();
        if (CLOGGING) {
            // The console line always goes out at error level, whatever priority is passed, with
            // an empty message part.
            android.util.Log.e(
                    tag,
                    LogHandler.buildMessage("", currentTid, traceArray),
                    tr
            );
        }
        // The file line carries an empty message, so only the time, thread id and caller identify
        // it.
        toFile(currentTid, traceArray, "");
    }

    /**
     * Tag and level are ignored; the answer is just the console flag.
     */
    public static boolean isLoggable(String tag, int level) {
        return CLOGGING;
    }

    /**
     * Posts a message to a log handler.
     *
     * @param log the incoming log message.
     */
    private void post(LogMessage log) {
        // Messages are written on the log thread, in the order they were posted.
        mHandler.post(log);
    }

    /**
     * Sets a given message to a log handler.
     *
     * @param currentTid The thread id of execution.
     * @param traceArray The stack trace of execution.
     * @param msg        The message you would like logged.
     */
    private static void toFile(long currentTid, StackTraceElement[] traceArray, String msg) {
        // Calls made before init() are dropped silently, even when file logging is enabled.
        if (FLOGGING && instance != null) {
            instance.post(new LogMessage(currentTid, traceArray, msg));
        }
    }


    /**
     * Create a string w/ a well formatted caller function ie: "Constructor.myDoSomething()"
     *
     * @return the formatted string.
     */
    public static String getCaller() {
        // Reports the caller's caller. If Foo.a() calls Bar.b() and b() calls getCaller(), the
        // result is "Foo.a()".
        return getCaller(Thread.currentThread().getStackTrace());
    }

    /**
     * Create a string w/ a well formatted caller function ie: "Constructor.myDoSomething()".
     *
     * @param trace thread caller trace
     * @return the formatted string.
     */
    public static String getCaller(StackTraceElement[] trace) {
        // one frame deeper than the depth used by buildMessage()
        return LogHandler.getCaller(trace, 4);
    }

}
