/*
 * Reads and writes typed settings in one private SharedPreferences file. The runtime type of the
 * default picks the getter in get, and the runtime type of the value picks the putter in put. A
 * key must therefore always be read with a default of the type it was written with.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in one SharedPreferences file. get reads a value of the default's type and
 * returns the default when nothing is stored; put stores a Boolean, Integer, Long, Float or String.
 */
public final class PrefsStore {
    private static final String FILE = "app_prefs";

    private PrefsStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        // Checking contains first means an absent key returns the caller's default object itself,
        // with no conversion.
        if (!sp.contains(key)) return defaultValue;
        if (defaultValue instanceof Boolean) return sp.getBoolean(key, (Boolean) defaultValue);
        if (defaultValue instanceof Integer) return sp.getInt(key, (Integer) defaultValue);
        if (defaultValue instanceof Long) return sp.getLong(key, (Long) defaultValue);
        if (defaultValue instanceof Float) return sp.getFloat(key, (Float) defaultValue);
        // Any other default, null included, reads the value as a string; a value stored under
        // another type makes SharedPreferences throw ClassCastException.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // A boxed type picks the matching putter. Anything else is stored as its toString text,
        // and a null value goes to putString(key, null), which SharedPreferences treats as
        // removing the key.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else editor.putString(key, value == null ? null : value.toString());
        // apply updates the in-memory values at once and writes to disk later, so a get right
        // after this already sees the new value.
        editor.apply();
    }
}
