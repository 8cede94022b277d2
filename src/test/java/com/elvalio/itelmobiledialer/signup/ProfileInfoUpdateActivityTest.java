/*
 * Logs the harness in and points DialerService at the loopback server. It then clicks the profile
 * screen's Facebook button, found by its label, and waits for the dialog shown by the click to
 * close before reading the name and e-mail fields. The proxy settings are cleared and the activity
 * torn down in finally, even when an assertion fails.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.nurtelecom.salam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The profile screen's Facebook button signs in with Facebook (the stand-in's local account,
 * stubs/libs/com/facebook/account.properties) and fills the name and e-mail from its Graph "me"
 * answer; the profile picture can't be had here, and the wait for it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoUpdateActivityTest {

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void facebookButtonFillsNameAndEmail() {
        app.logIn("996555123456", "secret");
        DialerService.setServerUrl("http://127.0.0.1:" + app.server.getHttpPort() + "/app/");
        // The picture is not fetched from Facebook: HTTP to other hosts goes to a closed port on
        // loopback, so its load fails as it does offline.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        ActivityController<ProfileInfoUpdateActivity> screen = Robolectric.buildActivity(ProfileInfoUpdateActivity.class).setup();
        try {
            ProfileInfoUpdateActivity profile = screen.get();
            ArrayList<View> found = new ArrayList<>();
            profile.getWindow().getDecorView().findViewsWithText(found, profile.getString(R.string.profile_facebook), View.FIND_VIEWS_WITH_TEXT);
            // get(0) throws if no view carries the label, and takes the first view if several do.
            found.get(0).performClick();
            // The dialog is taken right after the click, so it is the one the click showed, and
            // the lambda watches that same dialog.
            Dialog wait = ShadowDialog.getLatestDialog();
            app.await("the profile from Facebook and the end of the picture's load", () -> !wait.isShowing());

            assertEquals("Aigerim Sadykova", ((EditText) profile.findViewById(R.id.etName)).getText().toString());
            assertEquals("aigerim.sadykova@example.com", ((EditText) profile.findViewById(R.id.etEmail)).getText().toString());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            screen.pause().stop().destroy();
        }
    }
}
