/*
 * Formats text for log lines: traceInfo reads the current stack to name a calling site, and
 * formatBytes renders part of a byte array as numbers separated by spaces.
 */
package unnamed;

import java.util.Locale;

/**
 * Text for log lines: where a call came from, and bytes as a readable list.
 */
public final class LogFormatter {

    private LogFormatter() {
    }

    /** "Class.method(File:line)" of the method that called the one asking. */
    public static String traceInfo() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length < 3) return "";
        // Index 0 is traceInfo itself and 1 is its caller, so 2 is the method one level further
        // out; a stack with fewer than three frames gives an empty string.
        StackTraceElement caller = trace[2];
        String cls = caller.getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + caller.getMethodName()
                + "(" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
    }

    /**
     * The first length bytes of data, after the title when there is one, in hex ("0a ff") or as
     * unsigned decimals ("10 255").
     */
    public static String formatBytes(String title, boolean hex, byte[] data, int length) {
        StringBuilder sb = new StringBuilder(title == null ? "" : title);
        int count = data == null ? 0 : Math.min(length, data.length);
        for (int i = 0; i < count; i++) {
            // A space goes before every byte but the first, and before the first as well when a
            // title was given: title "rx" with bytes 10 and -1 in hex gives "rx 0a ff".
            if (i > 0 || sb.length() > 0) sb.append(' ');
            // & 0xFF turns the signed byte -1 into 255, so hex output is always two digits and
            // decimal output is never negative.
            sb.append(String.format(Locale.ENGLISH, hex ? "%02x" : "%d", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
