package com.elvalio.itelmobiledialer.account.language;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.app.AlertDialog;

import com.elvalio.itelmobiledialer.account.AccountActivity;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** The language picked on the account screen is applied to the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    private final Locale deviceLocale = Locale.getDefault();
    private Application context;

    @Before
    public void setUp() {
        // a logged-in user's app as the splash screen prepares it
        context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        UserSession.setUsername("996555000966");
        ImsInitializer.init(context);
        AccountPreferences.applyFirstLaunchDefaults(context);
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void languagePickedIsApplied() {
        AccountActivity screen = Robolectric.setupActivity(AccountActivity.class);
        screen.findViewById(R.id.llLanguage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        Locale applied = context.getResources().getConfiguration().getLocales().get(0);
        assertEquals("ru", applied.getLanguage());
        assertEquals("ru", Locale.getDefault().getLanguage());
    }
}
