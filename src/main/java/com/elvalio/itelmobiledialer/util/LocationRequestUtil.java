/*
 * Builds the two location chat messages and sends them as local broadcasts. askLocation puts the
 * current time into its body, and sendLocationRequest picks the newest cached fix among enabled
 * providers and writes its coordinates. Both hand number and body to send, which packs them for
 * the dialer GUI intent action, and the body wrappers are the ones MimeTypeHelper matches by
 * prefix.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.nurtelecom.salam.R;

/**
 * Asks a chat partner for their location, and answers their request with this phone's.
 */
public final class LocationRequestUtil {

    /**
     * Sends the number an "askLocation:{{{<request time in ms>}}}" message, through DialerService's
     * "outgoingmessage" broadcast.
     */
    public static void askLocation(Context context, String number) {
        send(context, number, "askLocation:{{{" + System.currentTimeMillis() + "}}}");
    }

    /**
     * Answers the number's location request with the phone's last known location, newest of its
     * enabled providers, as "location:{{<latitude>,<longitude>}}"; with none known, says that
     * something went wrong.
     */
    public static void sendLocationRequest(Context context, String number) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        // Only enabled providers are read, and only their cached fixes; no new fix is requested,
        // so the result may be old.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // Keeps the newest fix: a gps fix at time 1000 and a network fix at 5000 leave the
            // network one.
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last == null) {
            AppLog.show(context.getString(R.string.somethingWentWrong));
            return;
        }
        send(context, number, "location:{{" + last.getLatitude() + "," + last.getLongitude() + "}}");
    }

    private static void send(Context context, String number, String body) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The receiver gets a two-element array, recipient first, then body.
        intent.putExtra("outgoingmessage", new String[]{number, body});
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
