/*
 * Turns a contact row's number into an audio call through DialerUtil, or opens the contact's
 * detail screen with its lookup key and number as extras.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;

import com.elvalio.itelmobiledialer.home.ContactDetailsActivity;

/**
 * Actions on a contact row, where the contact is given by its lookup key and number.
 */
public final class CallHelper {

    /**
     * Starts an audio call to the row's number. The number alone is dialled; the lookup key is
     * not needed for the call.
     */
    public static void callContact(Activity activity, String lookupKey, String number) {
        DialerUtil.makeCall(activity, number);
    }

    /**
     * Opens ContactDetailsActivity for the contact (extras KEY_LOOKUP_KEY and KEY_NUMBER; a null
     * lookup key shows the number alone).
     */
    public static void showContactDetails(Activity activity, String lookupKey, String number) {
        Intent intent = new Intent(activity, ContactDetailsActivity.class);
        intent.putExtra("KEY_LOOKUP_KEY", lookupKey);
        intent.putExtra("KEY_NUMBER", number);
        // The screen is started from the given activity, so it opens in that activity's task.
        activity.startActivity(intent);
    }
}
