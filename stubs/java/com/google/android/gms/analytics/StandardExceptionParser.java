/*
 * Stand-in for the analytics service's exception parser (the analytics service is not rebuilt
 * here): describes an exception by its class, where it was thrown and the thread.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable throwable) {
        StackTraceElement[] trace = throwable.getStackTrace();
        String where = trace.length == 0 ? "" : " (@" + trace[0].getClassName() + ":"
                + trace[0].getMethodName() + ":" + trace[0].getLineNumber() + ")";
        return throwable.getClass().getSimpleName() + where + " {" + threadName + "}";
    }
}
