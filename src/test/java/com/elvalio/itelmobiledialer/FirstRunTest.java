/*
 * Drives a new user's first start under Robolectric from the launcher to the dashboard, then reads
 * the saved profile back. Each step waits with awaitNextScreen until the top screen has started
 * another, checks and opens it with next, and acts on it by tapping buttons found by their text.
 * The screen field always holds the controller of the topmost activity. The harness context's
 * started-activity queue is only peeked while waiting and consumed by next, so a wait must come
 * before the next() it serves unless the tap already started the screen. Each test gets a fresh
 * temporary directory as its Drive folder.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.signup.PrepareDialerActivity;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.TermsConditionAgreeActivity;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The first start of a new user, screen after screen as the user goes, each opened by the intent
 * of the one before, with DialerService and the operator server on loopback: the launcher, the
 * terms, sign-up with the code the server sends, the profile saved to the server's web API, the
 * backup screen (the new account's Drive holds none), the preparing screen and the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * The number used for sign-up, in the digits-only form that UserSession is expected to store.
     */
    private static final String NUMBER = "996555123456";

    @Rule
    public final ServiceHarness app = new ServiceHarness();
    @Rule
    public final TemporaryFolder drive = new TemporaryFolder();

    /** The screen on top. */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        // Set before any screen is built, so the backup step reads this empty folder.
        System.setProperty(GoogleApiClient.FOLDER_PROPERTY, drive.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty(GoogleApiClient.FOLDER_PROPERTY);
    }

    @Test
    public void newUserGoesFromTheLauncherThroughSignUpAndProfileToTheDashboard() {
        screen = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The launcher must start DialerService itself; the test then starts it through the
        // harness.
        assertEquals(DialerService.class.getName(), shadowOf(app.context).getNextStartedService().getComponent().getClassName());
        app.startService();

        // Gives the launcher five seconds of wall time to move on once the service is up.
        awaitNextScreen(5);
        next(TermsConditionAgreeActivity.class);
        tap(R.string.agree_and_continue);

        final SignupActivity signup = next(SignupActivity.class);
        ((EditText) signup.findViewById(R.id.etPhone)).setText("+" + NUMBER);
        // The number was typed with a leading plus, as a user writes it; this tap asks the server
        // for a code.
        tap(R.string.send_code);
        // The code field appears only after the server has answered the send-code request.
        app.await("the code entry", () -> signup.findViewById(R.id.codeHolder).getVisibility() == View.VISIBLE);
        // typed as the soft keyboard does
        InputConnection input = signup.findViewById(R.id.ecvCode).onCreateInputConnection(new EditorInfo());
        // Reads the code the loopback server sent to this number, so the test never has to guess
        // it.
        for (char digit : app.server.lastCodeSentTo(NUMBER).toCharArray()) {
            input.commitText(String.valueOf(digit), 1);
        }
        tap(R.string.verify);

        awaitNextScreen(10);
        ProfileInfoUpdateActivity profile = next(ProfileInfoUpdateActivity.class);
        ((EditText) profile.findViewById(R.id.etName)).setText("Aibek");
        ((EditText) profile.findViewById(R.id.etEmail)).setText("aibek@example.com");
        tap(R.string.profile_save);

        awaitNextScreen(10);
        next(BackupInFirstRunActivity.class);

        // Unlike the other waits, this one keeps the intent, to check what the backup screen
        // passed on.
        Intent prepare = awaitNextScreen(10);
        assertEquals("No backup found", ShadowToast.getTextOfLatestToast());
        // The default of true makes the check fail if the extra is missing altogether.
        assertFalse(prepare.getBooleanExtra("KEY_IS_BACK_UP_RESTORED", true));
        next(PrepareDialerActivity.class);

        // The preparing screen's timer runs 15 s on its own thread, not on the looper's clock.
        awaitNextScreen(25);
        DashboardActivity dashboard = next(DashboardActivity.class);
        assertEquals(3, ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabCount());
        // Reaching the dashboard must leave the number in the session and the notification flag
        // set.
        assertEquals(NUMBER, UserSession.getUserNumber());
        assertTrue(ProfilePrefs.getBoolean("USER_READY_FOR_NOTIFICATION", false));

        // The callback may run on another thread, so the result is passed through an atomic
        // reference and polled.
        final AtomicReference<ProfileStorage.ProfileResult> saved = new AtomicReference<>();
        new ProfileStorage(dashboard).fetchProfile(ProfileStorage.profilePictureUrl, NUMBER, UserSession.getPassword(),
                new ProfileStorage.ProfileCallback() {
                    @Override
                    public void onProfileResult(ProfileStorage.ProfileResult result) {
                        saved.set(result);
                    }
                });
        app.await("the profile from the server", () -> saved.get() != null);
        // Comparing with the typed values proves the profile reached the server's web API and came
        // back.
        assertEquals("Aibek", saved.get().nickname);
        assertEquals("aibek@example.com", saved.get().email);
    }

    /**
     * Runs the main looper, its clock going on 100 ms a turn, until a screen has been started;
     * returns its intent, left for next().
     */
    private Intent awaitNextScreen(int seconds) {
        // The deadline is wall time, not looper time, because work on other threads, such as the
        // preparing timer, runs on the real clock.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Peeking leaves the intent queued, so next() can still take and check it.
        while (shadowOf(app.context).peekNextStartedActivity() == null) {
            if (System.currentTimeMillis() > end) {
                fail("no screen opened from " + screen.get().getClass().getSimpleName());
            }
            // Each turn moves the looper clock on 100 ms and runs what is due; the short sleep
            // lets background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return shadowOf(app.context).peekNextStartedActivity();
    }

    /**
     * Opens the screen the one on top has started, which must be of type, as the system does:
     * the one on top pauses, the new one comes up, the old one stops (and goes if finishing).
     */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app.context).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pause, create, stop and then destroy follow the system's order, so each screen's
        // lifecycle code runs as it would on a device.
        ActivityController<? extends Activity> previous = screen.pause();
        screen = Robolectric.buildActivity(type, intent).setup();
        previous.stop();
        // Only a screen that finished itself is destroyed; the others stay stopped under the new
        // one, as in a real back stack.
        if (previous.get().isFinishing()) {
            previous.destroy();
        }
        return type.cast(screen.get());
    }

    /** Taps the one button on the screen on top that shows text. */
    private void tap(int text) {
        ArrayList<View> found = new ArrayList<>();
        screen.get().getWindow().getDecorView().findViewsWithText(found, screen.get().getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so a duplicate or missing label fails here rather than as
        // a wrong click.
        assertEquals(1, found.size());
        found.get(0).performClick();
        // Lets the work posted by the click run before the test goes on.
        app.idle();
    }
}
