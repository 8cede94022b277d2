/*
 * Shows the details screen for one chat partner. onCreate reads the number, image path and name
 * from the launching intent and uses that number to look up contact membership, block state, media
 * count and presence, filling the views once. Every registered view then routes its clicks through
 * the single onClick switch on view id. Those clicks either start other screens, hand off to
 * dialer or SMS helpers, flip blocking through broadcasts, or clear the chat after a confirmation
 * dialog. isContact, computed at creation, decides both the menu icon and which edit path the menu
 * item takes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.ChatBackgroundSelectionActivity;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager;
import com.elvalio.itelmobiledialer.util.ContactEditor;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessagesDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

/**
 * Implements View.OnClickListener so that one handler serves all the buttons and rows registered
 * in onCreate.
 */
public class ChatInfoDetailsActivity extends BaseActivity implements View.OnClickListener {
    Toolbar toolbar;
    TextView profileNameView;
    TextView profileStatusView;
    ImageView profilePhotoView;
    ImageView statusImageView;
    RelativeLayout mediaCountLayout;
    RelativeLayout customLabelLayout;
    RelativeLayout backgroundLayout;
    TextView blockLabel;

    ToggleButton shareLocationToggle;
    TextView mediaSizeView;
    TextView clearChatLabel;
    ImageButton callIcon;
    ImageButton outCallIcon;
    ImageButton videoIcon;
    ImageButton smsIcon;
    ImageButton chatIcon;
    /**
     * The key for every database lookup here and the extra passed to each screen this activity
     * starts.
     */
    String contactNumber;
    /**
     * Set only in onCreate and read by both menu methods, so it reflects contact membership at the
     * moment the screen opened.
     */
    boolean isContact;
    String mediaSize;

    private String contactImagePath;
    private String contactName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The display name arrives under the "username" extra, while the number and image path use
        // their own keys.
        contactNumber = getIntent().getExtras().getString("KEY_NUMBER");
        contactImagePath = getIntent().getExtras().getString("CONTACT_IMAGE_PATH");
        contactName = getIntent().getExtras().getString("username");
        // Computed before the layout is set because onCreateOptionsMenu, which runs after
        // onCreate, needs it for the menu icon.
        isContact = ContactsDatabase.ContactQueries.containsNumber(contactNumber);

        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_chat_info_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        profileNameView =(TextView)findViewById(R.id.profileName);
        profilePhotoView =(ImageView)findViewById(R.id.profilePhoto);
        statusImageView = (ImageView) findViewById(R.id.statusImage);
        profileStatusView = (TextView)findViewById(R.id.profileStatus);
        mediaCountLayout =(RelativeLayout)findViewById(R.id.mediaCount);
        customLabelLayout = (RelativeLayout) findViewById(R.id.customLabel);
        shareLocationToggle = (ToggleButton) findViewById(R.id.toggleButton);
        backgroundLayout = (RelativeLayout)findViewById(R.id.backgroundImageLayout);
        clearChatLabel = (TextView) findViewById(R.id.clearChatLabel);
        mediaSizeView = (TextView) findViewById(R.id.tv_media_size);
        blockLabel = (TextView) findViewById(R.id.blockLabel);

        callIcon = (ImageButton) findViewById(R.id.callIcon);
        callIcon.setOnClickListener(this);

        chatIcon = (ImageButton) findViewById(R.id.chatIcon);
        chatIcon.setOnClickListener(this);

        smsIcon = (ImageButton) findViewById(R.id.smsIcon);
        smsIcon.setOnClickListener(this);

        outCallIcon = (ImageButton) findViewById(R.id.outCall);
        outCallIcon.setOnClickListener(this);

        videoIcon = (ImageButton) findViewById(R.id.videoIcon);
        videoIcon.setOnClickListener(this);

        // The person drawable is passed as the fallback image for when the path gives no usable
        // image.
        ImageUtil.loadFileImageOrDefault(this, contactImagePath, profilePhotoView, R.drawable.person);

        profileNameView.setText(contactName);

        // The up arrow and title are set only when both the toolbar and the resulting action bar
        // exist.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                getSupportActionBar().setTitle(getString(R.string.chatInfo));
            }
        }
        // These rows, labels and the toggle are dispatched by id in onClick, like the icon buttons
        // above.
        mediaCountLayout.setOnClickListener(this);
        customLabelLayout.setOnClickListener(this);
        backgroundLayout.setOnClickListener(this);
        clearChatLabel.setOnClickListener(this);
        blockLabel.setOnClickListener(this);
        shareLocationToggle.setOnClickListener(this);



        ImageUtil.loadFileImage(this, contactImagePath, profilePhotoView, contactName);
        profileNameView.setText(contactName);

        // The label starts from the stored block state, and onClick switches its text after each
        // block or unblock action.
        if(BlockDatabase.isBlocked(contactNumber))
            blockLabel.setText(R.string.unblock_this_contact);
        else
            blockLabel.setText(R.string.block_this_contact);

        // The same number fills the status line and both number fields.
        profileStatusView.setText(contactNumber);
        ((TextView)findViewById(R.id.phoneNumber)).setText(contactNumber);
        ((TextView)findViewById(R.id.salamNumber)).setText(contactNumber);

        // The count comes back as a String, and onClick later parses this view's text with
        // Integer.valueOf, so it must stay numeric text.
        mediaSize = DataHelper.getInstance(this).getMediaCount(contactNumber);
        mediaSizeView.setText(mediaSize);

        // presence state: 1 online, 2 busy, 3 away, 4 offline
        switch (DataHelper.getInstance(this).getPresenceState(contactNumber))
        {
            case 1:
            {
                statusImageView.setImageResource(R.drawable.online_round);
            }
            break;
            case 2:
            {
                statusImageView.setImageResource(R.drawable.busy_round);
            }
            break;
            case 3:
            {
                statusImageView.setImageResource(R.drawable.away_round);
            }
            break;
            case 4:
            {
                statusImageView.setImageResource(R.drawable.offline_round);
            }
            break;
            // Any state outside 1 to 4, such as 0, hides the status icon rather than showing a
            // placeholder.
            default:
            {
                statusImageView.setVisibility(View.GONE);
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 0 keeps its edit icon for saved contacts and switches to an add icon otherwise,
        // matching the two branches in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_contact_details, menu);
        if(!isContact)
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_add_white_24dp));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the ids handled here and false for any other id.
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menuEditProfile:
                // A saved contact is edited in the system contacts app through its contact id.
                if (isContact) {
                    Intent editIntent = new Intent(Intent.ACTION_EDIT);
                    long contactId = ContactUtil.getContactId(this, contactNumber);
                    // A contact id of -1 means no matching contact was found, so an error is shown
                    // and no activity starts.
                    if (contactId != -1) {
                        editIntent = new Intent(Intent.ACTION_EDIT);
                        // Appends the id to the contacts content URI, so id 42 gives that URI
                        // followed by "/42".
                        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                        editIntent.setData(contactUri);
                        startActivity(editIntent);
                    } else {
                        AppLog.show(getString(R.string.somethingWentWrong));
                        return true;
                    }
                } else {
                    // A number that is not a saved contact is handed to ContactEditor instead.
                    ContactEditor.editContact(ChatInfoDetailsActivity.this, contactNumber);
                }
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.mediaCount:
            {
                // Text "0" shows the toast; text "3" opens MediaDetailsActivity with the number
                // and name.
                if(Integer.valueOf(mediaSizeView.getText().toString()) == 0)
                {
                    Toast.makeText(this, "No Media Shared", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Intent intent = new Intent(ChatInfoDetailsActivity.this, MediaDetailsActivity.class);
                    intent.putExtra("CONTACT_NUMBER", contactNumber);
                    intent.putExtra("CONTACT_NAME", contactName);
                    startActivity(intent);
                }
            }
            break;
            case R.id.customLabel:
            {
                Intent intent = new Intent(ChatInfoDetailsActivity.this, BuddyNotificationsSettingsActivity.class);
                intent.putExtra("CONTACT_NUMBER", contactNumber);
                startActivity(intent);
            }
            break;
            case R.id.backgroundImageLayout:
            {
                Intent intent = new Intent(ChatInfoDetailsActivity.this, ChatBackgroundSelectionActivity.class);
                intent.putExtra("KEY_CHAT_BACKGROUND_PICK_FOR", contactNumber);
                startActivity(intent);
            }
            break;
            // Finishes this screen rather than starting a new chat screen.
            case R.id.chatIcon:
                ChatInfoDetailsActivity.this.finish();
                break;
            case R.id.videoIcon:
                DialerUtil.startVideoCall(ChatInfoDetailsActivity.this, contactNumber);
                break;
            case R.id.callIcon:
                DialerUtil.makeCall(ChatInfoDetailsActivity.this, contactNumber);
                break;
            case R.id.smsIcon:
                // Finishes after handing off, so this screen is gone when the user returns from
                // the SMS app.
                IntentUtil.openSmsApp(this, contactNumber);
                ChatInfoDetailsActivity.this.finish();
                break;
            case R.id.toggleButton:
            {
                // Only the background drawable changes to match the checked state; this handler
                // stores nothing else.
                if(shareLocationToggle.isChecked())
                {
                    shareLocationToggle.setBackground(getResources().getDrawable(R.drawable.share_location));
                }
                else
                {
                    shareLocationToggle.setBackground(getResources().getDrawable(R.drawable.share_location_bg_2));
                }

            }
            break;
            case R.id.clearChatLabel:
            {
                String message, button1, button2;
                message = getResources().getString(R.string.are_you_sure_you_want_to_clear_chat);
                button1 = getResources().getString(R.string.clear);
                button2 = getString(R.string.cancel);
                // clearChat runs only from the positive button; both buttons dismiss the dialog.
                final AlertDialog.Builder dialogBox= new AlertDialog.Builder(ChatInfoDetailsActivity.this);
                dialogBox.setMessage(message);
                dialogBox.setPositiveButton(button1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        clearChat();
                        dialog.dismiss();
                    }
                });

                dialogBox.setNegativeButton(button2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                });
                dialogBox.create().show();
            }
            break;
            case R.id.blockLabel:
            {
                // Block state is read again from BlockDatabase on each click. The label and toast
                // update right after the broadcast is sent, without waiting for it to be handled.
                if(BlockDatabase.isBlocked(contactNumber))
                {
                    BlockListManager.ContactBlockBroadcasts.sendUnblockBroadcast(ChatInfoDetailsActivity.this, contactNumber);
                    Toast.makeText(this, getString(R.string.contact_is_unblocked), Toast.LENGTH_SHORT).show();
                    blockLabel.setText(R.string.block_this_contact);
                }
                else
                {
                    BlockListManager.ContactBlockBroadcasts.sendBlockBroadcast(ChatInfoDetailsActivity.this, contactNumber);
                    Toast.makeText(this, getString(R.string.contact_is_blocked), Toast.LENGTH_SHORT).show();
                    blockLabel.setText(R.string.unblock_this_contact);
                }
            }
            break;
        }
    }

    /**
     * Deletes all messages for contactNumber, then records a marker message and a history entry
     * when rows were removed, reporting the outcome through AppLog.show.
     */
    private void clearChat() {
        long deletedCount, lastMessageDate;

        // The last message's date is read before anything is deleted, because it is the marker
        // that is recorded once deletion succeeds.
        lastMessageDate = XDatabaseManager.MessageDao.MessageLookups.getLastMessageDate(contactNumber);

        // Logs the date read above before it is checked.
        AppLog.d(lastMessageDate);

        // A date of zero or less means there is nothing to clear, so no deletion or marker write
        // is attempted.
        if(lastMessageDate > 0) {
            // The returned count decides whether the clear is reported as successful.
            deletedCount = MessagesDatabase.MessageDeleter.deleteMessagesByNumber(contactNumber);

            if (deletedCount > 0) {
                // The marker reuses the saved date. For example, a last date of 1500 with 12 rows
                // deleted inserts a message with date 1500, then records history for the number.
                XDatabaseManager.MessageDao.MessageInserter.insertMessage(contactNumber, lastMessageDate);
                AppLog.show(getString(R.string.successful));
                XDatabaseManager.MessageHistoryQueries.MessageHistoryInserter.insertHistory(contactNumber);
            } else {
                // No rows deleted means no marker or history is written and the failure message is
                // shown.
                AppLog.d("deletion failed");
                AppLog.show(getString(R.string.failed));
            }

        } else {
            // Reached when the stored last date is zero or less, so no deletion was attempted.
            AppLog.d("clear chat failed...");
        }
    }
}
