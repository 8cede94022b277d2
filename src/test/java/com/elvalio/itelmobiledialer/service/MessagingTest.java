package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

import operatorserver.SipMessage;

/**
 * 1:1 chat with another registered user through the switch: messages both ways, typing both
 * ways and the seen receipt, as the chat screen asks DialerService for them; a message notifies
 * on a channel with the contact's own tone and vibration, silent while the contact is muted.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private static final String USER = "996555000444";
    private static final String OTHER = "996555000555";
    private static final String MESSAGE_INTENT = "com.elvalio.itelmobiledialer.messageintent";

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
    public void messageReachesTheOtherUser() throws Exception {
        app.send("outgoingmessage", OTHER, "hello there");

        SipMessage message = other.awaitRequest("MESSAGE");
        assertNotNull(message);
        assertEquals(USER, SipMessage.userOf(message.getHeader("From")));
        assertEquals("hello there", message.getBody());
    }

    @Test
    public void messageFromTheOtherUserIsStoredAndNotified() throws Exception {
        assertEquals(200, other.sendMessage(USER, "hello back"));

        app.await("the message notification", () -> isNotified("hello back"));
        assertNotNull(app.row("messages", "number = ? and messagecontent = ?", OTHER, "hello back"));
    }

    @Test
    public void aContactsOwnToneAndVibrationAreItsNotificationChannels() throws Exception {
        // as the contact's notification settings store them
        String tone = "android.resource://" + app.context.getPackageName() + "/raw/ringtone_three";
        AccountPreferences.putString(OTHER + "NOTIFICATION_TONE_URI", tone);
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

    @Test
    public void typingReachesBothSides() throws Exception {
        app.send("typing", OTHER);

        SipMessage typing = other.awaitRequest("UPDATE");
        assertNotNull(typing);
        assertEquals("typing", typing.getHeader("X-Status"));

        assertEquals(200, other.sendUpdate(USER, "Event: IM", "X-Status: typing"));
        app.awaitBroadcast(MESSAGE_INTENT, "typing_mesage", OTHER);
    }

    @Test
    public void seenReachesTheSender() throws Exception {
        assertEquals(200, other.sendMessage(USER, "did you see this?"));
        ContentValues[] row = new ContentValues[1];
        app.await("the message to be stored", () -> (row[0] = app.row("messages", "number = ?", OTHER)) != null);
        String callId = row[0].getAsString("callerid");

        // the chat screen, showing the message
        app.send(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("seen", OTHER).putExtra("callID", callId));

        SipMessage seen = other.awaitRequest("UPDATE");
        assertNotNull(seen);
        assertEquals("seen", seen.getHeader("X-Status"));
        assertEquals(callId, seen.getHeader("Call-ID"));
    }

    /** The channel of the notification the app shows with text, or null. */
    private NotificationChannel channelOf(String text) {
        NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return manager.getNotificationChannel(notification.getChannelId());
            }
        }
        return null;
    }

    /** True when the app shows a notification whose text is text. */
    private boolean isNotified(String text) {
        NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }
}
