/*
 * Sends a chat message from a second registered user and inspects the notification channel the app
 * posts it on. On channel-based Android the sound and vibration belong to the channel, not the
 * notification. The contact's settings are written beforehand under keys made of the sender's
 * number plus a suffix. channelOf finds the notification by its text and returns its channel.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A 1:1 message from another registered user notifies on a channel with the contact's own tone
 * and vibration, and silently while the contact is muted.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    private static final String USER = "996555000444";
    private static final String OTHER = "996555000555";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestSipUser other;

    @Before
    public void setUp() throws Exception {
        app.logIn(USER, "secret");
        app.startRegistered();
        other = app.registeredUser(OTHER, "other-secret");
    }

    @After
    public void tearDown() {
        other.close();
    }

    @Test
    public void aContactsOwnToneAndVibrationAreItsNotificationChannels() throws Exception {
        // as the contact's notification settings store them
        String tone = "android.resource://" + app.context.getPackageName() + "/raw/ringtone_three";
        // The tone is a raw resource of the app's own package, so the expected Uri is known
        // without any ringtone provider.
        AccountPreferences.putString(OTHER + "NOTIFICATION_TONE_URI", tone);
        // The same 3 is passed to getVibrationPattern below, so the test checks the pattern
        // matches whatever that setting maps to without fixing the pattern itself.
        ProfilePrefs.setInt(OTHER + "VIBRATION_IN_IM", 3);
        assertEquals(200, other.sendMessage(USER, "listen"));

        app.await("the message notification", () -> channelOf("listen") != null);
        assertEquals(Uri.parse(tone), channelOf("listen").getSound());
        assertTrue(channelOf("listen").shouldVibrate());
        assertArrayEquals(DefaultRingtone.getVibrationPattern(3), channelOf("listen").getVibrationPattern());
    }

    @Test
    public void aMutedContactsMessageNotifiesWithoutSound() throws Exception {
        // muted for 8 hours, as the mute dialog stores it
        ProfilePrefs.setLong(OTHER + "NOTIFICATION_MUTE_STATUS", System.currentTimeMillis() + 8 * 3600000L);
        assertEquals(200, other.sendMessage(USER, "quietly"));

        app.await("the message notification", () -> channelOf("quietly") != null);
        assertNull(channelOf("quietly").getSound());
        assertFalse(channelOf("quietly").shouldVibrate());
    }

    /** The channel of the notification the app shows with text, or null. */
    private NotificationChannel channelOf(String text) {
        NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text
            // never matches and never throws.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return manager.getNotificationChannel(notification.getChannelId());
            }
        }
        return null;
    }
}
