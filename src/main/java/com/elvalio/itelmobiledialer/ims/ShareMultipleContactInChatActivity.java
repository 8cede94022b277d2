/*
 * Lets the user pick contacts and sends each one as a vCard file into a one-to-one chat or a
 * group. The target comes from the intent, and an optional quoted call id makes every card a reply
 * to that message. The contact selection fragment reports picks through addContact and
 * removeContact, which keep selectedContacts and a horizontal strip of chosen contacts in step.
 * The share button writes one .vcf file per contact, stores a message log entry, and broadcasts a
 * file upload request to the dialer, then closes the screen. The activity also finishes whenever
 * it is paused.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactListRefreshable;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionCallback;
import com.elvalio.itelmobiledialer.model.ChatMessage;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareMultipleContactInChatActivity extends BaseActivity implements ContactSelectionCallback {
    LinearLayoutManager layoutManager;
    RecyclerView selectedList;
    FloatingActionButton shareButton;
    /**
     * This live list is returned to the selection fragment by getSelectedContacts, iterated by the
     * share button, and used by the strip adapter for photos. The adapter also keeps its own copy.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    ContactAdapter selectedAdapter;
    Fragment contactFragment;
    Toolbar toolbar;
    String groupId, phoneNumber;
    /**
     * True when the target is a group. It picks the group or one-to-one storage call, the entry
     * fields and the broadcast arguments in the share loop.
     */
    boolean inGroup = false;
    /**
     * When null, cards are sent as plain messages. Otherwise each card is stored as a reply to the
     * message with this call id.
     */
    String quoteCallId = null;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_share_layout);
        if (getIntent().hasExtra("QUOTE_MESSAGE_CALL_ID")) {
            quoteCallId = getIntent().getStringExtra("QUOTE_MESSAGE_CALL_ID");
        }
        // The phone number is checked first, so an intent carrying both extras opens a one-to-one
        // share. An intent with neither finishes the activity.
        if (getIntent().hasExtra("KEY_PHONE_NUMBER")) {
            phoneNumber = getIntent().getStringExtra("KEY_PHONE_NUMBER");
            inGroup = false;
        } else if (getIntent().hasExtra("KEY_GROUP_ID")) {
            groupId = getIntent().getStringExtra("KEY_GROUP_ID");
            inGroup = true;
        } else {
            finish();
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (inGroup) {
                getSupportActionBar().setTitle(getString(R.string.shareContactInGroup));
            } else {
                getSupportActionBar().setTitle(getString(R.string.shareContactInChat));
            }
        }

        selectedList = findViewById(R.id.rvSelectedPeople);
        shareButton = findViewById(R.id.ivShareContact);
        // The strip scrolls horizontally and stays hidden until addContact adds the first contact.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedList.setLayoutManager(layoutManager);
        selectedAdapter = new ContactAdapter(this);
        selectedList.setAdapter(selectedAdapter);
        selectedList.setVisibility(View.GONE);

        // removeContact later casts this fragment to ContactListRefreshable to refresh it, so the
        // fragment created here must implement that interface.
        contactFragment = ContactSelectionFragment.newInstance(ContactSelectionFragment.ContactType.ALL);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.contactListHolder, contactFragment, ContactSelectionFragment.getFragmentTag())
                .commit();
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Each selected contact gets its own card with a formatted name, left unset when
                // the name is null, and one telephone entry. An IOException for one contact is
                // printed, and the loop moves on to the next contact.
                for (Contact contact : selectedContacts) {
                    try {
                        VCard vcard = new VCard();

                        String name = contact.name;
                        FormattedName vCardName = name == null ? null : new FormattedName(name);
                        vcard.setFormattedName(vCardName);

                        String phoneNumber = contact.phoneNumber;
                        TelephoneType[] emptyParameters = {};
                        Telephone phone = new Telephone(phoneNumber);
                        phone.getTypes().addAll(Arrays.asList(emptyParameters));
                        vcard.addTelephoneNumber(phone);
                        File externalStorageDir = Environment.getExternalStorageDirectory();
                        // The file sits in the external storage root and is named after the
                        // number, so 555 gives 555.vcf. Sharing the same number again overwrites
                        // the earlier file, because FileWriter truncates it.
                        File vCardFile = new File(externalStorageDir, "/" + contact.phoneNumber + ".vcf");
                        // ez-vcard's go(Path) only overwrites a file that exists, so the file is opened here
                        try (FileWriter out = new FileWriter(vCardFile)) {
                            Ezvcard.write(vcard).go(out);
                        }

                        String filePath = vCardFile.getAbsolutePath();
                        // There are four branches: group with quote, group, one-to-one with quote,
                        // and one-to-one. Group entries carry an empty number plus the group id.
                        // One-to-one entries carry the chat number and send an empty group id in
                        // the broadcast.
                        if (inGroup) {
                            if (quoteCallId != null) {
                                FileQueueEntry entry = new FileQueueEntry();
                                // The content wraps the card's absolute path in the
                                // senderSendFILESender:{{{ }}} markers. The same path is also
                                // stored in filePath.
                                entry.content = "senderSendFILESender:{{{" + filePath + "}}}";
                                entry.number = "";
                                entry.timestamp = System.currentTimeMillis();
                                entry.messageType = 0;
                                entry.notification = 0;
                                entry.deliveryStatus = -1;
                                // The call id is the current time in milliseconds followed by the
                                // empty number here and a unique suffix, so two cards made in the
                                // same millisecond get different ids.
                                entry.callId = System.currentTimeMillis() + entry.number + NetworkUtil.getUniqueSuffix();
                                entry.filePath = filePath;
                                entry.encrypted = 1;
                                entry.groupId = groupId;

                                // In the quote branches, the entry's ocid equals its own call id,
                                // and qcid takes the quoted message's ocid. These two fields link
                                // the reply to its original.
                                entry.ocid = entry.callId;
                                // The quoted message is looked up by quoteCallId. If no row comes
                                // back, the quote fields stay unset, and the card is still stored
                                // and broadcast.
                                Cursor replyCursor = XDatabaseManager.MessageUnionQueries.MessageUnionQuery.getMessageUnionByCaller(quoteCallId);
                                if (replyCursor != null && replyCursor.moveToFirst()) {
                                    ChatMessage message = new ChatMessage(replyCursor);
                                    entry.quotePreviewContent = message.content;
                                    // A quoted message stored under the SELF_NUMBER marker is
                                    // attributed to the user's own number. The one-to-one branch
                                    // below copies the sender number as it is.
                                    if (message.phoneNumber.equals(MessageFragmentGroup.SELF_NUMBER)) {
                                        entry.quoteFromUser = UserSession.getUserNumber();
                                    } else {
                                        entry.quoteFromUser = message.phoneNumber;
                                    }
                                    entry.quoteFilePath = message.filePath;
                                    entry.qcid = message.ocid;
                                }

                                // Group sends are stored through createGroupMessageLog with an
                                // empty sender and the group id. One-to-one sends below use
                                // createMessageLog with an empty group id.
                                DataHelper.getInstance(ShareMultipleContactInChatActivity.this).createGroupMessageLog(entry);

                                broadcastToDialer("fileupload", "", groupId, filePath, entry.callId);
                            } else {
                                FileQueueEntry entry = new FileQueueEntry();
                                entry.content = "senderSendFILESender:{{{" + filePath + "}}}";
                                entry.number = "";
                                entry.timestamp = System.currentTimeMillis();
                                entry.messageType = 0;
                                entry.notification = 0;
                                entry.encrypted = 1;
                                entry.deliveryStatus = -1;
                                // With time 5000 and suffix S, the id is "5000S". Without the
                                // suffix, two cards sent in the same millisecond would get the
                                // same id.
                                entry.callId = System.currentTimeMillis() + entry.number + NetworkUtil.getUniqueSuffix();
                                entry.filePath = filePath;
                                entry.groupId = groupId;

                                DataHelper.getInstance(ShareMultipleContactInChatActivity.this).createGroupMessageLog(entry);

                                broadcastToDialer("fileupload", "", groupId, filePath, entry.callId);
                            }
                        } else {
                            if (quoteCallId != null) {
                                FileQueueEntry entry = new FileQueueEntry();
                                entry.content = "senderSendFILESender:{{{" + filePath + "}}}";
                                entry.number = ShareMultipleContactInChatActivity.this.phoneNumber;
                                entry.timestamp = System.currentTimeMillis();
                                entry.messageType = 0;
                                entry.notification = 0;
                                entry.deliveryStatus = -1;
                                // Here the number is part of the id. With time 5000, number 555
                                // and suffix S, the id is 5000555S.
                                entry.callId = System.currentTimeMillis() + entry.number + NetworkUtil.getUniqueSuffix();
                                entry.filePath = filePath;
                                entry.encrypted = 1;
                                entry.ocid = entry.callId;
                                Cursor replyCursor = XDatabaseManager.MessageUnionQueries.MessageUnionQuery.getMessageUnionByCaller(quoteCallId);
                                if (replyCursor != null && replyCursor.moveToFirst()) {
                                    ChatMessage message = new ChatMessage(replyCursor);
                                    entry.quotePreviewContent = message.content;
                                    entry.quoteFromUser = message.phoneNumber;
                                    entry.quoteFilePath = message.filePath;
                                    entry.qcid = message.ocid;
                                }

                                // One-to-one cards go through createMessageLog. The broadcast then
                                // names the chat number as its second element and leaves the group
                                // id empty.
                                DataHelper.getInstance(ShareMultipleContactInChatActivity.this).createMessageLog(entry);

                                broadcastToDialer("fileupload", ShareMultipleContactInChatActivity.this.phoneNumber, "", filePath, entry.callId);
                            } else {
                                FileQueueEntry entry = new FileQueueEntry();
                                entry.content = "senderSendFILESender:{{{" + filePath + "}}}";
                                entry.number = ShareMultipleContactInChatActivity.this.phoneNumber;
                                entry.timestamp = System.currentTimeMillis();
                                entry.messageType = 0;
                                entry.notification = 0;
                                entry.deliveryStatus = -1;
                                entry.callId = System.currentTimeMillis() + entry.number + NetworkUtil.getUniqueSuffix();
                                entry.filePath = filePath;

                                DataHelper.getInstance(ShareMultipleContactInChatActivity.this).createMessageLog(entry);

                                broadcastToDialer("fileupload", ShareMultipleContactInChatActivity.this.phoneNumber, "", filePath, entry.callId);
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The count shown is the number of selected contacts. The screen closes right
                // after the loop.
                AppLog.show(getString(R.string.shared) + " " + selectedContacts.size() + " " + getString(R.string.contact));
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    /**
     * Backs the horizontal strip of chosen contacts. It holds a copy of the selection that
     * updateContacts replaces, and it uses a single view type, 5000.
     */
    final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<Contact> contacts = new ArrayList<>();
        Context context;

        private ContactAdapter(Context context) {
            this.context = context;
        }

        /**
         * Copies the items instead of keeping the caller's list, then redraws the whole strip.
         * Both addContact and removeContact call this after each change.
         */
        public void updateContacts(ArrayList<Contact> contacts) {

            this.contacts.clear();
            this.contacts.addAll(contacts);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // getItemViewType always returns 5000, so this case always runs and a holder is always
            // created.
            switch (viewType) {
                case 5000:
                    View contactView = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                    viewHolder = new ContactViewHolder(contactView);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final ContactViewHolder viewHolder = (ContactViewHolder) holder;

            // The remove button routes through the activity's removeContact. That updates the
            // selection, this adapter and the fragment's list together.
            ImageView removeSelection = viewHolder.itemView.findViewById(R.id.ivRemoveSelection);
            removeSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeContact(contacts.get(position));
                }
            });

            // The photo and name are read from the activity's selectedContacts at the holder's
            // adapter position. After updateContacts, that list matches the adapter's copy in the
            // same order.
            ImageUtil.loadFileImage(ShareMultipleContactInChatActivity.this, selectedContacts.get(viewHolder.getAdapterPosition()).imageUri, viewHolder.photo, selectedContacts.get(viewHolder.getAdapterPosition()).name);
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 5000;
        }

        final class ContactViewHolder extends RecyclerView.ViewHolder {
            ImageView photo;

            ContactViewHolder(View itemView) {
                super(itemView);
                photo = itemView.findViewById(R.id.ivPhoneContactImage);
            }
        }
    }

    @Override
    public final ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public final void removeContact(Contact contact) {
        // The size is checked before removal, so a size of 1 means the list is about to become
        // empty and the strip is hidden.
        if (selectedContacts.size() == 1) {
            selectedList.setVisibility(View.GONE);
        }
        selectedContacts.remove(contact);

        if (selectedAdapter != null) {
            selectedAdapter.updateContacts(selectedContacts);
        }
        ((ContactListRefreshable) contactFragment).refreshContacts();
    }

    @Override
    public final void addContact(Contact contact) {
        // The size is checked before the add, so the strip becomes visible on the first pick.
        // Unlike removeContact, adding does not refresh the fragment.
        if (selectedContacts.size() == 0) {
            selectedList.setVisibility(View.VISIBLE);

        }
        selectedContacts.add(contact);

        if (selectedAdapter != null) {
            selectedAdapter.updateContacts(selectedContacts);
        }
    }

    /**
     * Sends one local broadcast whose extra is keyed by type and holds the six-element array from,
     * groupId, filePath, callId, an empty string and 1. Group sends pass an empty from, and
     * one-to-one sends pass an empty groupId.
     */
    private void broadcastToDialer(String type, String from, String groupId, String filePath, String callId) {
        Log.d("Sam", "File Transfer" + "sendIntentMessage" + "FileUploadToDialer");
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra(type, new String[]{from, groupId, filePath, callId, "", "1"});
        LocalBroadcastManager.getInstance(ShareMultipleContactInChatActivity.this).sendBroadcast(i);
    }
}
