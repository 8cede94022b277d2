/*
 * Holds the index-to-language tables used to build a Locale, where 0 is English/en/US, 1
 * Russian/ru/RU and 2 Kyrgyz/ky/KG. Unknown indices fall back to "en" and "US", so LanguageManager
 * always gets a usable code pair.
 */
package com.elvalio.itelmobiledialer.account.language;

import com.elvalio.itelmobiledialer.storage.GlobalPrefs;

import java.util.HashMap;

public final class LanguageTables {
    private static final HashMap<Integer, String> languageNames = new HashMap<>(
            3);
    private static final HashMap<Integer, String> languageCodes = new HashMap<>(
            3);
    private static final HashMap<Integer, String> countryCodes = new HashMap<>(
            3);

    static {
        languageNames.put(0, "English");
        languageNames.put(1, "Russian");
        languageNames.put(2, "Kyrgyz");

        languageCodes.put(0, "en");
        languageCodes.put(1, "ru");
        languageCodes.put(2, "ky");

        countryCodes.put(0, "US");
        countryCodes.put(1, "RU");
        countryCodes.put(2, "KG");
    }

    public static String getLanguageCode(int languageIndex) {
        return languageCodes.containsKey(languageIndex) ? languageCodes
                .get(languageIndex) : "en";
    }

    /**
     * Builds a fresh array on each call in index order, so a position in it is the stored language
     * index.
     */
    public static String[] getLanguageNames() {
        return new String[]{"English", "Russian", "Kyrgyz"};
    }

    public static String getCurrentLanguageName() {
        // A stored -1, meaning no language detected, is clamped to 0, so the name shown is
        // English.
        return getLanguageNames()[Math.max(0, GlobalPrefs.getInt("language", 0))];
    }

    public static String getCountryCode(int languageIndex) {
        return countryCodes.containsKey(languageIndex) ? countryCodes
                .get(languageIndex) : "US";
    }
}
