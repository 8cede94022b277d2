package com.elvalio.itelmobiledialer.pushhelper;

import android.app.Activity;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.nurtelecom.salam.R;

/**
 * The first-run prompt to let the app run in the brand's settings screen (protected apps, auto
 * start). Its click handler ProtectedAppPrompt$1 keeps a reference to it. It has no anonymous
 * classes: javac would name the first one ProtectedAppPrompt$1, the handler's name.
 */
public final class ProtectedAppPrompt {

    /**
     * Shows the prompt over activity on the first run, on a listed brand whose settings screen
     * resolves: the brand's message with the app's name, and its label on the button that opens
     * that screen. Once answered it is not shown again.
     */
    public void show(Activity activity) {
        if (!activity.getSharedPreferences("MobileDialer", 0).getBoolean("key_is_first_run_protected", true)
                || !PushBrandHelper.isProtectedActivityPresent(activity)) {
            return;
        }
        ProtectedAppInfo info = PushBrandHelper.protectedAppInfos.get(Build.BRAND.toUpperCase());
        // the handler starts the screen from the activity: the application context would need
        // FLAG_ACTIVITY_NEW_TASK for it
        new AlertDialog.Builder(activity)
                .setMessage(String.format(info.message, activity.getString(R.string.app_name)))
                .setPositiveButton(info.label, new ProtectedAppPrompt$1(this, activity, info))
                .show();
    }
}
