/*
 * A single Robolectric test opens BuddyNotificationsSettingsActivity for one contact number and
 * changes three settings through the dialogs its rows open. choose taps a row and picks an item in
 * the dialog that appears; pick performs the item click and then lets the main looper run before
 * anything is asserted. Each change is checked twice: in the preferences, under the contact's
 * number joined to a fixed key, and in the label on the setting's row.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.util.CallNotificationBuilder;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;
import com.nurtelecom.salam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A contact's own notification settings, changed on its screen as a user does: no pop-up, a
 * long vibration for its messages and one of the app's ringtones for its calls, each stored under
 * the contact's number (where the notifications and calls read them) and shown on its row.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddyNotificationsSettingsActivityTest {

    private static final String OTHER = "996555000555";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void changedSettingsAreStoredForTheContact() {
        app.logIn("996555000444", "secret");
        // Applied before the screen opens, so the screen starts from the same stored defaults as a
        // first launch.
        AccountPreferences.applyFirstLaunchDefaults(app.context);
        Uri third = Uri.parse("android.resource://" + app.context.getPackageName() + "/raw/ringtone_three");
        // the device's default tones, and the app's ringtones the list previews, play
        for (String uri : new String[]{CallNotificationBuilder.getNotificationToneUri(), DefaultRingtone.getDefaultUri(),
                "android.resource://" + app.context.getPackageName() + "/raw/ringtone_one", third.toString()}) {
            // ShadowMediaPlayer needs a MediaInfo for every data source a player is given; each of
            // these four plays for 1000 ms, so previewing any tone does not fail.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.context, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        BuddyNotificationsSettingsActivity settings = Robolectric.buildActivity(BuddyNotificationsSettingsActivity.class,
                new Intent(app.context, BuddyNotificationsSettingsActivity.class).putExtra("CONTACT_NUMBER", OTHER)).setup().get();

        TextView popup = settings.findViewById(R.id.tvPopupNotificationType);
        choose(popup, 0);
        // The getter's default is true, so this passes only if false was actually stored under the
        // contact's key.
        assertFalse(ProfilePrefs.getBoolean(OTHER + "POPUP_NOTIFICATION", true));
        assertEquals(settings.getString(R.string.no_popup), popup.getText().toString());

        TextView vibration = settings.findViewById(R.id.tvVibrateTypeForChat);
        choose(vibration, 3);
        // The default of 1 differs from the picked 3, so the stored value can only come from the
        // choice.
        assertEquals(3, ProfilePrefs.getInt(OTHER + "VIBRATION_IN_IM", 1));
        assertEquals(settings.getString(R.string.long_camel), vibration.getText().toString());

        // the app's own ringtones, the third of them tried after the first, then OK
        TextView ringtone = settings.findViewById(R.id.tvRingTone);
        // Item 1 switches to the app's ringtones and opens a second list dialog, which is then
        // taken as the latest dialog.
        choose(ringtone, 1);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(list, 0);
        // Two picks in the same dialog: only the last one, ringtone_three, may be stored when OK
        // is pressed.
        pick(list, 2);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(third.toString(), AccountPreferences.getString(OTHER + "RINGTONE_URI", null));
        assertEquals("Ringtone 3", ringtone.getText().toString());
    }

    /** Taps the row of the setting shown in value and picks the dialog's item at position. */
    private void choose(TextView value, int position) {
        ((View) value.getParent()).performClick();
        // The dialog is the one the row click has just opened, fetched as the latest shown.
        pick((AlertDialog) ShadowDialog.getLatestDialog(), position);
    }

    private void pick(AlertDialog dialog, int position) {
        ListView items = dialog.getListView();
        // The shadow's item click reaches the list's item-click listener, and idle then runs
        // whatever that listener posted.
        shadowOf(items).performItemClick(position);
        app.idle();
    }
}
