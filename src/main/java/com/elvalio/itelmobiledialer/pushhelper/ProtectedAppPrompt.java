package com.elvalio.itelmobiledialer.pushhelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.nurtelecom.salam.R;

/**
 * The first-run prompt to let the app run in the brand's settings screen (protected apps, auto
 * start). Its button's click handler is SettingsOpener, which keeps a reference to it.
 */
public final class ProtectedAppPrompt {

    /**
     * Shows the prompt over activity on the first run, on a listed brand whose settings screen
     * resolves: the brand's message with the app's name, and its label on the button that opens
     * that screen. Once answered it is not shown again.
     */
    public void show(Activity activity) {
        if (!activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("key_is_first_run_protected", true)
                || !PushBrandHelper.isProtectedActivityPresent(activity)) {
            return;
        }
        ProtectedAppInfo info = PushBrandHelper.protectedAppInfos.get(Build.BRAND.toUpperCase());
        // the handler starts the screen from the activity: the application context would need
        // FLAG_ACTIVITY_NEW_TASK for it
        new AlertDialog.Builder(activity)
                .setMessage(String.format(info.message, activity.getString(R.string.app_name)))
                .setPositiveButton(info.label, new SettingsOpener(this, activity, info))
                .show();
    }

    /**
     * Dialog click handler. It records that the first-run protected-app prompt was answered, then
     * opens the brand's settings screen.
     */
    static final class SettingsOpener implements DialogInterface.OnClickListener {
        final ProtectedAppPrompt prompt;
        final Context context;
        final ProtectedAppInfo info;

        SettingsOpener(ProtectedAppPrompt prompt, Context context, ProtectedAppInfo info) {
            this.prompt = prompt;
            this.context = context;
            this.info = info;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Written before startActivity, so the flag is cleared even when the screen can't be
            // opened.
            this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putBoolean("key_is_first_run_protected", false).apply();

            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(info.packageName, info.activityName));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
