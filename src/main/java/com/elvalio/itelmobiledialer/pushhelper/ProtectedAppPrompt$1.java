package com.elvalio.itelmobiledialer.pushhelper;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

/**
 * Dialog click handler. It records that the first-run protected-app prompt was answered, then
 * opens the brand's settings screen.
 */
public final class ProtectedAppPrompt$1 implements DialogInterface.OnClickListener {
        final ProtectedAppPrompt prompt;
        final Context appContext;
        final ProtectedAppInfo info;

        public ProtectedAppPrompt$1(ProtectedAppPrompt prompt, Context appContext, ProtectedAppInfo info) {
            this.prompt = prompt;
            this.appContext = appContext;
            this.info = info;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Written before startActivity, so the flag is cleared even when the screen can't be
            // opened.
            this.appContext.getSharedPreferences("MobileDialer", 0).edit().putBoolean("key_is_first_run_protected", false).apply();

            Context context = appContext;
            ProtectedAppInfo protectedApp = info;
            String model = Build.MODEL;
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(protectedApp.packageName, protectedApp.activityName));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
