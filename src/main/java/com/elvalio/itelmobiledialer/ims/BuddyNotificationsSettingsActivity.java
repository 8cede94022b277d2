/*
 * Shows and edits one contact's chat and call alerts: notification tone, call ringtone, popup
 * behaviour and vibration type for messages and for calls. Every stored value uses a key made of
 * the contact number followed by a fixed suffix, so each contact keeps its own settings.
 * updateSummaries reads these keys and refreshes the five labels. Each handler writes a new value,
 * either from a dialog or from a system ringtone picker result in onActivityResult, and then calls
 * updateSummaries again. The shared MediaPlayer previews bundled ringtones; it is released in
 * onPause and onStop and recreated in onStart and onResume.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallNotificationBuilder;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuddyNotificationsSettingsActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate; the ringtone lookups in updateSummaries and
     * updateRingtoneLabel pass it to RingtoneManager.
     */
    Context context;
    Toolbar toolbar;
    /**
     * Shared by every preview in the bundled-ringtone dialog; it is null between onPause or onStop
     * and the next onStart or onResume.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    TextView notificationToneText, vibrateForChatText, popupNotificationText, ringtoneText, vibrateForCallText;
    /**
     * Maps a list position to a raw resource name; the key plus one gives the "Ringtone n" label,
     * and the map size sets the number of choices in the bundled-ringtone dialog.
     */
    final HashMap<Integer, String> ringtoneNames = new HashMap<Integer, String>() {{
        put(0, "ringtone_one");
        put(1, "ringtone_two");
        put(2, "ringtone_three");
        put(3, "ringtone_four");
        put(4, "ringtone_five");
        put(5, "ringtone_six");
        put(6, "ringtone_seven");
        put(7, "ringtone_eight");
    }};
    /**
     * Prefix for every preference key written here, so the same suffix stores separate values for
     * each contact.
     */
    private String contactNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings_im);
        Log.e("ringtone picker", "kuch to bata");
        context = this;
        // The launching intent must carry extras with this key; every preference key below is
        // built from this value.
        contactNumber = getIntent().getExtras().getString("CONTACT_NUMBER");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.blockedContacts));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.notifications));
        }
        notificationToneText = findViewById(R.id.tvNotificationTone);
        vibrateForChatText = findViewById(R.id.tvVibrateTypeForChat);
        popupNotificationText = findViewById(R.id.tvPopupNotificationType);
        ringtoneText = findViewById(R.id.tvRingTone);
        vibrateForCallText = findViewById(R.id.tvVibrateTypeForCall);

        // Needs contactNumber and all five TextViews to be set first, because it reads prefixed
        // keys and writes into those views.
        updateSummaries();

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }

    private void updateSummaries() {
        // Without a stored value for this contact, the tone from CallNotificationBuilder is shown;
        // the label is the title RingtoneManager gives for the URI.
        String toneUriString = AccountPreferences.getString(contactNumber + "NOTIFICATION_TONE_URI", CallNotificationBuilder.getNotificationToneUri());
        Ringtone toneRingTone = RingtoneManager.getRingtone(context, Uri.parse(toneUriString));
        String toneTitle = toneRingTone.getTitle(context);
        notificationToneText.setText(toneTitle);

        // Split out because ringtone URIs need extra handling to label bundled tones by number
        // instead of by system title.
        updateRingtoneLabel();

        // Popup defaults to on and each vibration type defaults to 1, the second item in the
        // vibration dialogs.
        boolean showPopupNotification = ProfilePrefs.getBoolean(contactNumber + "POPUP_NOTIFICATION", true);
        popupNotificationText.setText(showPopupNotification ? getString(R.string.always_show_popup) : getString(R.string.no_popup));

        int vibrationTypeForChat = ProfilePrefs.getInt(contactNumber + "VIBRATION_IN_IM", 1);
        vibrateForChatText.setText(describeVibration(vibrationTypeForChat));

        int vibrationTypeForCall = ProfilePrefs.getInt(contactNumber + "VIBRATION_IN_CALL", 1);
        vibrateForCallText.setText(describeVibration(vibrationTypeForCall));
    }

    private void updateRingtoneLabel() {
        // With no stored ringtone for this contact, the URI from DefaultRingtone is used.
        String ringtoneUriString = AccountPreferences.getString(contactNumber + "RINGTONE_URI", DefaultRingtone.getDefaultUri());
        Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUriString));
        String ringtoneTitle = ringtone.getTitle(context);
        // Bundled ringtones are labelled by their position in the list
        if (ringtoneUriString.contains("android.resource://com.nurtelecom.salam/raw")) {
            // Takes the text after the last slash, the raw resource name; for example
            // ".../raw/ringtone_three" yields "ringtone_three".
            String ringtoneName = ringtoneUriString.substring(ringtoneUriString.lastIndexOf('/') + 1, ringtoneUriString.length());
            // Finds the entry with that name and labels it by key plus one, so "ringtone_three" at
            // key 2 becomes "Ringtone 3"; with no match the label keeps its earlier text.
            for (Map.Entry<Integer, String> entry : ringtoneNames.entrySet()) {
                if (entry.getValue().equals(ringtoneName)) {
                    ringtoneText.setText("Ringtone " + Integer.toString(entry.getKey() + 1));
                }
            }
        } else {
            ringtoneText.setText(ringtoneTitle);
        }
    }

    public void handleNotificationTone(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Notification Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        // The picked URI comes back in onActivityResult under request code 18 and is stored as the
        // contact's notification tone.
        startActivityForResult(intent, 18);
    }

    public void handleVibrateType(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[]{
                getString(R.string.off_camel),
                getString(R.string.default_camel),
                getString(R.string.short_camel),
                getString(R.string.long_camel)
        };
        // The stored value is used as the checked index, so values 0 to 3 line up with Off,
        // Default, Short and Long in that order.
        builder.setSingleChoiceItems(items,
                ProfilePrefs.getInt(contactNumber + "VIBRATION_IN_IM", 1),
                (dialog, which) -> {
                    // Saves the tapped index directly as the vibration type, refreshes the labels,
                    // then closes the dialog; the cancel button changes nothing.
                    if (which == 0) {
                        ProfilePrefs.setInt(contactNumber + "VIBRATION_IN_IM", 0);
                        updateSummaries();
                    }
                    if (which == 1) {
                        ProfilePrefs.setInt(contactNumber + "VIBRATION_IN_IM", 1);
                        updateSummaries();
                    }
                    if (which == 2) {
                        ProfilePrefs.setInt(contactNumber + "VIBRATION_IN_IM", 2);
                        updateSummaries();
                    }
                    if (which == 3) {
                        ProfilePrefs.setInt(contactNumber + "VIBRATION_IN_IM", 3);
                        updateSummaries();
                    }
                    dialog.dismiss();
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.vibration);
        builder.show();
    }

    /**
     * Turns a stored vibration type into the same strings the dialogs list; a value outside 0 to 3
     * gives an empty label.
     */
    private String describeVibration(int vibrationType) {
        return vibrationType == 0 ? getString(R.string.off_camel)
                : (vibrationType == 1 ? getString(R.string.default_camel)
                : (vibrationType == 2 ? getString(R.string.short_camel)
                : (vibrationType == 3 ? getString(R.string.long_camel) : "")));
    }

    public void handlePopupNotification(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[]{
                getString(R.string.no_popup),
                getString(R.string.always_show_popup)
        };
        // A stored true checks item 1 ("always show"), false checks item 0 ("no popup"); any index
        // other than 0 saves true.
        builder.setSingleChoiceItems(items,
                (!ProfilePrefs.getBoolean(contactNumber + "POPUP_NOTIFICATION", true)) ? 0 : 1,
                (dialog, which) -> {
                    if (which == 0) {
                        ProfilePrefs.setBoolean(contactNumber + "POPUP_NOTIFICATION", false);
                        updateSummaries();
                    } else {
                        ProfilePrefs.setBoolean(contactNumber + "POPUP_NOTIFICATION", true);
                        updateSummaries();
                    }
                    dialog.dismiss();
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.popup_notification);
        builder.show();
    }

    public void handleRingtone(View view) {
        final CharSequence[] items = new CharSequence[]{
                getString(R.string.phone_ringtone),
                getString(R.string.salam_ringtone)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item 0 opens the system ringtone picker; any other item opens a list of the bundled
        // tones.
        builder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Preselects the current ringtone for this contact; the result returns under
                // request code 12 and is handled in onActivityResult.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        Uri.parse(AccountPreferences.getString(contactNumber + "RINGTONE_URI", DefaultRingtone.getDefaultUri())));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                this.startActivityForResult(intent, 12);
            } else {
                final AlertDialog.Builder ringtoneBuilder = new AlertDialog.Builder(BuddyNotificationsSettingsActivity.this);
                // One label for each entry in ringtoneNames, so eight entries give "Ringtone 1" to
                // "Ringtone 8".
                CharSequence[] ringtoneLabels = new CharSequence[ringtoneNames.size()];
                for (int i = 0; i < ringtoneNames.size(); i++) {
                    ringtoneLabels[i] = "Ringtone " + Integer.toString(i + 1);
                }
                ringtoneBuilder.setTitle(getString(R.string.select_salam_Ringtone));
                // Collects every position the user taps; only the last one is saved when OK is
                // pressed.
                final List<Integer> selected = new ArrayList<>();
                // Nothing is checked at first, since -1 marks no item; each tap stops and resets
                // the current preview before a new one starts.
                ringtoneBuilder.setSingleChoiceItems(ringtoneLabels, -1, (ringtoneDialog, position) -> {
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                        }
                        // Builds the raw resource URI from the package name and the mapped name;
                        // tapping position 4 plays ringtone_five.
                        mediaPlayer.setDataSource(BuddyNotificationsSettingsActivity.this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + ringtoneNames.get(position)));
                        // Recorded before prepare, so a tone whose preparation throws is still
                        // kept as the latest selection.
                        selected.add(position);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
                // Stops the preview, and saves the last tapped tone if any; for taps on 1 then 4
                // it stores the URI for ringtone_five.
                ringtoneBuilder.setPositiveButton(getString(R.string.ok), (ringtoneDialog, position) -> {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                    // If nothing was tapped the stored ringtone stays as it was, though the labels
                    // are still refreshed.
                    if (selected.size() > 0) {
                        AccountPreferences.putString(contactNumber + "RINGTONE_URI", "android.resource://" + getPackageName() + "/raw/" + ringtoneNames.get(selected.get(selected.size() - 1)));
                        Log.e("path", "android.resource://" + getPackageName() + "/raw/" + ringtoneNames.get(selected.get(selected.size() - 1)));
                    }
                    updateSummaries();
                });
                // Closing the list by any route stops a preview still playing, so sound does not
                // continue after the dialog is gone.
                ringtoneBuilder.setOnDismissListener((DialogInterface dismissedDialog) -> {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                });
                // Back or an outside touch cancels the dialog; this stops the preview in that case
                // too.
                ringtoneBuilder.setOnCancelListener((DialogInterface cancelledDialog) -> {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                });
                ringtoneBuilder.show();
            }
        });
        builder.show();
    }

    public void handleVibrateTypeForCall(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[]{
                getString(R.string.off_camel),
                getString(R.string.default_camel),
                getString(R.string.short_camel),
                getString(R.string.long_camel)
        };
        // Same layout as the chat vibration dialog, but it reads and writes the call vibration
        // key.
        builder.setSingleChoiceItems(items,
                ProfilePrefs.getInt(contactNumber + "VIBRATION_IN_CALL", 1),
                (dialog, which) -> {
                    if (which == 0) {
                        ProfilePrefs.setInt(contactNumber + "VIBRATION_IN_CALL", 0);
                        updateSummaries();
                    }
                    if (which == 1) {
                        ProfilePrefs.setInt(contactNumber + "VIBRATION_IN_CALL", 1);
                        updateSummaries();
                    }
                    if (which == 2) {
                        ProfilePrefs.setInt(contactNumber + "VIBRATION_IN_CALL", 2);
                        updateSummaries();
                    }
                    if (which == 3) {
                        ProfilePrefs.setInt(contactNumber + "VIBRATION_IN_CALL", 3);
                        updateSummaries();
                    }
                    dialog.dismiss();
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.vibration);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 12 is the ringtone picker from handleRingtone, code 18 the notification tone
        // picker; a result that is not OK leaves the stored values as they were.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                // A null picked URI is only logged, so the stored ringtone stays unchanged.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    String path = uri.toString();
                    AccountPreferences.putString(contactNumber + "RINGTONE_URI", path);
                    updateSummaries();
                } else {
                    AppLog.d("null uri");
                }
            } else {
                AppLog.d("Error");
            }
        } else if (requestCode == 18 && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                String path = uri.toString();
                AccountPreferences.putString(contactNumber + "NOTIFICATION_TONE_URI", path);
                updateSummaries();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The toolbar's up arrow closes the activity; other items return false and are left for
        // other handlers.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the player whenever the activity leaves the foreground; setting it
        // to null lets onResume or onStart create a fresh one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the release in case the player was recreated after onPause, for example by
        // onResume, before the activity stopped.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
