/*
 * Runs sign-up against the service and then plays the system's part in a contacts sync. The
 * request sequence must reach "success" before AccountManager holds the app's account, named by
 * the bare number, with automatic contacts sync on. The test then marks a phone contact as an app
 * user and starts the sync through the adapter's binder. Once the sync reports it has finished,
 * the provider's account rows must hold that contact.
 */
package com.elvalio.itelmobiledialer.service.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.ServiceHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.Collections;

/**
 * After sign-up the app's account is on the phone with the contacts sync on, and a sync writes
 * the app's users into the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsAccountTest {

    private static final String NUMBER = "996555000333";
    private static final String APP_USER = "996555000444";
    private static final String SIGNUP_INTENT = "com.elvalio.itelmobiledialer.signupintent";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void signUpAddsTheAccountWhoseSyncWritesTheAppsUsers() throws Exception {
        TestContactsProvider contacts = TestContactsProvider.register();
        // The phone already holds the contact the sync will later write under the account. Its
        // number is APP_USER with a leading plus.
        contacts.addContact("Bolot", "+" + APP_USER, false);
        app.startService();
        app.putPref("phone", "+" + NUMBER);
        app.send("requesttype", "signup");
        app.awaitBroadcast(SIGNUP_INTENT, "requesttype", "sms_ack");
        // The code can be read only after the server has answered the sign-up with sms_ack. It
        // must be stored as TEMP_PIN before pinverification is sent.
        app.putPref("TEMP_PIN", app.server.lastCodeSentTo(NUMBER));
        app.send("requesttype", "pinverification");
        app.awaitBroadcast(SIGNUP_INTENT, "requesttype", "success");

        AccountManager accountManager = AccountManager.get(app.context);
        // The account is added after the success broadcast, so the test polls for it rather than
        // reading it at once.
        app.await("the account", () -> accountManager.getAccountsByType("com.nurtelecom.salam").length == 1);
        Account[] accounts = accountManager.getAccountsByType("com.nurtelecom.salam");
        // The phone preference has a plus, but the account name is the number without it.
        assertEquals(NUMBER, accounts[0].name);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));

        // a contact the app has found to be a user of it
        DataHelper.getInstance(app.context).createSubscriber(APP_USER);
        // the sync as the system runs it: it calls the adapter's binder, which runs it on a thread
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Intent bind = new Intent("android.content.SyncAdapter");
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(ContactsSyncAdapterService.class, bind).create().get().onBind(bind));
        // onFinished is called from the sync's own thread. The await below polls this one-element
        // array until that thread has written it.
        final SyncResult[] result = new SyncResult[1];
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
            }
        }, ContactsContract.AUTHORITY, accounts[0], new Bundle());
        app.await("the sync to finish", () -> result[0] != null);

        // The expected entry joins the phone contact's name and its number, plus sign included, as
        // accountContacts formats each raw contact.
        assertEquals(Collections.singletonList("Bolot +" + APP_USER),
                contacts.accountContacts(NUMBER, "com.nurtelecom.salam"));
    }
}
