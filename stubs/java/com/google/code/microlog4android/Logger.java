/*
 * Stand-in for microlog4android's Logger (that library is served by no registry reached here):
 * only the members the app calls, logging through android.util.Log.
 */
package com.google.code.microlog4android;

import android.util.Log;

public class Logger {
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void debug(Throwable t) {
        Log.d(tag, String.valueOf(t.getMessage()), t);
    }
}
