/*
 * Downloads a contact's profile picture and, once the download reports success, records the
 * contact's image hash in the subscriber table. run() only starts the download through
 * ProfileStorage. The listener's onDownloaded does the rest in order: it clears the number from
 * profilePicPending, updates the subscriber row, notifies the subscriber and message-history URIs,
 * and finally announces the picture change through DialerService. Any exception inside the
 * listener is printed and not passed on.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ContentValues;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.util.ContactUtil;

public final class ImageHashUpdater implements Runnable
{
    final String number;
    final String hash;
    final DialerService dialerService;

    public ImageHashUpdater(DialerService service, String number, String hash)
    {
    	dialerService = service;
        this.number = number;
        this.hash = hash;
    }

    public final void run()
    {
        ProfileStorage profileStorage = new ProfileStorage(dialerService);
        // The picture is saved to the contact's profile file, and the request carries the user's
        // own number and password along with the contact number.
        profileStorage.downloadProfilePicture(ProfileStorage.getProfileFile(dialerService, number), null, ProfileStorage.profilePictureUrl, DialerService.getUserNumber(), DialerService.getPassword(), number, new ProfileStorage.DownloadListener() {

            @Override
            public final void onDownloaded()
            {
                try {
                    // Clearing the pending entry happens first, so it is done even if the database
                    // update below fails.
                    dialerService.profilePicPending.remove(number);
                    Log.i("DialerService", (new StringBuilder("Updating image hash for ")).append(number).append(" CurrentHash: ").append(hash).toString());
                    DataHelper dataHelper = DataHelper.getInstance(dialerService);
                    try {
                        ContentValues values = new ContentValues();
                        values.put("number", number);
                        // The row also refreshes the contact id and lookup key from the device
                        // contacts for the same number.
                        values.put("_id", Long.valueOf(ContactUtil.getContactId(dataHelper.appContext, number)));
                        values.put("presencenote", " ");
                        values.put("lookup_key", ContactUtil.getLookupKey(dataHelper.appContext, number));
                        values.put("subscriberimagehash", hash);
                        // This is an update only: when no subscriber row has this number, nothing
                        // is inserted and rows is 0.
                        int rows = dataHelper.writableDatabase.update("subscriber", values, "number = ?", new String[] {
                                number
                        });
                        // Both the subscriber and message-history URIs are notified, so observers
                        // of either one reload.
                        dataHelper.appContext.getContentResolver().notifyChange(DataHelper.SUBSCRIBER_URI, null);
                        dataHelper.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_HISTORY_URI, null);
                        Log.i("Jdoe", (new StringBuilder("subscriber updated ")).append(number).append(" rows affected ").append(rows).toString());
                    } catch (Exception e) {
                        // A database failure is only printed, and execution continues to the
                        // picture-change notification below.
                        e.printStackTrace();
                    }
                    // Called whether or not the row update succeeded.
                    DialerService.notifyProfilePictureChanged(dialerService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
