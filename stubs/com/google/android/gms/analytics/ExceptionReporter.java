package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' ExceptionReporter (play-services-analytics, not served on Maven
 * Central): reports nothing and hands the exception on to the handler it wraps, if any.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler original;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original,
            Context context) {
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (original != null) {
            original.uncaughtException(thread, ex);
        }
    }
}
