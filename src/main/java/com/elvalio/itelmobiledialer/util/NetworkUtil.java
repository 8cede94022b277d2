/*
 * Gathers static network helpers. Connectivity checks read the active NetworkInfo, and the number
 * helpers strip input to digits and rebuild the international form. getHash and hashCredentials
 * build the hash sent as a password, and the rest encode query values, make random id suffixes and
 * create camera files. No state is kept apart from one shared Random, used by getUniqueSuffix.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.nurtelecom.salam.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Random;

/**
 * Network state, phone-number forms, credential hashes and id suffixes used when talking to the
 * switch and the web API.
 */
public final class NetworkUtil {

    private static final Random RANDOM = new Random();

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; each check below treats that as not connected.
        return manager.getActiveNetworkInfo();
    }

    /** True when some network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the connected network is mobile data. */
    public static boolean isMobileDataConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True while the contact loader service (service.contact.CommonDataLoaderService) runs in
     * this app.
     */
    public static boolean isDataLoaderRunning() {
        ActivityManager manager = (ActivityManager) AppContextHolder.context.getSystemService(Context.ACTIVITY_SERVICE);
        // Services are matched by the full class-name string, so moving or renaming that class
        // makes this return false; on recent Android versions getRunningServices lists only this
        // app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals("com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService")) {
                return true;
            }
        }
        return false;
    }

    /** Tells the user that the action needs a network connection. */
    public static void showNetworkError(Context context) {
        Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
    }

    /**
     * The first IPv4 address of this device that is not a loopback address, or "" when there is
     * none.
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Skips loopback and IPv6 addresses; interfaces come in the order the system
                    // lists them, so which address counts as first depends on that order.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A lookup error is only printed, and the method then returns "".
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The number as the switch names subscribers: digits only, without a leading "+" or "00".
     * For example "+996 (555) 12-34-56" and "00996555123456" both give "996555123456".
     */
    public static String normalizeNumber(String number) {
        // Removing every non-digit also drops the plus sign; then a leading 00 international
        // prefix is cut, so "00996555123456" becomes "996555123456".
        String digits = number.replaceAll("\\D", "");
        return digits.startsWith("00") ? digits.substring(2) : digits;
    }

    /**
     * As normalizeNumber(String), but a national number, written with a single leading 0, gets
     * countryCode in place of that 0. For example "0555 123 456" with 996 gives "996555123456".
     */
    public static String normalizeNumber(String number, int countryCode) {
        String digits = number.replaceAll("\\D", "");
        // Only a single leading 0 counts as national: "0555123456" with 996 gives "996" +
        // "555123456", while "00..." falls through to the international rule.
        if (digits.startsWith("0") && !digits.startsWith("00")) {
            return countryCode + digits.substring(1);
        }
        return normalizeNumber(digits);
    }

    /**
     * The country calling code that starts an international number, e.g. "996" for
     * "996555123456", or "" when no country code starts it.
     */
    public static String getCountryCode(String number) {
        try {
            // A plus is put back so libphonenumber reads the leading digits as the country code;
            // region "ZZ" gives no default region, so a number with no known leading code fails to
            // parse.
            return Integer.toString(PhoneNumberUtil.getInstance().parse("+" + normalizeNumber(number), "ZZ").getCountryCode());
        } catch (NumberParseException e) {
            return "";
        }
    }

    /** MD5 of text as 32 lower-case hex characters, as ByteArrayUtil.encode gives it. */
    public static String getHash(String text) {
        ByteArray digest = new ByteArray(32);
        ByteArrayUtil.encode(digest, new ByteArray(text));
        return digest.toString();
    }

    /** The password parameter of a web request: the hash of nonce, user and password run together. */
    public static String hashCredentials(String nonce, String user, String password) {
        // Order and the lack of separators matter: nonce, user and password run together, and any
        // other order gives a different hash.
        return getHash(nonce + user + password);
    }

    /** Random digits appended to call ids and message ids so that two made at once differ. */
    public static String getUniqueSuffix() {
        // nextInt(Integer.MAX_VALUE) lies between 0 and 2147483646, so the suffix is never
        // negative and has 1 to 10 digits; two calls can still give the same value.
        return Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE));
    }

    /** value URL-encoded as UTF-8, for a query parameter. */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected to run; it turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** True when text reads as a decimal number, e.g. "0.15". */
    public static boolean isNumber(String text) {
        try {
            // parseDouble also accepts forms such as "1e3", "NaN", "Infinity" and surrounding
            // blanks, so these count as numbers; null throws NullPointerException, which is not
            // caught here.
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A new empty JPEG file in the app's pictures folder. */
    public static File createImageFile(Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random characters after the prefix and creates the empty file; if
        // the external folder is unavailable, dir is null and the system temp folder is used.
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
    }
}
