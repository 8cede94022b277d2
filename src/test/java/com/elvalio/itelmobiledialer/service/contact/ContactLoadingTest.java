/*
 * Checks both stages of loading contacts from the phone's provider. ContactManagerService copies
 * the provider's rows into the app's mirror, which then asks CommonDataLoaderService to reload.
 * The test finds that start request among the started services and runs the loader with it. Idling
 * the main looper lets the loader fill the name cache. A second contact, added from a separate
 * thread, checks that the reload it triggers waits for the main looper instead of running on that
 * thread.
 */
package com.elvalio.itelmobiledialer.service.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.elvalio.itelmobiledialer.databaseentry.TestAccount;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The phone's contacts are copied into the app's mirror, which then has the loader fill the
 * in-memory caches the screens read names and numbers from.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactLoadingTest {

    @Test
    public void contactsAreMirroredAndCached() throws InterruptedException {
        Application context = (Application) TestAccount.logIn();
        TestAccount.openDatabases(context);
        // Emptying the cache first means a name found later can only have come from this test's
        // loading.
        MemoryCache.clear();
        TestContactsProvider phone = TestContactsProvider.register();
        // The number is typed in local form. In the mirror, spaces are removed and the leading 0
        // gives way to the user's country code: "0555 123 456" becomes "996555123456".
        phone.addContact("Aida", "0555 123 456", false);

        ServiceController<ContactManagerService> manager = phone.startContactManager();

        // The mirror holds the contact under its number with the user's country code.
        Cursor mirror = ContactsDatabase.ContactQueries.searchContacts("");
        assertEquals(1, mirror.getCount());
        mirror.moveToFirst();
        assertEquals("Aida", mirror.getString(mirror.getColumnIndex("name")));
        assertEquals("996555123456", mirror.getString(mirror.getColumnIndex("processed_number")));
        mirror.close();

        // The mirror asked the loader to reload the contacts; the system starts it with that.
        Intent reload = startedLoader(context);
        assertNotNull(reload);
        ServiceController<CommonDataLoaderService> loader =
                Robolectric.buildService(CommonDataLoaderService.class, reload).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Aida", MemoryCache.nameCache.get("996555123456"));
        manager.destroy();

        // A change the system reports on a binder thread is loaded on the main thread, after the
        // loads posted there, and not on that thread at the same time as them.
        MemoryCache.nameCache.clear();
        // addContact notifies the provider's URIs from this thread, just as a change from another
        // process would arrive on a binder thread.
        Thread binder = new Thread(new Runnable() {
            @Override
            public void run() {
                phone.addContact("Bek", "0555 654 321", false);
            }
        });
        binder.start();
        binder.join();
        // Right after join, the cache is still empty. The change only queued work on the main
        // looper and loaded nothing on the other thread.
        assertNull(MemoryCache.nameCache.get("996555123456"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Aida", MemoryCache.nameCache.get("996555123456"));
        loader.destroy();
    }

    /** The intent that started CommonDataLoaderService with RELOAD_CONTACT_DATA, or null. */
    private static Intent startedLoader(Application context) {
        Intent intent;
        // getNextStartedService takes each intent off the shadow's queue, so intents that don't
        // match are used up and a later call won't see them again.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (CommonDataLoaderService.class.getName().equals(intent.getComponent().getClassName())
                    && intent.hasExtra("RELOAD_CONTACT_DATA")) {
                return intent;
            }
        }
        return null;
    }
}
