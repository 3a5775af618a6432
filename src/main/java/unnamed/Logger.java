/*
 * Thin wrappers over android.util.Log that build each message first and then hand it to Log at
 * debug, info, warn or error level; log simply forwards to debug.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

/**
 * The app's log: a tag, a format and its arguments, written through android.util.Log at the
 * level the method names.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    /** AircraftMapView's name for debug. */
    public static void log(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    /** A message without arguments is written as it is, so a '%' in it needs no escape. */
    private static String format(String format, Object... args) {
        // A null format with no arguments becomes the text "null". With arguments, a malformed
        // format makes String.format throw. Locale.ENGLISH keeps decimal points as '.' whatever
        // the device language.
        if (args == null || args.length == 0) return String.valueOf(format);
        return String.format(Locale.ENGLISH, format, args);
    }
}
