/*
 * Tests FavoriteContactsActivity without ServiceHarness. setUp rebuilds by hand the session and
 * the databases that login would set up, registers a contacts provider holding one starred contact
 * and one unstarred contact, and starts ContactManagerService to copy them into the app. Each test
 * builds the activity into favourites, and tearDown destroys that activity and then the contact
 * manager. Loading happens off the main thread, so idle sleeps briefly before draining the main
 * looper, and the tests call it in bounded loops until the list reaches the state they expect.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;
import com.elvalio.itelmobiledialer.service.contact.TestContactsProvider;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ItemActions;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The favourites screen lists the phone's starred contacts as the app has copied them, and
 * unmarking one clears the star in the app and on the phone; only back leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteContactsActivityTest {

    /**
     * The provider the phone's contacts come from; the first test checks it directly after
     * unmarking.
     */
    private TestContactsProvider phone;
    /**
     * Lookup key of the starred contact, used to find the same contact both in the provider and in
     * the app's contacts table.
     */
    private String aidaKey;
    private ServiceController<ContactManagerService> contactManager;
    /**
     * Every test must assign this field, because tearDown calls pause on it without a null check.
     */
    private ActivityController<FavoriteContactsActivity> favourites;

    @Before
    public void setUp() {
        // The session and stores that log-in sets up.
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        UserSession.setUsername("996555000999");
        UserSession.setPassword("secret");
        // Both static holders are cleared so that getInstance and prepareForOperation below build
        // them again for this test's application context, instead of keeping ones left by an
        // earlier test.
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        XDatabaseManager.prepareForOperation(context);
        DataHelper.getInstance(context);

        phone = TestContactsProvider.register();
        // The third argument stars the contact; only this contact should appear on the favourites
        // screen.
        aidaKey = phone.addContact("Aida", "0555 123 456", true);
        phone.addContact("Bolot", "0700 111 222", false);
        // Started after both contacts exist, so its copy includes both.
        contactManager = phone.startContactManager();
    }

    @After
    public void tearDown() {
        // The screen is torn down before the service that feeds it.
        favourites.pause().stop().destroy();
        contactManager.destroy();
    }

    @Test
    public void listsTheStarredContactsAndUnmarksOne() {
        favourites = Robolectric.buildActivity(FavoriteContactsActivity.class).setup();
        FavoriteContactsFragment fragment = favourites.get().favoriteContactsFragment;
        // At most 300 rounds of about 10 ms each, roughly three seconds. The loop stops as soon as
        // the recycler has laid out a row; if none appears, the assertion below fails.
        for (int i = 0; i < 300 && fragment.recyclerView.getChildCount() == 0; i++) {
            idle();
        }
        // Only one item: the unstarred contact was copied too, but it is not listed.
        assertEquals(1, fragment.recyclerView.getAdapter().getItemCount());
        TextView name = fragment.recyclerView.getChildAt(0).findViewById(R.id.tvNameOfQuotee);
        assertEquals("Aida", name.getText().toString());

        // As a swipe on the row hands it to the list, then Yes in the confirmation.
        ((ItemActions.ItemActionListener) fragment.recyclerView.getAdapter()).onItemAction(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits in the same bounded way until unmarking has emptied the adapter.
        for (int i = 0; i < 300 && fragment.recyclerView.getAdapter().getItemCount() > 0; i++) {
            idle();
        }

        assertEquals(0, fragment.recyclerView.getAdapter().getItemCount());
        // With no favourites left, the screen shows its empty-list placeholder.
        assertEquals(View.VISIBLE, fragment.emptyListHolder.getVisibility());
        // The star is cleared in the phone's provider as well as in the app.
        assertFalse(phone.isStarred(aidaKey));
        Cursor aida = ContactsDatabase.ContactQueries.getContactByLookupKey(aidaKey);
        // The app's copy records the change as 0 in its is_favourite column.
        assertEquals(0, aida.getInt(aida.getColumnIndex("is_favourite")));
        aida.close();
    }

    @Test
    public void onlyBackLeavesTheScreen() {
        favourites = Robolectric.buildActivity(FavoriteContactsActivity.class).setup();
        idle();
        FavoriteContactsActivity screen = favourites.get();

        // A full press of a key other than back, as a down event and then an up event, must leave
        // the screen running.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(screen.isFinishing());

        // Back sent as the same down-then-up pair ends the activity.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    /**
     * Runs what the main thread has queued, after giving the loader's thread a moment.
     */
    private static void idle() {
        try {
            // The short sleep gives the loader's background thread time to post its results before
            // the looper is drained.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Puts the interrupt flag back so a caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        // Runs only what is already queued on the main looper; results posted later need another
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
