/*
 * Stores the update dialog's language in private preferences and resolves the locale it should
 * use. choose filters what gets saved, and choice reads the saved value back unchanged. effective
 * tries the saved choice, then the OS locale list, then English, and keeps the first one
 * UpdateStrings supports.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;

import java.util.Locale;

/** The language the player chose for the update dialog, independent of the OS. */
final class StartLanguage {
    private static final String KEY = "language";

    /** Saved BCP-47 tag, {@code ""} meaning follow the OS, {@code "unset"} when never chosen. */
    static String choice(Context context) {
        return preferences(context).getString(KEY, "unset");
    }

    /** Persists a BCP-47 tag, or the empty tag for "system language". */
    static void choose(Context context, String tag) {
        // A null tag, or one whose locale UpdateStrings has no index for, is dropped without
        // saving, so the stored value is always empty or a supported tag.
        if (tag != null && (tag.isEmpty()
                || UpdateStrings.languageIndex(Locale.forLanguageTag(tag)) >= 0)) {
            preferences(context).edit().putString(KEY, tag).apply();
        }
    }

    /** The locale the update dialog speaks: the choice, else the OS, else English. */
    static Locale effective(Context context) {
        Locale chosen = Locale.forLanguageTag(choice(context));
        if (UpdateStrings.languageIndex(chosen) >= 0) {
            return chosen;
        }
        LocaleList system = context.getResources().getConfiguration().getLocales();
        // OS locales are tried in the user's order of preference, so the first supported one wins.
        for (int i = 0; i < system.size(); i++) {
            Locale locale = system.get(i);
            if (UpdateStrings.languageIndex(locale) >= 0) {
                return locale;
            }
        }
        return Locale.ENGLISH;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("syphon-start", Context.MODE_PRIVATE);
    }
}
