/*
 * Shows a detail screen for one phone number: its name and photo, presence status and note, the
 * groups that list it, its block and mute state, and a horizontal strip of image, audio and video
 * messages stored for it. onCreate reads the number and an optional contact lookup key from the
 * launching intent, wires the views and registers a local broadcast receiver. onResume posts a
 * reload, delayed after an edit, that reads the contact and then calls refreshDetails, which fills
 * groups, block label, mute switch, presence and media. The receiver refreshes presence when an
 * update names this number, and onPause writes the in-memory favourite flag back to the system
 * contacts provider.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialogues.MuteDialog;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.model.PhoneNumber;
import com.elvalio.itelmobiledialer.model.PresenceStatus;
import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager;
import com.elvalio.itelmobiledialer.storage.PresenceResolver;
import com.elvalio.itelmobiledialer.storage.ProfilePhotos;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactEditor;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.MimeTypeHelper;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.elvalio.itelmobiledialer.xdatabase.MessagesDatabase;
import com.elvalio.itelmobiledialer.xdatabase.SubscriberDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the click listener for every tappable view wired in onCreate; onClick dispatches on
 * the view id.
 */
public class ContactDetailsActivity extends BaseActivity implements View.OnClickListener {

    Toolbar toolbar;
    ImageView profilePhoto;
    TextView nameView;
    TextView statusView;
    TextView noteView;
    TextView numberView;
    LinearLayout statusBar;
    ImageView videoIcon;
    ImageView callIcon;
    ImageView chatIcon;

    LinearLayout salamOutLayout;
    LinearLayout notificationLayout;
    LinearLayout customToneLayout;
    LinearLayout groupNumberLayout;

    TextView blockView;
    /**
     * Favourite flag kept in memory: onResume reads it from the contact, the menu item toggles it,
     * and it is written back only in onPause.
     */
    boolean starred;
    TextView spamView;
    SwitchCompat muteSwitch;
    RecyclerView mediaRecyclerView;
    TextView groupCountView;
    TextView mediaMessageView;

    MenuItem favouriteItem;
    Menu optionsMenu;

    /**
     * Reassigned on each reload and closed in every path of the posted runnable.
     */
    Cursor contactCursor;
    Cursor mediaCursor;
    /**
     * Number exactly as passed in the intent; group matching, mute keys, ringtone keys and message
     * lookups all use this raw form.
     */
    String number;
    /**
     * Number normalized with the user's country code; block checks, block broadcasts and incoming
     * presence broadcasts compare against this form.
     */
    String normalizedNumber;
    /**
     * When true, the chat icon just finishes this screen instead of starting a new chat.
     */
    boolean fromMessageWindow;

    /**
     * Null means the number is shown without a saved contact: the name falls back to the number,
     * the favourite item is hidden and editing passes the number instead.
     */
    String lookupKey = null;
    String displayName = null;
    String contactId = null;
    int countryCode;

    ArrayList<PhoneNumber> phoneNumbers = null;
    ArrayList<PhoneNumber> alternatePhoneNumbers = null;
    ArrayList<String> phoneNumberStrings = null;
    /**
     * Normalized forms of every number on the contact, used to check that the contact still owns
     * the number being shown.
     */
    ArrayList<String> normalizedContactNumbers = null;

    /**
     * One player is reused for every tone preview; each use stops and resets it first.
     */
    MediaPlayer ringtonePlayer = new MediaPlayer();

    final HashMap<Integer, String> ringtoneNames = new HashMap<Integer, String>() {
		{
            put(0, "ringtone_one");
            put(1, "ringtone_two");
            put(2, "ringtone_three");
            put(3, "ringtone_four");
            put(4, "ringtone_five");
            put(5, "ringtone_six");
            put(6, "ringtone_seven");
            put(7, "ringtone_eight");
        }
    };
    /**
     * Created with the activity, so posted reloads run on the main thread and may touch views.
     */
    Handler handler = new Handler();
    /**
     * Set when the contact editor is opened; the next onResume then waits 700 ms before reloading
     * and clears it.
     */
    boolean refreshDelayPending = false;

    /**
     * Reacts only when the broadcast carries a non-empty KEY_NUMBER that equals normalizedNumber
     * exactly; a raw or differently formatted number is ignored.
     */
    BroadcastReceiver contactUpdateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if(extras!=null && extras.containsKey("KEY_NUMBER")) {
                String number = extras.getString("KEY_NUMBER");
                if(!TextUtils.isEmpty(number) && !TextUtils.isEmpty(normalizedNumber) && number.equals(normalizedNumber))
                    updatePresence();
            }
        }
    };
    /**
     * Rebuilt by refreshDetails; groupNames is only reassigned when at least one group matches.
     */
    ArrayList<String> groupNamesList = new ArrayList<String>();
    CharSequence[] groupNames;
    MediaAdapter adapter;
    LinearLayoutManager manager;
    int groupCount = 0;

    /**
     * Backing list for MediaAdapter, cleared and refilled by loadMedia.
     */
    ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.salam_user_account_detail);

        // Cached once; used when normalizing the number for photos and chat.
        countryCode = UserSession.getCountryCode();

        lookupKey = getIntent().getStringExtra("KEY_LOOKUP_KEY");
        number = getIntent().getStringExtra("KEY_NUMBER");
        fromMessageWindow = getIntent().getBooleanExtra("FROM_MESSAGE_WINDOW",false);
        // Without a number the activity finishes and none of the views or the receiver are set up.
        if(number == null)
            finish();
        else {
            if(lookupKey != null) Log.e("lookup",lookupKey);
            Log.e("lookupNumber",number);
            // Computed once here; everything keyed by the normalized number depends on it.
            normalizedNumber = NetworkUtil.normalizeNumber(number, UserSession.getCountryCode());
            profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
            nameView = (TextView) findViewById(R.id.name);
            statusView = (TextView) findViewById(R.id.status);
            noteView = (TextView) findViewById(R.id.note);
            numberView = (TextView) findViewById(R.id.contactNumber);
            statusBar = (LinearLayout) findViewById(R.id.statusBar);
            videoIcon = (ImageView) findViewById(R.id.videoIcon);
            callIcon = (ImageView) findViewById(R.id.callIcon);
            chatIcon = (ImageView) findViewById(R.id.chatIcon);

            salamOutLayout = (LinearLayout) findViewById(R.id.salamOutLayout);
            notificationLayout = (LinearLayout) findViewById(R.id.notificationLayout);
            customToneLayout = (LinearLayout) findViewById(R.id.customToneLayout);
            groupNumberLayout = (LinearLayout) findViewById(R.id.groupNumberlayout);
            blockView = (TextView) findViewById(R.id.blockContact);
            spamView = (TextView) findViewById(R.id.spamReport);
            muteSwitch = (SwitchCompat) findViewById(R.id.switchButton);
            mediaRecyclerView = (RecyclerView) findViewById(R.id.recView);
            groupCountView = (TextView) findViewById(R.id.groupCount);
            mediaMessageView = (TextView) findViewById(R.id.mediaMessage);
            // Starts visible and is hidden by loadMedia only when at least one media item is
            // found.
            mediaMessageView.setVisibility(View.VISIBLE);


            videoIcon.setOnClickListener(this);
            callIcon.setOnClickListener(this);
            chatIcon.setOnClickListener(this);
            salamOutLayout.setOnClickListener(this);
            notificationLayout.setOnClickListener(this);
            customToneLayout.setOnClickListener(this);
            groupNumberLayout.setOnClickListener(this);
            blockView.setOnClickListener(this);
            spamView.setOnClickListener(this);
            muteSwitch.setOnClickListener(this);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The title is hidden because the name is shown in nameView; the up arrow is handled
            // as android.R.id.home in onOptionsItemSelected.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setAlpha((float) 0.8);

            // Presence updates arrive on this local action; onDestroy unregisters the same
            // receiver.
            IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(contactUpdateReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate with the same application context.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(contactUpdateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no pending edit the delay is 0, so the reload still runs after onResume returns
        // rather than inside it.
        long delay = 0;
        if(refreshDelayPending) {
            delay = 700;
            refreshDelayPending = false;
        }
        // The whole reload is posted, so the intent extras and view fields set in onCreate are in
        // place before it runs.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                try {
                    // Sent on every resume so listeners on the message action can refresh header
                    // info that may have changed here.
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                    intent.putExtra("TOP_BAR_INFO_CHANGED", true);
                    LocalBroadcastManager.getInstance(ContactDetailsActivity.this).sendBroadcast(intent);
                    if (lookupKey != null) {
                        String photoFileName = null;
                        contactCursor = ContactLookup.queryContact(ContactDetailsActivity.this, lookupKey);
                        // A missing or empty cursor, for example after the contact was deleted in
                        // the editor, ends the screen.
                        if (contactCursor != null && contactCursor.moveToFirst() && contactCursor.getCount() != 0) {
                            String hasPhoneNumber = null;
                            String photoUri = null;

                            if (contactCursor.moveToFirst()) {
                                displayName = contactCursor.getString(contactCursor.getColumnIndex(Contacts.DISPLAY_NAME));
                                hasPhoneNumber = contactCursor.getString(contactCursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
                                // STARRED is 1 for a favourite; any other value counts as not
                                // starred.
                                starred = contactCursor.getInt(contactCursor.getColumnIndex(Contacts.STARRED)) == 1;
                            }

                            nameView.setText(displayName);

                            // The provider reports HAS_PHONE_NUMBER as the string "1"; contacts
                            // without numbers skip the number check and photo loading.
                            if (hasPhoneNumber != null && hasPhoneNumber.equals("1")) {
                                contactId = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));
                                normalizedContactNumbers = new ArrayList<>();

                                // Each stored number is normalized with the same country code as
                                // normalizedNumber so the two forms can be compared.
                                phoneNumbers = ContactLookup.lookupPhoneNumbers(lookupKey);
                                for (int i = 0; i < phoneNumbers.size(); i++) {
                                    String normalizedContactNumber = NetworkUtil.normalizeNumber(phoneNumbers.get(i).number, UserSession.getCountryCode());
                                    normalizedContactNumbers.add(normalizedContactNumber);
                                }
                                // If an edit removed this number from the contact, the screen
                                // finishes; e.g. with a list holding only a different number,
                                // contains returns false.
                                if (!normalizedContactNumbers.contains(normalizedNumber))
                                    finish();
                                // Moves back to the first row, whose PHOTO_URI supplies the
                                // fallback photo.
                                boolean hasProfilePhoto = contactCursor.moveToFirst();
                                if (hasProfilePhoto) {
                                    photoUri = contactCursor.getString(contactCursor.getColumnIndex(Contacts.PHOTO_URI));
                                }
                                // a stored profile photo wins over the contact's own photo
                                photoFileName = ProfilePhotos.getProfilePhotoPath(ContactDetailsActivity.this, NetworkUtil.normalizeNumber(number, countryCode));
                                // Falls back to the provider's photo URI, which may itself be
                                // null.
                                if (photoFileName == null)
                                    photoFileName = photoUri;
                                // Passes the displayed name as the last argument alongside the
                                // chosen path.
                                ImageUtil.loadFileImage(ContactDetailsActivity.this, photoFileName, profilePhoto, nameView.getText().toString());


                            }
                            nameView.setTextColor(getResources().getColor(R.color.darkerGray));
                            contactCursor.close();
                            // Runs whether or not the contact has phone numbers, so groups, block,
                            // mute, presence and media are always refreshed.
                            refreshDetails();
                        } else {
                            if (contactCursor != null) {
                                contactCursor.close();
                            }
                            finish();
                        }
                    } else {
                        // Without a lookup key only the number is shown, and no contact or photo
                        // is read.
                        nameView.setText(number);
                        nameView.setTextColor(getResources().getColor(R.color.darkerGray));
                        refreshDetails();
                    }
                } catch (Exception e) {
                    if (contactCursor != null) {
                        contactCursor.close();
                    }
                    finish();
                }
            }
        }, delay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On every pause with a lookup key, the favourite flag is mirrored into the app's contacts
        // database and written to the provider row with a matching LOOKUP_KEY.
        ContentValues values = new ContentValues();
        if(lookupKey != null) {
            if (starred) {
                values.put(Contacts.STARRED, 1);
                ContactsDatabase.FavouriteSetter.markFavourite(lookupKey);
            } else {
                values.put(Contacts.STARRED, 0);
                ContactsDatabase.ContactRemover.unmarkFavourite(lookupKey);
            }
            getContentResolver().update(Contacts.CONTENT_URI, values, Contacts.LOOKUP_KEY + "= ?", new String[]{lookupKey});
        }
    }

    /**
     * Fills everything that depends only on the number; called from the reload in onResume.
     */
    private void refreshDetails() {
        numberView.setText(number);
        groupNamesList.clear();
        groupCount = 0;
        // Each group's member list is compared with the raw number using exact string equality, so
        // a member stored in another format does not match.
        ArrayList<String> groupIdsList = XDatabaseManager.GroupListQueries.GroupIdQuery.getGroupIds();
        String[] numbersList;
        for(int index = 0; index < groupIdsList.size(); index++) {
            numbersList = DataHelper.getInstance(this).getGroupMembers(groupIdsList.get(index));
            for(int j = 0; j < numbersList.length; j++) {
                // Each matching member adds one group name, keeping groupCount equal to the size
                // of groupNamesList.
                if(numbersList[j].equals(number)) {
                    groupNamesList.add(DataHelper.getInstance(this).getGroupName(groupIdsList.get(index)));
                    groupCount++;
                }
            }
        }
        if(groupCount > 0) {
            // Copies the names into an array; with no matches the previous array is left as it is.
            groupNames = new CharSequence[groupCount];
            for(int j = 0;j < groupCount; j++) {
                Log.e("ccount",Integer.toString(j));
                groupNames[j] = groupNamesList.get(j);
            }
        }
        groupCountView.setText(Integer.toString(groupCount));

        // Reads the block state by the normalized number, the same key the block and unblock
        // broadcasts use.
        if(BlockDatabase.isBlocked(normalizedNumber)) blockView.setText(R.string.unblock_this_contact);
        else blockView.setText(R.string.block_this_contact);

        // RING_MUTE_STATUS holds a mute end time in milliseconds; -1 from getLong marks the key as
        // absent. The switch is checked when the contact is not muted.
        if(ProfilePrefs.getLong(number+"RING_MUTE_STATUS")!=-1l) {
            String notificationMuteKey = number+"NOTIFICATION_MUTE_STATUS";
            String ringMuteKey = number+"RING_MUTE_STATUS";
            // an expired mute is cleared and the contact counts as unmuted
            boolean muted;
            // Example: an end time earlier than now removes both mute keys, so the contact counts
            // as unmuted and the switch is checked.
            if(ProfilePrefs.getLong(ringMuteKey) < System.currentTimeMillis()) {
                ProfilePrefs.removeKey(notificationMuteKey);
                ProfilePrefs.removeKey(ringMuteKey);
                muted = false;
            } else {
                muted = true;
            }

            if(muted) muteSwitch.setChecked(false);
            else muteSwitch.setChecked(true);
        }
        else {
            muteSwitch.setChecked(true);
        }
        updatePresence();
        loadMedia();
    }

    /**
     * Also called directly by the broadcast receiver, so it reads only the stores and updates only
     * the status and note views.
     */
    private void updatePresence() {
        // Presence and notes are keyed by the digits alone (normalizeNumber without a country code).
        String formattedNumber = NetworkUtil.normalizeNumber(number);
        String note = SubscriberDatabase.SubscriberQueries.getPresenceNote(formattedNumber);

        // An empty or null note hides the note view instead of leaving an old note visible.
        if (note !=null && !TextUtils.isEmpty(note)) {
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(note);
        } else {
            noteView.setVisibility(View.GONE);
        }

        PresenceStatus presenceStatus = PresenceResolver.getPresence(formattedNumber);
        // Online, Away and Busy map to their labels; any other non-offline status leaves the
        // current text in place.
        if (presenceStatus != PresenceStatus.Offline) {

            switch (presenceStatus) {
                case Online:
                    statusView.setText(getString(R.string.online));
                    break;
                case Away:
                    statusView.setText(getString(R.string.away));
                    break;
                case Busy:
                    statusView.setText(getString(R.string.busy));
            }
        }
        else {
            // For Offline, a last-seen label is shown when one exists, otherwise the plain offline
            // string.
            String lastSeen = PresenceResolver.getPresenceLabel(this, formattedNumber);

            if (lastSeen == null) {
                statusView.setText(getString(R.string.offline));
            } else {
                statusView.setText(lastSeen);
            }
        }
    }

    /**
     * The favourite icon reflects the value of starred at the moment the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_contact_details, menu);
        favouriteItem = menu.findItem(R.id.menuFavourite);
        // Only saved contacts can be favourites, so the item is hidden without a lookup key.
        if(lookupKey == null) {
            favouriteItem.setVisible(false);
        } else if (starred) {
            favouriteItem.setIcon(R.drawable.favourite_up_3);
        } else {
            favouriteItem.setIcon(R.drawable.favorite_icon);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                itemSelected = true;
                break;
            }

            case R.id.menuEditProfile: {
                // Makes the next onResume wait 700 ms before reloading the edited contact.
                refreshDelayPending = true;
                if(lookupKey == null) {
                    // Without a lookup key the editor receives the number; otherwise it gets the
                    // lookup key and the contact id read in onResume.
                    ContactEditor.editContact(this, number);
                } else {
                    AppLog.d(number);
                    ContactEditor.editContact(this, lookupKey, contactId);
                }

                itemSelected = true;
                break;
            }

            // Toggles the flag and icon only; the change reaches the provider in onPause.
            case R.id.menuFavourite:
                if(starred) {
                    favouriteItem.setIcon(R.drawable.favourite_up);
                } else {
                    favouriteItem.setIcon(R.drawable.favourite_up_3);
                }
                starred = !starred;
                itemSelected = true;
                break;

            case R.id.menuShareContact:
                // Passes the name and raw number; displayName stays null when there is no saved
                // contact.
                startActivity(new Intent(this, ShareSingleContactWithMultiplePersonActivity.class).putExtra("CONTACT_NAME", displayName).putExtra("CONTACT_NUMBER", number));
                itemSelected = true;
                break;
        }
        return itemSelected;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // Video call, voice call and chat all check for a network first and show a network
            // error otherwise.
            case R.id.videoIcon:
                if(NetworkUtil.isNetworkAvailable(this))
                    DialerUtil.startVideoCall(ContactDetailsActivity.this, number);
                else NetworkUtil.showNetworkError(this);
                break;
            case R.id.callIcon:
                if(NetworkUtil.isNetworkAvailable(this))
                    DialerUtil.makeCall(ContactDetailsActivity.this, number);
                else NetworkUtil.showNetworkError(this);
                break;
            case R.id.chatIcon:
                if(NetworkUtil.isNetworkAvailable(this)) {
                    // When opened from a chat, finishing returns to that chat instead of opening
                    // another one.
                    if(fromMessageWindow) finish();
                    else IntentUtil.sendStartIms(ContactDetailsActivity.this, NetworkUtil.normalizeNumber(number, countryCode));
                }
                else NetworkUtil.showNetworkError(this);
                break;
            case R.id.customToneLayout:
                AlertDialog.Builder toneDialog = new AlertDialog.Builder(ContactDetailsActivity.this);
                // Choice 0 opens the system ringtone picker; any other choice opens the bundled
                // tone list.
                CharSequence[] items = new CharSequence[]{getString(R.string.phone_ringtone),getString(R.string.salam_ringtone)};
                toneDialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
                            // Preselects the tone stored for this number, or the default URI when
                            // none is stored.
                            intent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(AccountPreferences.getString(number + "RINGTONE_URI", DefaultRingtone.getDefaultUri())) );
                            Log.e("ringtone picker", Uri.parse(AccountPreferences.getString(number + "RINGTONE_URI", DefaultRingtone.getDefaultUri())).toString());
                            intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false );
                            intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true );
                            // Request code 12 is the one onActivityResult checks before saving the
                            // picked tone.
                            startActivityForResult(intent, 12);
                        } else {


                            final AlertDialog.Builder builder = new AlertDialog.Builder( ContactDetailsActivity.this);

                            // Labels are numbered from 1, so index 0 shows as "Ringtone 1" and
                            // index 7 as "Ringtone 8".
                            int count = ringtoneNames.size();
                            CharSequence[] names = new CharSequence[count];
                            for (int i = 0; i < ringtoneNames.size(); i++) {
                                names[i] = "Ringtone " + Integer.toString(i + 1);
                            }

                            builder.setTitle( getString(R.string.select_salam_Ringtone));

                            // Records every tapped index; OK saves only the last one. Example:
                            // tapping 1 then 4 and pressing OK stores ringtone_five.
                            final ArrayList<Integer> previewedTones = new ArrayList<>();
                            builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {

                                        // The player is stopped and reset before each new source
                                        // because MediaPlayer accepts setDataSource only from its
                                        // reset state.
                                        if (ringtonePlayer != null) {
                                            ringtonePlayer.stop();
                                            ringtonePlayer.reset();
                                        }
                                        ringtonePlayer.setDataSource(ContactDetailsActivity.this, Uri.parse("android.resource://"+ getPackageName() +"/raw/"+ringtoneNames.get(which)));
                                        previewedTones.add(which);

                                        // prepare runs synchronously on the main thread before
                                        // playback starts.
                                        ringtonePlayer.prepare();
                                        ringtonePlayer.start();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // Stops the preview, then saves the last tapped tone under the
                            // number's RINGTONE_URI key; with no tap nothing is saved.
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ringtonePlayer != null) {
                                        ringtonePlayer.stop();
                                        ringtonePlayer.reset();
                                    }

                                    if( previewedTones.size() > 0 ) {
                                        AccountPreferences.putString(number + "RINGTONE_URI", "android.resource://" + getPackageName() + "/raw/" + ringtoneNames.get(previewedTones.get(previewedTones.size()-1)));
                                        Log.e("path","android.resource://" + getPackageName() + "/raw/" + ringtoneNames.get(previewedTones.get(previewedTones.size()-1)));
                                    }
                                }
                            });

                            // Dismiss and cancel both stop the preview so no tone keeps playing
                            // after the dialog closes.
                            builder.setOnDismissListener( new DialogInterface.OnDismissListener() {
                                @Override
                                public final void onDismiss( DialogInterface dialog ) {
                                    if (ringtonePlayer != null) {
                                        ringtonePlayer.stop();
                                        ringtonePlayer.reset();
                                    }
                                }
                            } );

                            builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel( DialogInterface dialog ) {
                                    if (ringtonePlayer != null) {
                                        ringtonePlayer.stop();
                                        ringtonePlayer.reset();
                                    }
                                }
                            } );

                            builder.show();
                        }
                    }
                });
                toneDialog.show();
                break;
            // Blocking and unblocking are requested by broadcast; the label and toast switch right
            // away instead of re-reading the block state.
            case R.id.blockContact:
                if(BlockDatabase.isBlocked(normalizedNumber)) {
                    BlockListManager.ContactBlockBroadcasts.sendUnblockBroadcast(this, normalizedNumber);
                    Toast.makeText(this, getString(R.string.contact_is_unblocked), Toast.LENGTH_SHORT).show();
                    blockView.setText(R.string.block_this_contact);
                } else {
                    BlockListManager.ContactBlockBroadcasts.sendBlockBroadcast(this, normalizedNumber);
                    Toast.makeText(this, getString(R.string.contact_is_blocked), Toast.LENGTH_SHORT).show();
                    blockView.setText(R.string.unblock_this_contact);
                }
                break;
            // Reporting spam asks for confirmation first; only the positive button acts.
            case R.id.spamReport:
                AlertDialog.Builder spamDialog = new AlertDialog.Builder(this);
                spamDialog.setMessage(R.string.are_you_sure_you_want_to_report_this_as_spam);
                spamDialog.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blocks the number first unless it is already blocked.
                        if (!BlockDatabase.isBlocked(normalizedNumber)) BlockListManager.ContactBlockBroadcasts.sendBlockBroadcast(ContactDetailsActivity.this,normalizedNumber);
                        // The returned value must be positive for the message steps to run;
                        // otherwise only a log entry is written.
                        long threadId = XDatabaseManager.MessageDao.MessageLookups.getLastMessageDate(number);
                        AppLog.d(threadId);
                        if(threadId > 0) {
                            // The follow-up steps run only when at least one message row was
                            // deleted; then the dashboard is started with
                            // FLAG_ACTIVITY_CLEAR_TASK.
                            if(MessagesDatabase.MessageDeleter.deleteMessagesByNumber(number) > 0) {
                                XDatabaseManager.MessageDao.MessageInserter.insertMessage(number,threadId);
                                DataHelper.getInstance(ContactDetailsActivity.this).deleteMessagesByNumber(number);
                                XDatabaseManager.MessageHistoryQueries.MessageHistoryInserter.insertHistory(number);
                                AppLog.show(getString(R.string.successful));
                                Intent intent = new Intent(ContactDetailsActivity.this,DashboardActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                AppLog.d("deletion failed");
                                AppLog.show(getString(R.string.failed));
                            }
                        } else {
                            AppLog.d("clear chat failed...");
                        }
                        dialog.dismiss();
                    }
                });
                spamDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog spamAlert = spamDialog.create();
                spamAlert.show();
                break;
            // The switch has already flipped itself when this runs; each branch sets its checked
            // state explicitly afterwards.
            case R.id.switchButton:
                // A stored mute end time means the contact is muted, so this click unmutes by
                // removing both keys and checking the switch.
                if(ProfilePrefs.getLong(number+"RING_MUTE_STATUS")!=-1l) {
                    ProfilePrefs.removeKey(number+"RING_MUTE_STATUS");
                    ProfilePrefs.removeKey(number+"NOTIFICATION_MUTE_STATUS");
                    muteSwitch.setChecked(true);
                } else {
                    // The dialog receives both key names for this number; after it closes, the
                    // switch shows whether a ring mute was stored.
                    MuteDialog muteDialog = new MuteDialog(this,number+"RING_MUTE_STATUS",number+"NOTIFICATION_MUTE_STATUS");
                    muteDialog.show();
                    muteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(ProfilePrefs.getLong(number+"RING_MUTE_STATUS")!=-1l) muteSwitch.setChecked(false);
                            else muteSwitch.setChecked(true);
                        }
                    });
                }
                break;
        }
    }
    /**
     * Keeps only image, audio and video rows whose file still exists on disk, so deleted files
     * never reach the strip.
     */
    private void loadMedia() {
        mediaCursor = DataHelper.getInstance(this).getAudioVideoImageMessages(number);
        mediaItems.clear();
        if(mediaCursor!=null && mediaCursor.moveToFirst()) {
            do {
                MimeType mimeType = MimeTypeHelper.fromMimeString(mediaCursor.getString(mediaCursor.getColumnIndex("mime_type")));
                if(mimeType == MimeType.Image || mimeType == MimeType.Audio || mimeType == MimeType.Video) {
                    if(new File(mediaCursor.getString(mediaCursor.getColumnIndex("filepath"))).exists()) {
                        mediaItems.add(new MediaItem(mediaCursor));
                    }
                }
            } while(mediaCursor.moveToNext());
        }
        if(mediaItems.size() > 0) {
            // A new adapter and horizontal layout manager are attached on each load that finds
            // items.
            adapter = new MediaAdapter();
            manager = new LinearLayoutManager(this);
            mediaRecyclerView.setAdapter(adapter);
            mediaRecyclerView.setLayoutManager(manager);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mediaMessageView.setVisibility(View.GONE);

        }
        else {
            // With no items the empty message is shown and the list is hidden.
            mediaMessageView.setVisibility(View.VISIBLE);
            mediaRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Only request 12, the system ringtone picker, is handled; other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("ringtone path","on activity result");
        if(requestCode==12) {
            Log.e("ringtone path","on request code");
            if(resultCode== RESULT_OK) {
                // A picked URI is stored as a string under the number's RINGTONE_URI key; a null
                // pick shows a message and keeps the old value.
                Uri uri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI );
                if(uri!=null) {
                    String uriPath = uri.toString();
                    Log.e("ringtone path",uriPath);
                    AccountPreferences.putString(number + "RINGTONE_URI", uriPath);
                }
                else AppLog.show("null uri");
            }
            else AppLog.show("Error");
        }
    }

    /**
     * Snapshot of one message row, read from the cursor's current position when built.
     */
    final class MediaItem {
        String content;
        String filePath;
        long date;
        int deliveryStatus;
        int type;
        String callerId;
        MimeType mimeType;

    /**
     * Column names must match the query used in loadMedia; mime_type is parsed the same way as in
     * the filter there.
     */
    public MediaItem(Cursor cursor) {
        this.content = cursor.getString(cursor.getColumnIndex("content"));
        this.filePath = cursor.getString(cursor.getColumnIndex("filepath"));
        this.date = cursor.getLong(cursor.getColumnIndex("date"));
        this.deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
        this.type = cursor.getInt(cursor.getColumnIndex("type"));
        this.callerId = cursor.getString(cursor.getColumnIndex("callerid"));
        this.mimeType = MimeTypeHelper.fromMimeString(cursor.getString(cursor.getColumnIndex("mime_type")));
    }
    }

    /**
     * Shows mediaItems in order; items are built and filtered before the adapter is attached.
     */
    public final class MediaAdapter extends RecyclerView.Adapter{

        LayoutInflater inflater = LayoutInflater.from(ContactDetailsActivity.this);
        /**
         * Tapping any thumbnail opens the media screen for the whole number and name, not for the
         * tapped item.
         */
        public final class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView thumbnail;
            ImageView playIcon;

            public MediaViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.image);
                playIcon = (ImageView) itemView.findViewById(R.id.video_play);
                thumbnail.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {
                try {
                    Intent mediaDetailsIntent = new Intent(ContactDetailsActivity.this, MediaDetailsActivity.class);
                    mediaDetailsIntent.putExtra("CONTACT_NUMBER", number);
                    mediaDetailsIntent.putExtra("CONTACT_NAME", displayName);
                    startActivity(mediaDetailsIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MediaViewHolder mediaHolder = (MediaViewHolder) holder;

            if(mediaItems.get(position).mimeType == MimeType.Audio) {
                mediaHolder.thumbnail.setImageResource(R.drawable.audio_down);
            }
            else {
                Glide.with(ContactDetailsActivity.this).load(mediaItems.get(position).filePath).centerCrop().crossFade().error(R.drawable.invalid_image_file).into(mediaHolder.thumbnail);
                if(mediaItems.get(position).mimeType == MimeType.Video) {
                    mediaHolder.playIcon.setVisibility(View.VISIBLE);
                }
                else mediaHolder.playIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every row uses the same layout, so viewType is not consulted.
                return new MediaViewHolder(inflater.inflate(R.layout.salam_user_media_content, parent, false));
        }

        @Override
        public final int getItemCount() {
            // Reads the shared list directly, so loadMedia must finish refilling it before the
            // adapter is attached.
            return mediaItems.size();
        }
    }
}
