package com.elvalio.itelmobiledialer.ims;

import android.support.v4.app.Fragment;

/**
 * A group conversation. Its statics tell the services which group is on screen, so that they
 * store messages for it as seen and show no notification.
 */
public class MessageFragmentGroup extends Fragment {

    /** True while a group conversation is on screen. */
    public static boolean isVisible = false;
    /** The id of the group on screen. */
    public static String currentGroupId;
    public static String SELF_NUMBER = "";
}
