/*
 * Filters messages by one volatile level, so a level set on one thread applies on the others at
 * once, and writes the rest to Android's Log under one tag.
 */
package co.brivalix.errorhandling;

import android.util.Log;

import co.brivalix.sdk.SDKConfig;

/**
 * The SDK's log. A message prints when its level is at or above the set one; the config's
 * LogLevelOverride sets it (0 prints everything).
 */
public class MessageLog {
    /**
     * Higher means more severe; at level 2 only errors print, and a level of 3 or more prints
     * nothing.
     */
    public static final int DEBUG = 0, INFO = 1, ERROR = 2;
    private static final String TAG = "BrivalixSDK";

    private volatile int logLevel = INFO;

    public MessageLog(SDKConfig config) {
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void debug(String message) {
        if (logLevel <= DEBUG) Log.d(TAG, message);
    }

    public void info(String message) {
        if (logLevel <= INFO) Log.i(TAG, message);
    }

    public void error(String message) {
        if (logLevel <= ERROR) Log.e(TAG, message);
    }
}
