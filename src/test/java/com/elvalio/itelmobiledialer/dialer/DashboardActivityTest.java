/*
 * Tests DashboardActivity after setUp runs the session and database start-up that log-in does, the
 * same steps TestAccount splits into two. The tests check the pages and search, the missed-call
 * count on the call-log tab, and the protected-app prompt on a listed brand. Loaders work on their
 * own threads and post results to the main looper, so idle() sleeps briefly and then runs the
 * looper; the search test repeats it until the contacts page shows its row. Each test builds its
 * own dashboard, and the prompt test ends two of them to check the prompt appears only once.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.home.CallLogFragment;
import com.elvalio.itelmobiledialer.home.PhoneBookFragment;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.storage.MissedCallCounter;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.nurtelecom.salam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen as log-in leaves it: three pages, a search box that filters the page shown, and
 * the missed-call count on the call-log tab.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Before
    public void setUp() {
        // The session and stores that log-in sets up before it opens the dashboard.
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        UserSession.setUsername("996555000999");
        UserSession.setPassword("secret");
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        XDatabaseManager.prepareForOperation(context);
        // Builds the DataHelper singleton before any dashboard opens.
        DataHelper.getInstance(context);
    }

    @Test
    public void opensOnContactsAndCallLogAndSearchFiltersThePageShown() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Three tabs; the contacts and call-log pages are checked by type through the pager
        // adapter.
        assertEquals(3, ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabCount());
        assertTrue(dashboard.pagerAdapter.getPage(DashboardActivity.PAGE_CONTACTS) instanceof PhoneBookFragment);
        assertTrue(dashboard.pagerAdapter.getPage(DashboardActivity.PAGE_CALL_LOG) instanceof CallLogFragment);

        dashboard.searchView.setQuery("alice", false);

        // With no contact matching, the contacts page offers the directory search for the text.
        View contactsPage = dashboard.pagerAdapter.getPage(DashboardActivity.PAGE_CONTACTS).getView();
        TextView searchRow = null;
        // Up to 300 rounds of a 10 ms sleep plus idle, about 3 s, until the row is inflated; if it
        // never appears searchRow stays null and the next line fails the test.
        for (int i = 0; i < 300 && searchRow == null; i++) {
            idle();
            searchRow = contactsPage.findViewById(R.id.tvSearchText);
        }
        // The expected text includes the spaces and quotes exactly as the page formats them.
        assertEquals("Search for \" alice\" ", searchRow.getText().toString());
    }

    @Test
    public void missedCallCountFromTheBroadcastShowsOnTheCallLogTab() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TabLayout tabs = dashboard.findViewById(R.id.tabs);
        // No count is appended while there are no missed calls.
        assertEquals("Calls", tabs.getTabAt(DashboardActivity.PAGE_CALL_LOG).getText().toString());

        // As DialerService counts a missed call.
        MissedCallCounter.incrementMissedCallCount();
        // The broadcast reaches the dashboard's receiver once the main looper runs.
        MissedCallCounter.broadcastMissedCallCount();
        idle();

        // One missed call gives the count in parentheses after the tab title.
        assertEquals("Calls (1)", tabs.getTabAt(DashboardActivity.PAGE_CALL_LOG).getText().toString());
    }

    @Test
    public void protectedAppPromptShowsOnceOnAListedBrandAndOpensItsSettings() {
        // The brand is set so the dashboard's brand check matches Huawei.
        ShadowBuild.setBrand("Huawei");
        ComponentName settings = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        Application context = RuntimeEnvironment.getApplication();
        // Registered so the intent to the protect screen can resolve.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(settings);

        ActivityController<DashboardActivity> first = Robolectric.buildActivity(DashboardActivity.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dialer requires to be enabled in 'Protected App' to function properly.",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString().trim());
        Button open = prompt.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Protected App", open.getText().toString());
        open.performClick();
        // Runs the work the click posted before the started activity is checked.
        idle();
        assertEquals(settings, shadowOf(context).getNextStartedActivity().getComponent());
        first.pause().stop().destroy();

        // A second launch is built and ended; getShownDialogs counts every dialog shown in this
        // test, so 1 means the second launch showed no prompt.
        Robolectric.buildActivity(DashboardActivity.class).setup().pause().stop().destroy();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Runs what the main thread has queued, after giving the loaders' threads a moment.
     */
    private static void idle() {
        try {
            // Gives loader threads a moment to post their results before the looper runs.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
