/*
 * Tests the language choice against app state that setUp builds as the splash screen does:
 * session, fresh static database helpers, IMS init and first-launch defaults. Locale.getDefault is
 * captured when the test object is built and restored in tearDown, since applying a language can
 * change the JVM-wide default that later tests would inherit. The first test picks Russian on the
 * account screen, then makes the resources English again and follows a launch through the splash
 * screen to the dashboard. The second sets a language the app has no choice for and checks the
 * label the screen shows.
 */
package com.elvalio.itelmobiledialer.account.language;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.account.AccountActivity;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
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

import java.util.Locale;

/** The language picked on the account screen is the one the screen is redrawn in, and the one a new launch shows. */
@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    /**
     * Captured when the test instance is built, before setUp or the test changes anything.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private Application context;

    @Before
    public void setUp() {
        // a logged-in user's app as the splash screen prepares it
        context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        UserSession.setUsername("996555000966");
        UserSession.setPassword("secret");
        // an earlier test's database helpers would keep its files
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        ImsInitializer.init(context);
        // First-launch defaults give the account screen the preferences it reads on opening.
        AccountPreferences.applyFirstLaunchDefaults(context);
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void russianPickedShowsTheAccountScreenInRussian() {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        // Item 1 of the language list is Russian; the pick only takes effect once the main looper
        // runs.
        controller.get().findViewById(R.id.llLanguage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle(); // the screen is redrawn

        // The activity is read again after the redraw rather than reusing an earlier reference.
        AccountActivity screen = controller.get();
        assertEquals("Аккаунт", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Все", ((TextView) screen.findViewById(R.id.tvProfilePicturePrivacy)).getText().toString());
        controller.pause().stop().destroy();

        // a new launch starts in the phone's English; the launcher opens the dashboard in Russian
        Configuration english = new Configuration(context.getResources().getConfiguration());
        // The phone's configuration goes back to English, so Russian on the dashboard can only
        // come from the saved choice.
        english.setLocale(Locale.ENGLISH);
        context.getResources().updateConfiguration(english, context.getResources().getDisplayMetrics());
        // The permissions PermissionHelper reports missing are granted, so the splash screen has
        // none left to ask for.
        shadowOf(context).grantPermissions(PermissionHelper.getMissingRequiredPermissions(context));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks(); // the launcher's delay
        // Built from the intent the splash screen started, so the dashboard gets the same extras
        // as on a real launch.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        // Tab 0 is the contacts tab.
        assertEquals("Контакты", ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
    }

    @Test
    public void aPhoneLanguageTheAppHasNotShowsAsEnglish() {
        Configuration german = new Configuration(context.getResources().getConfiguration());
        german.setLocale(Locale.GERMAN);
        context.getResources().updateConfiguration(german, context.getResources().getDisplayMetrics());
        // Applies the language as at start-up, with the German configuration in place.
        LanguageManager.applyLanguage(context);

        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        assertEquals("English", ((TextView) controller.get().findViewById(R.id.tvLanguage)).getText().toString());
        controller.pause().stop().destroy();
    }
}
