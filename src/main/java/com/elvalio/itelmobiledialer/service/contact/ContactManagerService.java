/*
 * Copies the phone's contact phone rows into the app's local contact table on a background thread
 * whenever the contacts provider changes. onCreate registers one observer on both the phone-data
 * and contacts URIs and schedules a first load after 100 ms. onStartCommand with a reload_contacts
 * extra schedules a load after 1 s. startContactLoad is synchronized and guarded by the volatile
 * loading flag, so only one loader thread at a time does the load. Requests that arrive meanwhile
 * are dropped, not queued. When the thread ends, whether it succeeded or not, it clears the flag
 * and broadcasts TYPE_CONTACT_INFO_LOADED_SIGNAL. On task removal the service arms a one-shot
 * alarm to start itself again.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ActionBroadcaster;
import com.elvalio.itelmobiledialer.util.AppLog;

public class ContactManagerService extends Service {

    private Handler handler;
    /**
     * Volatile, because the loader thread clears it while the observer and main threads read it.
     */
    volatile boolean loading = false;

    private long lastChangeTime = Long.MIN_VALUE;

    /**
     * With a null handler, onChange runs on the thread that delivers the notification rather than
     * the main thread. startContactLoad's lock covers calls from both.
     */
    private final ContentObserver contactObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            Log.i("ContactManagerService", "in on change");
            super.onChange(selfChange);
            // This check is outside the lock. startContactLoad checks again under the lock, so two
            // close changes start only one thread.
            if (!loading) {
                lastChangeTime = System.currentTimeMillis();
                startContactLoad();
            }

        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };

    private synchronized void startContactLoad() {
        if (!loading) {
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("ContactManagerService", "loadContactDataInLocalDB()");
                    try {
                        long start = System.currentTimeMillis();
                        // Above API 10 the query asks for PHOTO_URI, which Android added in API
                        // 11; older versions get PHOTO_ID in the same last position.
                        final String columns[] = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ?
                                new String[] {
                                        ContactsContract.CommonDataKinds.Phone._ID,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        ContactsContract.CommonDataKinds.Phone.STARRED,
                                        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI
                                }
                                :
                                new String[] {
                                        ContactsContract.CommonDataKinds.Phone._ID,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        ContactsContract.CommonDataKinds.Phone.STARRED,
                                        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Phone.PHOTO_ID

                                };
                        Log.d("ContactManagerService", "Data load started");
                        // Reads phone data rows, limited to contacts with HAS_PHONE_NUMBER equal
                        // to 1. A null cursor skips the save but still reaches the broadcast
                        // below.
                        final Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1", null, null);
                        int inserted = 0;
                        if (cursor != null) {
                            Log.w("ContactManagerService", "Contact loading time: "+(System.currentTimeMillis()-start) + " readCount: "+cursor.getCount());
                            long saveStart = System.currentTimeMillis();
                            // reloadContactTable consumes the cursor and returns the number of
                            // rows it inserted, which is only logged here.
                            inserted = DataHelper.getInstance(ContactManagerService.this).reloadContactTable(cursor);
                            Log.d("ContactManagerService", "Data load finished");
                            Log.w("ContactManagerService", "Contact saving time: "+(System.currentTimeMillis()-saveStart) + " inserted: "+inserted);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                    // Cleared after the try/catch, so a failed load still allows later loads. The
                    // signal is broadcast even when nothing was saved.
                    loading = false;
                    ActionBroadcaster.broadcast("TYPE_CONTACT_INFO_LOADED_SIGNAL");
                }
            }).start();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ContactManagerService", "onCreate()");
        // new Handler() binds to the calling thread's looper, which is the main thread in
        // onCreate.
        handler = new Handler();
        getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactObserver);
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startContactLoad();
            }
        }, 100);
    }


    @Override
    public void onDestroy() {
        AppLog.d( "ContactManagerService destroyed");
        Log.d("ContactManagerService", "onDestroy()");
        getContentResolver().unregisterContentObserver(contactObserver);
        final Intent intent = new Intent(getApplicationContext(), this.getClass());
        intent.setPackage(getPackageName());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ContactManagerService", "onStartCommand()");
        if (intent != null && intent.getExtras() != null) {
            // loading is checked when the command arrives. startContactLoad checks it again 1 s
            // later before starting a thread.
            if (intent.getExtras().containsKey("reload_contacts") && !loading) {
                Log.d("ContactManagerService", "loading data from onStartCommand()");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startContactLoad();
                    }
                }, 1000);
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("ContactManagerService", "onTaskRemoved()");
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        // FLAG_ONE_SHOT makes the PendingIntent usable once, and request code 1 identifies this
        // restart intent.
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME fires 100 ms later by the boot clock and does not wake a sleeping
        // device.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, restartServicePI);
        super.onTaskRemoved(rootIntent);
    }
}
