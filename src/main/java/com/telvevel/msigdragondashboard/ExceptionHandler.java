package com.telvevel.msigdragondashboard;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace, then hands it on to the handler that was the
 * default when this one was made.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity myContext;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public ExceptionHandler(Activity context) {
        myContext = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Log.e("ExceptionHandler", myContext.getClass().getSimpleName() + ": uncaught exception in "
                + thread.getName(), exception);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        }
    }
}
