/*
 * Waiting screen shown after login. It clears call logs and subscribers, broadcasts
 * start_registration at once and again after 300 ms, and starts ContactManagerService. It also
 * fetches the profile nickname and spins an image, then after 15 seconds turns notifications on
 * and opens the dashboard. When started with KEY_IS_BACK_UP_RESTORED true, it also marks messages
 * whose downloaded file is missing with status 404 and asks for group info to be reloaded. The
 * screen finishes as soon as it is paused, and Back is ignored.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;
import com.elvalio.itelmobiledialer.util.ActionBroadcaster;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager.CallLogs.CallLogStore;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager.SubscriberMaintenance.SubscriberDeleter;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PrepareDialerActivity extends BaseActivity {
    ImageView spinner;

    /**
     * True only when the launching intent set KEY_IS_BACK_UP_RESTORED to true; otherwise it stays
     * false.
     */
    boolean backupRestored = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_waste_activity_layout);
        if(getIntent().hasExtra("KEY_IS_BACK_UP_RESTORED")) {
            backupRestored = getIntent().getBooleanExtra("KEY_IS_BACK_UP_RESTORED", false);
            AppLog.d("isBackUpRestored = "+backupRestored);
        }

        // The database is prepared here and again below, each time before the call log is cleared.
        XDatabaseManager.prepareForOperation(getApplicationContext());
        CallLogStore.clearCallLog();
        Toast.makeText(this, R.string.login_success, Toast.LENGTH_LONG).show();
        // First start_registration request. A second one follows 300 ms later through
        // startRegistration.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Intent startContactManagerIntent = new Intent(getApplicationContext(), ContactManagerService.class);
        startService(startContactManagerIntent);

        AccountPreferences.applyFirstLaunchDefaults(getApplicationContext());
        ImsInitializer.init(getApplicationContext());
        ProfilePrefs.init(getApplicationContext());
        XDatabaseManager.prepareForOperation(getApplicationContext());
        DataHelper.getInstance(getApplicationContext());
        // Runs after the account stores are initialised, so subscribers and call log are emptied
        // again once everything is open.
        SubscriberDeleter.deleteAllSubscribers();
        CallLogStore.clearCallLog();
        // The Handler is created on the main thread, so startRegistration runs there 300 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRegistration();
            }
        }, 300);

        ProfileStorage profileStorage = new ProfileStorage(this);
        // Uses the session's number and password. A nickname of null, or the text "null" in any
        // case such as "NULL", leaves the stored nickname as it was.
        profileStorage.fetchProfile(ProfileStorage.profilePictureUrl, UserSession.getUserNumber(), UserSession.getPassword(), new ProfileStorage.ProfileCallback() {
            @Override
            public void onProfileResult(ProfileStorage.ProfileResult result) {
                AppLog.d("got call back " + result.status + " " + result.nickname);
                if (result.nickname != null && !result.nickname.equalsIgnoreCase("null")) {
                    UserSession.setNickname(result.nickname);
                }
            }
        });

        spinner = (ImageView) findViewById(R.id.progressBar);

        // Turns about the image centre, one turn per 1000 ms. A repeat count of 500 gives 501
        // turns, about 501 s, which is far longer than the 15 s wait before the dashboard opens.
        RotateAnimation rotate = new RotateAnimation(0F, 360F, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(500);
        rotate.setInterpolator(new LinearInterpolator());
        spinner.startAnimation(rotate);
        // The Timer runs its task on its own background thread after 15 × 1000 = 15000 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // LoginActivity set SHOW_NOTIFICATION to false before the first run; here it is
                // switched back on.
                ProfilePrefs.setBoolean("SHOW_NOTIFICATION", true);
                // The first run is over: DialerService shows call and message notifications from now on.
                ProfilePrefs.setBoolean("USER_READY_FOR_NOTIFICATION", true);
                Intent dashboardIntent = new Intent(PrepareDialerActivity.this, DashboardActivity.class);
                dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(dashboardIntent);
            }
        }, 15 * 1000);

        // After a restore, file messages may point to files that are not on the device, so those
        // are marked before group info is reloaded.
        if (backupRestored) {
            markMissingDownloads();
            ActionBroadcaster.sendAction("TYPE_FORCE_LOAD_GROUP_INFO");

        }

    }

    BroadcastReceiver contactInfoReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null)
                // the signal is checked but not acted upon
                extras.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL");
        }
    };

    /**
     * Leaving the screen ends it, and onDestroy then turns SHOW_NOTIFICATION on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
    /**
     * Works in two passes, group file messages first and then single ones. Each row with a
     * non-empty filepath whose file does not exist gets delivery status 404, keyed by its
     * callerid. For example, a row with filepath "/sdcard/a.jpg" and no such file is set to 404.
     * Rows with an empty path are left as they are, and each cursor is closed after its pass.
     */
    private void markMissingDownloads() {
        Cursor cursor = DataHelper.getInstance(this).getPendingGroupFileMessages();
        // A null cursor and an empty cursor are treated the same: the "Null cursor" message is
        // logged and the pass is skipped.
        if (cursor != null && cursor.getCount() > 0) {
            Log.e("BackupGooGleDrive", "Cursor total downloaded file: group " + cursor.getCount());
            // The count is above zero here, so moveToFirst lands on a row and the do-while body
            // runs at least once.
            cursor.moveToFirst();


            do {
                Log.e("BackupGooGleDrive", "Cursor Pending File  group messages: Download " + cursor.getString(cursor.getColumnIndex("callerid")) + " "
                        + cursor.getString(cursor.getColumnIndex("filepath")) + " " + cursor.getString(cursor.getColumnIndex("deliverystatus")));
                String path = cursor.getString(cursor.getColumnIndex("filepath"));
                if (!TextUtils.isEmpty(path)) {
                    if (!new File(path).exists()) {


                        DataHelper.getInstance(this).updateGroupMessageDeliveryStatus(cursor.getString(cursor.getColumnIndex("callerid")), 404);

                    }
                }
            } while (cursor.moveToNext());
        } else {
            Log.e("BackupGooGleDrive", "Null cursor for group file status query");
        }
        if (cursor != null) {
            cursor.close();
        }
        // The cursor variable is reused only after the group cursor has been closed above.
        cursor = DataHelper.getInstance(this).getPendingFileMessages();
        if (cursor != null && cursor.getCount() > 0) {
            Log.e("BackupGooGleDrive", "Cursor total downloaded file:  " + cursor.getCount());
            cursor.moveToFirst();


            do {
                Log.e("BackupGooGleDrive", "Cursor Pending File messages: Download " + cursor.getString(cursor.getColumnIndex("callerid")) + " "
                        + cursor.getString(cursor.getColumnIndex("filepath")) + " " + cursor.getString(cursor.getColumnIndex("deliverystatus")));
                String path = cursor.getString(cursor.getColumnIndex("filepath"));
                if (!TextUtils.isEmpty(path)) {
                    if (!new File(path).exists()) {


                        DataHelper.getInstance(this).updateDeliveryStatus(cursor.getString(cursor.getColumnIndex("callerid")), 404);

                    }
                }
            } while (cursor.moveToNext());
        } else {
            Log.e("BackupGooGleDrive", "Null cursor for single message file status query");
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * Sent through the application context with the same extra as the first request in onCreate.
     */
    private synchronized void startRegistration(){
        AppLog.d("sending startRegistration");
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also set here, so notifications come back on even if the screen is destroyed before the
        // 15 s timer fires.
        ProfilePrefs.setBoolean("SHOW_NOTIFICATION", true);
    }

    @Override
    public void onBackPressed() {

    }

}
