/*
 * Static helpers that send error and debug messages to the Android log under one shared tag.
 */
package net.soldarix.consentrequester;

import android.util.Log;

public class Utils {
    
    private static final String LOG_TAG = "Studio-CS";

    Utils() {}
    
    public static void ExceptionLog(String message, Throwable e) {
        Log.e(LOG_TAG, message, e);
    }
    
    public static void DebugLog(String message) {
        Log.d(LOG_TAG, message);
    }
}
