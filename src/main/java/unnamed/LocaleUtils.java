/*
 * Stores the app's chosen locale as a BCP 47 language tag under one PrefsStore key and reads it
 * back; saveAppLocale writes the tag that getAppLocale parses, so Locale.ENGLISH is kept as "en"
 * and comes back equal to it.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The language the user chose for the app, kept in PrefsStore as a language tag.
 */
public final class LocaleUtils {
    private static final String LOCALE_KEY = "eAppLocaleKey";

    private LocaleUtils() {
    }

    /** The stored locale, or defaultLocale when none was chosen yet. */
    public static Locale getAppLocale(Context context, Locale defaultLocale) {
        Object tag = PrefsStore.get(context, LOCALE_KEY, "");
        // A missing key yields the empty default, and a non-string result is treated the same way,
        // so both fall back to defaultLocale.
        if (!(tag instanceof String) || TextUtils.isEmpty((String) tag)) return defaultLocale;
        return Locale.forLanguageTag((String) tag);
    }

    public static void saveAppLocale(Context context, Locale locale) {
        PrefsStore.put(context, LOCALE_KEY, locale.toLanguageTag());
    }

    /** Compares the language only: zh-CN and zh-TW are the same language. */
    public static boolean isSameLanguage(Locale a, Locale b) {
        return a != null && b != null && a.getLanguage().equals(b.getLanguage());
    }
}
