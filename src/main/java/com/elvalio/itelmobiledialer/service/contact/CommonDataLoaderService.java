/*
 * Keeps lookup tables in MemoryCache in step with three sources: the app's subscriber table, the
 * phone's contacts and the block list. onCreate registers a content observer on each source and
 * posts one initial load of each to the main looper. Later source changes, and the extras
 * RELOAD_CONTACT_DATA or RELOAD_BLOCKED_CONTACT_DATA given to onStartCommand, post reloads to the
 * same looper. Each load clears its caches and refills them from a cursor. After a delay, the
 * subscriber and contact loads broadcast a loaded signal on the dashboard intent through
 * LocalBroadcastManager. Exceptions in loads and observers are printed and then swallowed.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;
import com.elvalio.itelmobiledialer.xdatabase.SubscriberDatabase;

import java.util.ArrayList;

public class CommonDataLoaderService extends Service {
    DebugLogger log = new DebugLogger("CommonDataLoaderServiceLog");
    /**
     * Main-looper handler created in onCreate. Android calls onCreate before onStartCommand, so it
     * exists when onStartCommand posts to it.
     */
    Handler handler;
    boolean subscriberLoading = false;
    boolean contactLoading = false;
    boolean blockedLoading = false;
    /**
     * Wall-clock time of the last subscriber load that passed the 3-second check; 0 means no load
     * has run yet.
     */
    long lastSubscriberLoad = 0;

    /**
     * onChange runs on the main looper, as the startup loads and reloads do, so one load at a time
     * clears and fills the caches. The loading flags skip reloads while the matching startup load runs.
     */
    private final ContentObserver subscriberObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                super.onChange(selfChange);
                if (!subscriberLoading) {
                    loadSubscriberInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Returning true makes changes that this app itself makes to the subscriber data trigger a
        // reload too.
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };

    /**
     * Watches the phone's contacts URI and its descendants, and reloads the name, photo and
     * lookup-key caches.
     */
    private final ContentObserver contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                super.onChange(selfChange);
                if (!contactLoading) {
                    loadContactInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };

    /**
     * Watches the app's block-list URI and its descendants, and rebuilds the blocked-number set.
     */
    private final ContentObserver blockedObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                super.onChange(selfChange);
                if (!blockedLoading) {
                    loadBlockedContacts();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };

    private void loadSubscriberInfo() {
        // Skip reloads requested within 3 seconds of the previous one
        if (lastSubscriberLoad == 0 || (System.currentTimeMillis() - lastSubscriberLoad >= 3000)) {
            try {
                // Example: a load at 10000 ms sets this value. A change at 12000 ms is 2000 ms
                // later and is skipped, and it is not retried. A change at 13000 ms passes the
                // check.
                lastSubscriberLoad = System.currentTimeMillis();
                log.log("loadSubscriberInfo");
                // These two maps are rebuilt from scratch, so numbers that have left the
                // subscriber table drop out of them.
                MemoryCache.subscriberNumbersByLookupKey.clear();
                MemoryCache.subscriberLookupKeys.clear();
                Cursor cursor = SubscriberDatabase.SubscriberQueries.getSubscriberLookups();

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                        String number = cursor.getString(cursor.getColumnIndex("number"));
                        // subscriberLookupKeys takes every number, even one with an empty key;
                        // contactSubscriberLookupKeys takes only numbers with a non-empty key.
                        MemoryCache.subscriberLookupKeys.put(number, lookupKey);
                        if (!TextUtils.isEmpty(lookupKey)) {
                            MemoryCache.contactSubscriberLookupKeys.put(number, lookupKey);
                        }
                        // Groups numbers by lookup key. For rows (A,k1), (B,k1) and (C,empty), the
                        // result is k1 mapped to [A,B] and the empty key mapped to [C]. A key that
                        // is present but maps to null gets a fresh list.
                        if (MemoryCache.subscriberNumbersByLookupKey.containsKey(lookupKey)) {
                            if (MemoryCache.subscriberNumbersByLookupKey.get(lookupKey) != null) {
                                MemoryCache.subscriberNumbersByLookupKey.get(lookupKey).add(number);
                            } else {
                                ArrayList<String> arrayList = new ArrayList<String>();
                                arrayList.add(number);
                                MemoryCache.subscriberNumbersByLookupKey.put(lookupKey, arrayList);
                            }
                        } else {
                            ArrayList<String> arrayList = new ArrayList<String>();
                            arrayList.add(number);
                            MemoryCache.subscriberNumbersByLookupKey.put(lookupKey, arrayList);
                        }
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }

                // Sends the subscriber-loaded signal 3000 ms after the caches are filled, on the
                // main handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                        intent.putExtra("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL", true);
                        LocalBroadcastManager.getInstance(CommonDataLoaderService.this).sendBroadcast(intent);
                        log.log("loadSubscriberInfo sending TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL");
                    }
                }, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(getMainLooper());
        getContentResolver().registerContentObserver(DataHelper.SUBSCRIBER_URI, true, subscriberObserver);
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
        getContentResolver().registerContentObserver(DataHelper.BLOCK_URI, true, blockedObserver);
        try {
            log.log("loadAll");
            // The three posts run in order on the main thread: subscribers, then contacts, then
            // the block list. Each sets its flag before its load and clears it after.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    subscriberLoading = true;
                    loadSubscriberInfo();
                    subscriberLoading = false;
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    contactLoading = true;
                    loadContactInfo();
                    contactLoading = false;
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    blockedLoading = true;
                    loadBlockedContacts();
                    blockedLoading = false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On a sticky restart Android may pass a null intent, and that is ignored.
        // RELOAD_CONTACT_DATA reloads subscribers and then contacts. Because of the else-if, the
        // block list reloads only when that key is absent.
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("RELOAD_CONTACT_DATA")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadSubscriberInfo();
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadContactInfo();
                    }
                });
            } else if (intent.getExtras().containsKey("RELOAD_BLOCKED_CONTACT_DATA")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadBlockedContacts();
                    }
                });
            }
        }

        // START_STICKY asks Android to recreate the service after it is killed, and onCreate then
        // runs the initial loads again.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadContactInfo() {
        try {
            log.log("loadContactInfo");
            MemoryCache.imageCache.clear();
            MemoryCache.contactLookupKeys.clear();
            MemoryCache.nameCache.clear();
            Cursor cursor = ContactsDatabase.ContactQueries.searchContacts("");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                    String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    // All three caches are keyed by processed number, so a later row with the same
                    // number overwrites an earlier one.
                    MemoryCache.imageCache.put(processedNumber, photoUri);
                    MemoryCache.contactLookupKeys.put(processedNumber, lookupKey);
                    MemoryCache.nameCache.put(processedNumber, name);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            // The contact-loaded signal follows 100 ms after the caches are refilled.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                    intent.putExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL", true);
                    LocalBroadcastManager.getInstance(CommonDataLoaderService.this).sendBroadcast(intent);
                    log.log("loadContactInfo sending TYPE_CONTACT_INFO_LOADED_SIGNAL");
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBlockedContacts() {
        try {
            log.log("loadBlockedContacts");
            // blockedNumbers holds the blocked processed numbers and is cleared first, so
            // unblocked numbers drop out. No loaded signal is sent for this load.
            MemoryCache.blockedNumbers.clear();
            Cursor cursor = BlockDatabase.getBlockedContacts();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex("processed_number"));
                    MemoryCache.blockedNumbers.add(number);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
