/*
 * Seeds one phone contact and three log rows. Each test then opens the dashboard, switches its
 * pager to the call-log page and finds the CallLogFragment among the support fragments. The list
 * loads off the main thread, so idle pairs a 10 ms sleep with draining the main looper.
 * openCallLog and awaitRows repeat idle up to 300 times, until rows appear or the adapter reaches
 * a count. Rows are checked through the name text of the laid-out child views. tearDown destroys
 * whatever dashboard a test opened.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The dashboard's call-log page lists the calls DataHelper has stored, a row calls back through
 * DialerService and opens the call's details, and the page's menu deletes the selected rows or
 * the whole log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {

    private DataHelper dataHelper;
    /**
     * Kept in a field so tests can reach the activity and tearDown can destroy it; it stays null
     * if a test never opened the dashboard.
     */
    private ActivityController<DashboardActivity> dashboard;

    @Before
    public void setUp() {
        // The session and stores that log-in sets up before it opens the dashboard.
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        UserSession.setUsername("996555000999");
        UserSession.setPassword("secret");
        // Clearing both helpers makes the databases below belong to this test's application rather
        // than an earlier test's.
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        XDatabaseManager.prepareForOperation(context);
        dataHelper = DataHelper.getInstance(context);

        // A saved contact (as ContactManagerService copies it from the phone) who called and was
        // called back later, and a missed call from a number not in the contacts.
        MatrixCursor phones = new MatrixCursor(new String[]{
                "_id", "contact_id", "data1", "starred", "lookup", "display_name", "photo_uri"});
        phones.addRow(new Object[]{1, "11", "0555 123 456", 0, "lookup-a", "Aida", null});
        // The contact's number is stored in local form with spaces, while its log rows use
        // 996555123456; the list still shows the contact's name for those rows.
        dataHelper.reloadContactTable(phones);
        // The rows are inserted out of time order. Sorted newest first they are 1700000600000,
        // 1700000300000 and 1700000000000, which gives the contact, the other number, then the
        // contact again.
        saveCall("996555123456", 1, 1700000000000L);
        saveCall("996555123456", 0, 1700000600000L);
        saveCall("996700111222", 2, 1700000300000L);
    }

    @After
    public void tearDown() {
        // Closing the screen clears CallLogFragment.isVisible, which DialerService reads.
        if (dashboard != null) {
            dashboard.pause().stop().destroy();
        }
    }

    @Test
    public void listsTheStoredCallsNewestFirst() {
        CallLogFragment callLog = openCallLog();

        // All three rows are listed, whatever their type.
        assertEquals(3, callLog.recyclerView.getAdapter().getItemCount());
        assertEquals("Aida", rowName(callLog, 0));
        // This number matches no contact, so its row shows the number itself.
        assertEquals("996700111222", rowName(callLog, 1));
        assertEquals("Aida", rowName(callLog, 2));
    }

    @Test
    public void callBackButtonAsksDialerServiceForTheCall() {
        CallLogFragment callLog = openCallLog();
        final ArrayList<String> calls = new ArrayList<>();
        // Registered before the click on the LocalBroadcastManager of the fragment's activity. The
        // idle after the click delivers the broadcast.
        LocalBroadcastManager.getInstance(callLog.getActivity()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                calls.add(intent.getStringExtra("startcall"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // Row 0 is the newest call, so the call-back goes to 996555123456.
        callLog.recyclerView.getChildAt(0).findViewById(R.id.ivCallBack).performClick();
        idle();

        assertEquals(1, calls.size());
        assertEquals("996555123456", calls.get(0));
    }

    @Test
    public void rowOpensTheCallDetails() {
        CallLogFragment callLog = openCallLog();

        // Row 1 is the middle call by time. The started intent must carry that call's own number
        // and timestamp.
        callLog.recyclerView.getChildAt(1).performClick();

        Intent details = shadowOf(dashboard.get()).getNextStartedActivity();
        assertEquals(CallLogDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("996700111222", details.getStringExtra("KEY_NUMBER"));
        assertEquals(1700000300000L, details.getLongExtra("CALL_TIME", 0));
    }

    @Test
    public void deleteSelectedRemovesOnlyTheSelectedRows() {
        CallLogFragment callLog = openCallLog();

        // A long press selects the missed call; the menu's delete asks first.
        callLog.recyclerView.getChildAt(1).performLongClick();
        // clickMenuItem runs the activity's menu handling for this item id as if the user had
        // chosen it.
        shadowOf(dashboard.get()).clickMenuItem(R.id.menuDeleteSelected);
        confirm();

        awaitRows(callLog, 2);
        assertEquals("Aida", rowName(callLog, 0));
        assertEquals("Aida", rowName(callLog, 1));
    }

    @Test
    public void clearCallLogEmptiesTheList() {
        CallLogFragment callLog = openCallLog();

        shadowOf(dashboard.get()).clickMenuItem(R.id.menuClearCallLog);
        confirm();

        awaitRows(callLog, 0);
        // With no rows left, the fragment shows its empty-list placeholder.
        assertEquals(View.VISIBLE, callLog.emptyListHolder.getVisibility());
    }

    /**
     * Presses Yes in the confirmation dialog shown.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Guards against pressing a dialog that is no longer shown.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Waits until the list, reloaded after the change, has count rows.
     */
    private static void awaitRows(CallLogFragment callLog, int count) {
        // Up to 300 idles of about 10 ms each, roughly three seconds, for the reloaded list to
        // reach count.
        for (int i = 0; i < 300 && callLog.recyclerView.getAdapter().getItemCount() != count; i++) {
            idle();
        }
        assertEquals(count, callLog.recyclerView.getAdapter().getItemCount());
        // The rows are laid out again for the new list.
        idle();
    }

    /**
     * Opens the dashboard on its call-log page and waits until the list is shown.
     */
    private CallLogFragment openCallLog() {
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        ((ViewPager) dashboard.get().findViewById(R.id.viewPager)).setCurrentItem(1, false);
        CallLogFragment callLog = null;
        // Scans every fragment the activity's support manager holds; if several are
        // CallLogFragment, the last one found is kept.
        for (Fragment fragment : dashboard.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallLogFragment) {
                callLog = (CallLogFragment) fragment;
            }
        }
        // Waits for laid-out children, not just adapter items, because the tests click and read
        // child views.
        for (int i = 0; i < 300 && callLog.recyclerView.getChildCount() == 0; i++) {
            idle();
        }
        return callLog;
    }

    private static String rowName(CallLogFragment callLog, int row) {
        return ((TextView) callLog.recyclerView.getChildAt(row).findViewById(R.id.tvNameOfQuotee)).getText().toString();
    }

    /**
     * A call's log row, with the columns DialerService.saveCallLog writes.
     */
    private void saveCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", date);
        // Duration, call type, video flag and rate are fixed; only number, type and date vary
        // between rows.
        values.put("duration", 0);
        values.put("call_type", 0);
        values.put("is_video_call", 0);
        values.put("call_rate", 0.0);
        values.put("processed_number", number);
        dataHelper.writableDatabase.insert("log", null, values);
    }

    /**
     * Runs what the main thread has queued, after giving the loader's thread a moment.
     */
    private static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
