/*
 * Sets the app's UI language from a stored index, where 0, 1 and 2 are English, Russian and Kyrgyz
 * as listed in LanguageTables. When no index is stored yet, it derives one from the device locale
 * and saves it. The chosen code pair then becomes both the JVM default Locale and the locale of
 * the given context's resource configuration.
 */
package com.elvalio.itelmobiledialer.account.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.elvalio.itelmobiledialer.storage.GlobalPrefs;
import com.elvalio.itelmobiledialer.util.AppLog;

import java.util.Locale;

public final class LanguageManager {
    public static void applyLanguage(Context context) {
        int languageIndex = GlobalPrefs.getInt("language", -1);
        // First run: only "en", "ru" and "ky" device languages get an index; any other language
        // keeps -1, -1 is saved, and so detection repeats on every later call.
        if (languageIndex == -1) {
            Configuration configuration = context.getResources().getConfiguration();
            Locale defaultLocale = configuration.locale;
            if (defaultLocale.getLanguage().equals("en")) {
                languageIndex = 0;
            } else if (defaultLocale.getLanguage().equals("ru")) {
                languageIndex = 1;
            } else if (defaultLocale.getLanguage().equals("ky")) {
                languageIndex = 2;
            }
            GlobalPrefs.setInt("language", languageIndex);
        }
        AppLog.setLanguageIndex(languageIndex);
        // With -1 the default locale and resources are left as they were.
        if (languageIndex != -1) {
            String languageCode = LanguageTables
                    .getLanguageCode(languageIndex);
            String countryCode = LanguageTables
                    .getCountryCode(languageIndex);
            AppLog.d(languageCode);
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Locale locale = new Locale(languageCode, countryCode);
            Locale.setDefault(locale);
            // Newer API levels set the locale through setLocale; older ones assign the public
            // field directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }
}
