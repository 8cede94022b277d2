package com.elvalio.itelmobiledialer.ims;

import android.support.v4.app.Fragment;

/**
 * A one-to-one conversation (chat or SMS). Its statics tell the services which conversation is on
 * screen, so that they store messages for it as seen and show no notification.
 */
public class MessageFragment extends Fragment {

    /** True while a one-to-one conversation is on screen. */
    public static boolean isVisible = false;
    /** The other party's number in the conversation on screen. */
    public static String currentNumber;
    public static String SELF_NUMBER = "";
    /** True while the conversation on screen is an SMS conversation. */
    public static boolean smsNotificationsOn = false;
}
