/*
 * Opens DashboardActivity on its contacts page through openPhoneBook and drives PhoneBookFragment
 * against the provider contacts and the harness's server and switch. setUp logs in, registers
 * three unstarred contacts and starts ContactManagerService. Tests that need more contacts destroy
 * that service, add the contacts and start a new one, since the service skips changes made while
 * it copies. services collects every service controller and dashboard holds the activity, so
 * tearDown can destroy them all. Rows are reached through row, which scrolls an adapter position
 * into view first; position 0 is always the invitation row.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager.ContactBlockBroadcasts;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;
import com.elvalio.itelmobiledialer.service.contact.TestContactsProvider;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dashboard's contacts page: the phone's contacts as ContactManagerService copies them into
 * the app, searched (the user's own number too), narrowed to the app's users, the invitation,
 * calling a contact saved in local form, its screen, the index strip, deleting a contact, and
 * unblocking a blocked number on the operator's server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookFragmentTest {

    /**
     * The logged-in user's number, in the full form that the server's block list is keyed by.
     */
    private static final String USER = "996555000999";
    /**
     * Full form of the second contact's saved number "0700 111 222", used to make that contact an
     * app user and to block it.
     */
    private static final String BOLOT = "996700111222";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestContactsProvider phone;
    private String aidaKey;
    /**
     * Index 0 is the contact manager started in setUp, which some tests remove and replace with a
     * new one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ActivityController<DashboardActivity> dashboard;

    @Before
    public void setUp() {
        app.logIn(USER, "secret");
        phone = TestContactsProvider.register();
        // The first contact's lookup key, kept for checking the deletion in both stores.
        aidaKey = phone.addContact("Aida", "0555 123 456", false);
        phone.addContact("Bolot", "0700 111 222", false);
        phone.addContact("Cholpon", "0555 987 654", false);
        services.add(phone.startContactManager());
    }

    @After
    public void tearDown() {
        // Null when a test fails before it opens the dashboard, so the services are still
        // destroyed.
        if (dashboard != null) {
            dashboard.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    @Test
    public void listsTheCopiedContactsAndSearchesThem() {
        PhoneBookFragment phoneBook = openPhoneBook();
        // The invitation row comes first.
        assertEquals(4, phoneBook.recyclerView.getAdapter().getItemCount());
        assertEquals("Aida", rowName(phoneBook, 1));
        assertEquals("Bolot", rowName(phoneBook, 2));
        assertEquals("Cholpon", rowName(phoneBook, 3));
        // The count text covers only the contacts and leaves out the invitation row.
        assertEquals("3 contacts", phoneBook.contactCountView.getText().toString());

        // As the dashboard's search box passes its text to the page shown.
        phoneBook.onSearchQuery("bol");
        // Two rows: the single contact whose name contains "bol", plus the row offering the
        // directory search.
        app.await("the search's rows", () -> phoneBook.recyclerView.getAdapter().getItemCount() == 2);

        // The match, then the row offering the directory search.
        assertEquals("Bolot", rowName(phoneBook, 0));
        // The offer quotes the query with a space on each side of it, exactly as this literal
        // shows.
        assertEquals("Search for \" bol\" ", ((TextView) row(phoneBook, 1).findViewById(R.id.tvSearchText)).getText().toString());
    }

    @Test
    public void searchShowsTheUsersOwnNumberInItsRow() {
        // The user's own number saved as a contact, copied by a new start of the copying service.
        services.remove(0).destroy();
        // "0555 000 999" is USER saved in local form.
        phone.addContact("Me", "0555 000 999", false);
        services.add(phone.startContactManager());
        PhoneBookFragment phoneBook = openPhoneBook();
        // Position 4 follows the invitation row and the three earlier contacts in alphabetical
        // order.
        assertEquals("Me", rowName(phoneBook, 4));

        phoneBook.onSearchQuery("555");
        // Four rows: the three numbers containing "555" (the 0700 number does not), plus the
        // directory-search row.
        app.await("the search's rows", () -> phoneBook.recyclerView.getAdapter().getItemCount() == 4);

        // Aida, Cholpon, then the own number, in rows the list has reused.
        assertEquals("Cholpon", rowName(phoneBook, 1));
        assertEquals("Me", rowName(phoneBook, 2));
        // The own number is shown as saved, in local form.
        assertEquals("0555 000 999", ((TextView) row(phoneBook, 2).findViewById(R.id.tvPhoneNumber)).getText().toString());
    }

    @Test
    public void appUsersTabListsOnlyTheContactsWhoUseTheApp() {
        // As the app records a number it learns is an app user's.
        DataHelper.getInstance(app.context).createSubscriber(BOLOT);
        PhoneBookFragment phoneBook = openPhoneBook();

        phoneBook.appContactsTab.performClick();
        // Two rows: the invitation row stays at position 0, followed by the one app user.
        app.await("the app users", () -> phoneBook.recyclerView.getAdapter().getItemCount() == 2);
        assertEquals("Bolot", rowName(phoneBook, 1));

        phoneBook.allContactsTab.performClick();
        // Switching back restores the invitation row plus all three contacts.
        app.await("all contacts", () -> phoneBook.recyclerView.getAdapter().getItemCount() == 4);
    }

    @Test
    public void inviteRowSharesTheInvitation() {
        PhoneBookFragment phoneBook = openPhoneBook();

        row(phoneBook, 0).performClick();

        // The click starts an ACTION_SEND intent directly; Robolectric records it instead of
        // launching anything.
        Intent invite = shadowOf(dashboard.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertEquals(dashboard.get().getString(R.string.invitationText), invite.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowCallsTheContactsLocalNumberThroughTheSwitch() throws Exception {
        // Registers the app with the switch. The user registered below has the full form of the
        // contact's saved local number.
        app.startRegistered();
        TestSipUser aida = app.registeredUser("996555123456", "aida-secret");
        try {
            PhoneBookFragment phoneBook = openPhoneBook();

            // Aida is saved as "0555 123 456".
            row(phoneBook, 1).findViewById(R.id.mainContent).performClick();
            app.idle();

            // A call arriving at 996555123456 shows that the saved local number was turned into
            // its full form before dialling.
            assertNotNull(aida.awaitCall());
        } finally {
            // Closed even when the assertion fails, so the registration does not carry over into
            // later tests.
            aida.close();
        }
    }

    @Test
    public void photoOpensTheContactScreenWhichCalls() {
        PhoneBookFragment phoneBook = openPhoneBook();
        List<String> calls = new ArrayList<>();
        // Records the startcall extra of each local broadcast on the dialer's action, which is how
        // the contact screen asks for a call in this test.
        BroadcastReceiver service = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                calls.add(intent.getStringExtra("startcall"));
            }
        };
        LocalBroadcastManager.getInstance(app.context).registerReceiver(service, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        row(phoneBook, 1).findViewById(R.id.ivPhoneContactImage).performClick();
        // Robolectric only records started activities, so the contact screen is built from the
        // captured intent.
        Intent open = shadowOf(dashboard.get()).getNextStartedActivity();
        ActivityController<ContactActivity> contact = Robolectric.buildActivity(ContactActivity.class, open).setup();
        assertEquals("Aida", ((TextView) contact.get().findViewById(R.id.tvContactName)).getText().toString());
        ((ViewGroup) contact.get().findViewById(R.id.llPhoneNumbers)).getChildAt(0).performClick();
        app.idle();
        contact.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app.context).unregisterReceiver(service);

        // Exactly one call, carrying the number as saved in local form, without the conversion
        // seen when dialling from a row.
        assertEquals(Arrays.asList("0555 123 456"), calls);
    }

    @Test
    public void indexStripJumpsToTheLetterTouched() {
        // More contacts, copied by a new start of the copying service (it skips changes while it copies).
        services.remove(0).destroy();
        String[] names = {"Daniyar", "Elmira", "Farida", "Gulnara", "Kanat", "Nurlan", "Ruslan", "Talant"};
        for (int i = 0; i < names.length; i++) {
            // Gives the new contacts the numbers 0555 100 100 to 0555 100 107.
            phone.addContact(names[i], "0555 100 " + (100 + i), false);
        }
        services.add(phone.startContactManager());
        PhoneBookFragment phoneBook = openPhoneBook();
        // Twelve items: the invitation row, the three original contacts and the eight new ones.
        assertEquals(12, phoneBook.recyclerView.getAdapter().getItemCount());

        // A touch in the middle of the strip's G; after the invitation, Gulnara is the seventh row.
        ListView strip = phoneBook.indexFragment.indexList;
        // The strip has one child per letter starting at A, so 'G' - 'A' = 6 selects the G entry.
        View g = strip.getChildAt('G' - 'A');
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the centre of the G entry, with no move or up event, is enough
        // to jump.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, g.getWidth() / 2f, g.getTop() + g.getHeight() / 2f, 0));
        app.idle();

        // Position 0 is the invitation row and positions 1 to 6 hold the six names from A to F, so
        // the first G name is at position 7 and must sit at the top.
        assertEquals(7, phoneBook.linearLayoutManager.findFirstVisibleItemPosition());
        assertEquals("Gulnara", rowName(phoneBook, 7));
    }

    @Test
    public void swipingAContactDeletesItFromThePhoneAndTheList() {
        PhoneBookFragment phoneBook = openPhoneBook();

        // A swipe to the right on Aida's row, then Yes in the confirmation.
        RecyclerView list = phoneBook.recyclerView;
        View aida = row(phoneBook, 1);
        float y = aida.getTop() + aida.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Four events 20 ms apart: down at x 10, a move to x 40, then a move to 90% of the list
        // width and a lift at the same point, giving a rightward swipe across most of the row.
        float[] xs = {10, 40, list.getWidth() * 0.9f, list.getWidth() * 0.9f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, actions[i], xs[i], y, 0));
        }
        // Advances the looper's clock by a second so the swipe handling can finish and show the
        // confirmation dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();

        // The contact is removed from the phone's provider, not only from the list.
        assertFalse(phone.hasContact(aidaKey));
        // Three rows remain, and the next contact moves up to position 1.
        app.await("the list without Aida", () -> phoneBook.recyclerView.getAdapter().getItemCount() == 3);
        assertEquals("Bolot", rowName(phoneBook, 1));
        // The app's contacts table no longer has a row for the deleted lookup key.
        assertEquals(null, ContactsDatabase.ContactQueries.getContactByLookupKey(aidaKey));
    }

    @Test
    public void unblockButtonUnblocksTheNumberOnTheServer() {
        // The running service is what turns the block broadcast into a request to the server.
        app.startService();
        ContactBlockBroadcasts.sendBlockBroadcast(app.context, BOLOT);
        // Waits for the app's own block table first, then checks that the server recorded the
        // block too.
        app.await("the number to be blocked", () -> BlockDatabase.isBlocked(BOLOT));
        assertTrue(app.server.isBlocked(USER, BOLOT));
        // The blocked numbers the rows read, as the app loads them when the block list changes.
        services.add(Robolectric.buildService(CommonDataLoaderService.class).create());
        app.idle();
        PhoneBookFragment phoneBook = openPhoneBook();

        // Position 2 is the blocked contact; its unblock button is visible only because the number
        // is blocked.
        View unblock = row(phoneBook, 2).findViewById(R.id.bUnblock);
        assertEquals(View.VISIBLE, unblock.getVisibility());
        unblock.performClick();

        // The unblock reaches the server, and the app's block table is then cleared as well.
        app.await("the number to be unblocked on the server", () -> !app.server.isBlocked(USER, BOLOT));
        app.await("the number to be unblocked in the app", () -> !BlockDatabase.isBlocked(BOLOT));
    }

    /**
     * Opens the dashboard on its contacts page and waits until the list is shown.
     */
    private PhoneBookFragment openPhoneBook() {
        // The dashboard is stored in the field so that tearDown can destroy it.
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        ((ViewPager) dashboard.get().findViewById(R.id.viewPager)).setCurrentItem(0, false);
        PhoneBookFragment phoneBook = null;
        // Takes the PhoneBookFragment from the manager's fragments; the cast list below assumes
        // the manager holds one.
        for (Fragment fragment : dashboard.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhoneBookFragment) {
                phoneBook = (PhoneBookFragment) fragment;
            }
        }
        RecyclerView list = phoneBook.recyclerView;
        // Returns only once the recycler has laid out at least one row.
        app.await("the contacts", () -> list.getChildCount() > 0);
        return phoneBook;
    }

    /**
     * The row at position, scrolled into view.
     */
    private View row(PhoneBookFragment phoneBook, int position) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so the position is
        // scrolled into view and the looper drained first.
        phoneBook.recyclerView.scrollToPosition(position);
        app.idle();
        return phoneBook.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowName(PhoneBookFragment phoneBook, int position) {
        // Reads the name text of the row at that adapter position.
        return ((TextView) row(phoneBook, position).findViewById(R.id.tvNameOfQuotee)).getText().toString();
    }
}
