/*
 * Typed getters and setters over one SharedPreferences file cover the account's id, password,
 * profile, presence, balance and terms flag, and the country code and per-account database name
 * are derived from them. Every call opens the preferences afresh through prefs(). Writes use
 * apply, so they reach disk later, but reads in the same process see them at once. getDatabaseName
 * depends on getSuffix, which falls back on getUserNumber, so the login id should be stored before
 * the database is named.
 */
package com.elvalio.itelmobiledialer.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

/**
 * The signed-in account, kept in the shared "MobileDialer" preferences next to the values that
 * sign-up and log-in code writes there itself: "username" (LoginActivity), "TEMP_PIN" (the
 * password or PIN of a request in progress), "phone" and "user_country_code". Every member reads
 * AppContextHolder.context, so it must be set first.
 */
public final class UserSession {

    /**
     * Renaming "MobileDialer" would separate these values from the keys that sign-up and log-in
     * code writes into the same file.
     */
    private static SharedPreferences prefs() {
        return AppContextHolder.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /**
     * The account's login id, which is also the user's own number ("" when none is stored).
     * LoginActivity writes the same "username" key directly.
     */
    public static String getUserNumber() {
        return prefs().getString("username", "");
    }

    public static void setUsername(String username) {
        prefs().edit().putString("username", username).apply();
    }

    public static String getPassword() {
        return prefs().getString("password", "");
    }

    /**
     * Stores the password that a log-in or sign-up reply confirmed.
     */
    public static void setPassword(String password) {
        prefs().edit().putString("password", password).apply();
    }

    /**
     * The phone number as sign-up ("+" and digits) or the operator-code screen stored it.
     */
    public static String getPhone() {
        return prefs().getString("phone", "");
    }

    /**
     * The user's profile name, shown to others.
     */
    public static String getDisplayName() {
        return prefs().getString("nickname", "");
    }

    public static void setNickname(String nickname) {
        prefs().edit().putString("nickname", nickname).apply();
    }

    public static String getEmail() {
        return prefs().getString("email", "");
    }

    public static void setEmail(String email) {
        prefs().edit().putString("email", email).apply();
    }

    /**
     * The presence this user publishes; "available" until another is stored.
     */
    public static String getPresenceStatus() {
        return prefs().getString("presence_status", "available");
    }

    public static String getPresenceNote() {
        return prefs().getString("presence_note", "");
    }

    /**
     * Stores the presence (available, busy, away, offline) and the note that DialerService
     * publishes next.
     */
    public static void setPresence(String status, String note) {
        prefs().edit().putString("presence_status", status).putString("presence_note", note).apply();
    }

    /**
     * The user's country code, for example 996: "user_country_code" when stored, else the code
     * that starts the user's own number, as DialerService.processNumber takes it; 0 when neither
     * gives one.
     */
    public static int getCountryCode() {
        String code = getSuffix();
        // An empty suffix gives 0; otherwise the digits are parsed, so "996" gives 996.
        return code.length() == 0 ? 0 : Integer.parseInt(code);
    }

    /**
     * What follows "mobiledialer.db" in the account's database file name: the user's country
     * code as digits, "" when there is none.
     */
    public static String getSuffix() {
        // A stored "user_country_code" wins, and the code taken from the login id is only the
        // default. That default is still computed on every call, so NetworkUtil.getCountryCode
        // also sees an empty login id.
        return prefs().getString("user_country_code", NetworkUtil.getCountryCode(getUserNumber()));
    }

    /**
     * The account database's file name: "mobiledialer.db" followed by getSuffix(). DataHelper,
     * XDatabaseManager and the backup screens all open, upload and restore this one file.
     */
    public static String getDatabaseName() {
        // A suffix of "996" names the file "mobiledialer.db996", and no suffix gives plain
        // "mobiledialer.db". Changing the stored country code or the login id therefore points
        // every caller at a different file.
        return "mobiledialer.db" + getSuffix();
    }

    /**
     * True once a login id and a password are stored, as a successful log-in, sign-up or
     * operator-code entry leaves them.
     */
    public static boolean isLoggedIn() {
        // TextUtils.isEmpty treats null and "" alike, and both getters default to "", so a missing
        // key for either means not logged in.
        return !TextUtils.isEmpty(getUserNumber()) && !TextUtils.isEmpty(getPassword());
    }

    public static void saveBalance(String balance) {
        prefs().edit().putString("balance", balance).apply();
    }

    public static void acceptTermsAndCondition() {
        prefs().edit().putBoolean("terms_accepted", true).apply();
    }

    /**
     * Whether the user has accepted the terms on this install.
     */
    public static boolean isTermsAndConditionAccepted() {
        return prefs().getBoolean("terms_accepted", false);
    }

    /**
     * Ends the sign-up exchange: drops "TEMP_PIN", the copy of the password or PIN that the
     * log-in and sign-up requests passed through. The login id and password stay, so the user
     * stays logged in.
     */
    public static void clearSession() {
        // Only this key is removed; profile, presence, balance and the terms flag are kept too.
        prefs().edit().remove("TEMP_PIN").apply();
    }
}
