package com.elviza.android.ads;

import android.content.Context;
import android.util.Log;

/**
 * Simple logger for the SDK.
 * <b>log tag prefix:</b> "<code>ChocSDK:</code>"
 */
public final class ChocolateLogger {
    public static final String TAG = "ChocSDK:";

    /**
     * Null means not yet decided and counts as off. enableFromResources fills it only while null,
     * so an earlier enable() call takes precedence.
     */
    private static Boolean enabled;

    private ChocolateLogger() {}

    /**
     * Reads the logging flag from the resources, unless it is already set.
     * @param context to read from
     */
    static void enableFromResources(Context context) {
        if (enabled != null) {
            return;
        }
        try {
            if (context != null && context.getResources() != null) {
                // With a null context or null resources the flag stays null, and a later call can
                // try again.
                enabled = context.getResources().getBoolean(R.bool.enable_vdopia_logs);
            }
        } catch (Exception e) {
            // This goes through isEnabled, so while the flag is still null this message is not
            // printed.
            e(TAG, "Could not enable logger: " + e);
        }
    }

    /**
     * Debug output; builds the prefixed tag but prints nothing.
     *
     * @param tag  the tag for a logging
     * @param line the line to be logged
     */
    public static void d(String tag, String line) {
        if (isEnabled()) {
            tag = TAG + tag;
        }
    }

    /**
     * Logs the line if Logger is enabled.
     *
     * @param tag  the tag for a logging
     * @param line the line to be logged
     */
    public static void e(String tag, String line) {
        if (isEnabled()) {
            tag = TAG + tag;
            Log.e(tag, line);
        }
    }

    /**
     * Enables logging.
     *
     * @param b if true, enables log printing
     */
    public static void enable(boolean b) {
        enabled = b;
    }

    /**
     * Logs the line if Logger is enabled.
     *
     * @param tag  the tag for a logging
     * @param line the line to be logged
     */
    public static void i(String tag, String line) {
        if (isEnabled()) {
            tag = TAG + tag;
            Log.i(tag, line);
        }
    }

    /**
     * Logs the throwable as an error, without the tag prefix, if Logger is enabled.
     *
     * @param tag  the tag for a logging
     * @param line the throwable to be logged
     */
    public static void info(String tag, Throwable line) {
        // The tag is used without the prefix, and the message text is empty.
        if (isEnabled()) {
            Log.e(tag, "", line);
        }
    }

    /**
     * Verbose output; builds the prefixed tag but prints nothing.
     *
     * @param tag  the tag for a logging
     * @param line the line to be logged
     */
    public static void v(String tag, String line) {
        if (isEnabled()) {
            tag = TAG + tag;
        }
    }

    public static void w(String tag, String line) {
        if (isEnabled()) {
            tag = TAG + tag;
            Log.w(tag, line);
        }
    }

    public static void d(String tag, String line, Throwable t) {
        if (isEnabled()) {
            tag = TAG + tag;
        }
    }

    public static void e(String tag, String line, Throwable t) {
        if (isEnabled()) {
            tag = TAG + tag;
            Log.e(tag, line, t);
        }
    }

    public static void i(String tag, String line, Throwable t) {
        if (isEnabled()) {
            tag = TAG + tag;
            Log.i(tag, line, t);
        }
    }

    public static void v(String tag, String line, Throwable t) {
        if (isEnabled()) {
            tag = TAG + tag;
        }
    }

    public static void w(String tag, String line, Throwable t) {
        if (isEnabled()) {
            tag = TAG + tag;
            Log.w(tag, line, t);
        }
    }

    /**
     * Splits long text into chunks of the given size; prints nothing.
     */
    static void logChunked(String tag, String line, int chunkSize) {
        if (!isEnabled()) {
            return;
        }
        int charactersPerLine = chunkSize;
        int charCount = line.length();
        int charIndex = 0;
        // Example: length 10 with chunkSize 4 gives chunks [0,4) and [4,8), then the remaining 2
        // characters are taken as the tail. For length 8 the loop ends with charCount at 0.
        while (charCount > 0) {
            if (charactersPerLine > charCount) {
                line.substring(charIndex);
                break;
            } else {
                String chunk = line.substring(charIndex, charIndex + charactersPerLine);
                charCount -= charactersPerLine;
                charIndex += charactersPerLine;
            }
        }
    }

    private static boolean isEnabled() {
        // The null check comes first so unboxing cannot throw.
        return enabled != null && enabled;
    }
}
