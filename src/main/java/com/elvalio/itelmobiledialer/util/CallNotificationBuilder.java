/*
 * One shared instance owns the notification manager, the app's channels and a default avatar, plus
 * content fields that each show method fills through setContent before building. Message
 * notifications pick a channel by tone and vibration, because from Android O those come from the
 * channel. The call notification uses the single "dialer" channel from createBuilder. Names and
 * photos come from the device contacts by phone lookup, falling back to the number and the default
 * avatar. The content fields are overwritten on every show call, so they hold the last
 * notification's values.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.storage.ContactPhotos;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Builds and posts the app's notifications: the pending chat messages, the ongoing call, and the
 * ones callers assemble themselves from createBuilder and the content set by setContent.
 */
public final class CallNotificationBuilder {

    /**
     * The channel for the call notification and for caller-built ones. An app cannot change a
     * channel's sound or importance once it is created, so renaming this id makes a new channel.
     */
    private static final String CHANNEL_ID = "dialer";
    private static final int MESSAGE_NOTIFICATION_ID = 40005;
    /**
     * The id DialerService posts the incoming-call notification under, so one call notification
     * replaces the other.
     */
    private static final int CALL_NOTIFICATION_ID = 40006;

    /**
     * Ids for notifications that must not replace one another; callers take one and increment.
     */
    public static int notificationCounter = 50000;

    /**
     * Set on the first getInstance call, which never replaces it afterwards, so the first context
     * passed is the one used from then on.
     */
    public static CallNotificationBuilder instance = null;

    public final Context context;
    public final NotificationManager notificationManager;
    public final Bitmap defaultAvatar;
    public final int smallIcon = R.drawable.ic_launcher;

    public String title;
    public String text;
    public Bitmap largeIcon;
    public String number;

    private CallNotificationBuilder(Context context) {
        // The application context is kept, so the shared instance does not hold on to the screen
        // or service that first asked for it.
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Decoded once here and reused whenever a number has no contact photo.
        defaultAvatar = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.person);
    }

    public static synchronized CallNotificationBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new CallNotificationBuilder(context);
        }
        return instance;
    }

    /**
     * The device's default notification sound, as a URI string.
     */
    public static String getNotificationToneUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
    }

    public void setContent(String title, Bitmap largeIcon, String text) {
        setContent(title, text, largeIcon, null);
    }

    public void setContent(String title, String text, Bitmap largeIcon, String number) {
        this.title = title;
        this.text = text;
        this.largeIcon = largeIcon;
        this.number = number;
    }

    /**
     * A new builder on the app's notification channel, created on first use where channels exist.
     */
    public NotificationCompat.Builder createBuilder() {
        // Channels exist from Android O. The lookup means the channel is created only once, and
        // earlier versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }

    /**
     * Shows the pending messages, newest last, as one notification titled with the sender's
     * contact name (or number) that opens the chat: the group's when groupId is not empty, else
     * the sender's. Nothing is shown while "SHOW_NOTIFICATION" is off. The tone and vibration
     * are the chat's own ("NOTIFICATION_TONE_URI", "VIBRATION_IN_IM"), else the account's, and
     * both are left out while the chat is muted ("NOTIFICATION_MUTE_STATUS" holds a time still
     * to come).
     */
    public void showMessageNotification(String number, ArrayList<String> messages, String groupId) {
        // An empty list also returns, because the text below takes the last message.
        if (!ProfilePrefs.getBoolean("SHOW_NOTIFICATION", true) || messages.isEmpty()) {
            return;
        }
        boolean isGroup = groupId != null && groupId.length() > 0;
        // The mute, tone and vibration keys are prefixed with the group id for a group, else with
        // the sender's number, so each chat keeps its own settings.
        String chat = isGroup ? groupId : number;
        // The title and photo are the sender's even in a group chat, and the text is the newest
        // message.
        setContent(lookUpName(number), messages.get(messages.size() - 1), lookUpPhoto(number), number);

        Intent intent = new Intent(context, MessageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app.intent.im", "im");
        if (isGroup) {
            intent.putExtra("group_id", groupId);
        } else {
            intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", number);
        }
        // One request code for all chats plus FLAG_UPDATE_CURRENT means the single pending intent
        // is updated with the latest chat's extras, matching the single notification id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, MESSAGE_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(title);
        for (String message : messages) {
            style.addLine(message);
        }
        String tone = null;
        int vibration = 0;
        // While the stored mute time is later than now, tone stays null and vibration 0. Once that
        // time passes, the chat alerts again with no other change.
        if (ProfilePrefs.getLong(chat + "NOTIFICATION_MUTE_STATUS") <= System.currentTimeMillis()) {
            // The tone falls back from the chat's key to the account-wide key and then to the
            // device default. Vibration falls back from the chat's key to the account's, then to
            // 1.
            tone = AccountPreferences.getString(chat + "NOTIFICATION_TONE_URI",
                    AccountPreferences.getString("NOTIFICATION_TONE_URI", getNotificationToneUri()));
            vibration = ProfilePrefs.getInt(chat + "VIBRATION_IN_IM", ProfilePrefs.getInt("VIBRATION_IN_IM", 1));
        }
        // The channel is chosen from the tone and vibration, so Android O and later play what the
        // chat asks for.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, messageChannel(tone, vibration))
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(messages.size())
                .setStyle(style)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // Before Android O, sound and vibration are set on the notification itself. With no tone,
        // neither is set, which keeps a muted chat silent there.
        if (tone != null) {
            builder.setSound(Uri.parse(tone));
            if (vibration != 0) {
                builder.setVibrate(DefaultRingtone.getVibrationPattern(vibration));
            }
        }
        notificationManager.notify(MESSAGE_NOTIFICATION_ID, builder.build());
    }

    /**
     * The channel of chat notifications with tone and vibration (a muted chat's: no tone, 0),
     * created with them on first use where channels exist, as those take the sound and vibration
     * from the channel, not from the notification.
     */
    private String messageChannel(String tone, int vibration) {
        // Vibration 1 with a tone gives an id of "messages 1 " followed by the tone URI. Each
        // distinct pair gets its own channel, because an existing channel's sound cannot be
        // changed.
        String id = tone == null ? "messages muted" : "messages " + vibration + " " + tone;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id,
                    context.getString(tone == null ? R.string.muted : R.string.messages), NotificationManager.IMPORTANCE_DEFAULT);
            // A null sound makes the muted channel silent.
            channel.setSound(tone == null ? null : Uri.parse(tone), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.enableVibration(vibration != 0);
            if (vibration != 0) {
                channel.setVibrationPattern(DefaultRingtone.getVibrationPattern(vibration));
            }
            notificationManager.createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * Shows the ongoing call with the number (callKind 101 a voice call, 102 a video call); tapping
     * it returns to the call screen in the given state ("outgoing").
     */
    public void showCallNotification(String number, String state, int callKind) {
        // Any callKind other than 102 is treated as a voice call.
        boolean isVideo = callKind == 102;
        setContent(lookUpName(number), lookUpPhoto(number),
                context.getString(isVideo ? R.string.video_call_in_progress : R.string.call_in_progress));

        Intent intent = new Intent(context, CallFrameGUIActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("from_dialer", state);
        intent.putExtra("number", number);
        intent.putExtra("is_video_call", isVideo);
        // Its own request code keeps this pending intent apart from the message one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, CALL_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing keeps the user from swiping the notification away during the call.
        // Only-alert-once stops re-posts under the same id from sounding again.
        NotificationCompat.Builder builder = createBuilder()
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_CALL);
        // Reusing the id updates the existing call notification in place instead of adding
        // another.
        notificationManager.notify(CALL_NOTIFICATION_ID, builder.build());
    }

    /**
     * The device contact's name for the number, or the number itself.
     */
    private String lookUpName(String number) {
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return number;
        }
        try {
            // The first matching contact's name is used; with no match, the number is the title.
            return cursor.moveToFirst() ? cursor.getString(0) : number;
        } finally {
            cursor.close();
        }
    }

    /**
     * The device contact's photo for the number, or defaultAvatar.
     */
    private Bitmap lookUpPhoto(String number) {
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor == null) {
            return defaultAvatar;
        }
        try {
            if (cursor.moveToFirst()) {
                // The lookup returns the contact's _ID, which ContactPhotos uses to open the photo
                // stream.
                InputStream photo = ContactPhotos.getContactPhoto(context, cursor.getLong(0));
                if (photo != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(photo);
                    // The stream is closed once decoded; a failure to close is ignored because the
                    // bitmap has already been read.
                    try {
                        photo.close();
                    } catch (IOException ignored) {
                    }
                    return bitmap;
                }
            }
            // No contact match and no photo both give the shared default avatar.
            return defaultAvatar;
        } finally {
            cursor.close();
        }
    }
}
