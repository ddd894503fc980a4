package com.lanvalio.appkit.core;

/**
 * logMessage to log asynchronously to file.
 */
final class LogMessage {
    final String msg; // The message to handle.
    final long tid; // The thread id of execution.
    final StackTraceElement[] trace;  // The stack trace of execution.
    final long timestamp; // The timestamp of execution.

    LogMessage(long tid, StackTraceElement[] trace, String msg) {
        // Initialize all variables.
        this.tid = tid;
        this.trace = trace;
        this.msg = msg;
        // Taken on the logging thread at call time, so a queued write keeps the time of the call,
        // not the time of the write.
        this.timestamp = System.currentTimeMillis();
    }
}
