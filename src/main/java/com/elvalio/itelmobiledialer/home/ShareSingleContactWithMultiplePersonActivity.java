/*
 * Shares one contact's name and numbers as chat text with several picked app users. The intent
 * extras give the name and a ;-separated list of numbers. A ContactSelectionFragment of app
 * contacts reports picks through addContact and removeContact, which edit selectedContacts and
 * copy it into the horizontal strip's adapter. The send button builds one text per number, sends
 * it to every picked person through IntentUtil, and then finishes. The activity also finishes on
 * pause, so picks do not outlive leaving the screen.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactListRefreshable;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionCallback;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.ArrayList;

public class ShareSingleContactWithMultiplePersonActivity extends BaseActivity implements ContactSelectionCallback {

    Toolbar toolbar;
    SelectedContactAdapter selectedAdapter;
    RecyclerView selectedPeopleList;
    LinearLayoutManager layoutManager;
    Fragment contactSelectionFragment;
    /**
     * The one list of picks. The fragment reads it through getSelectedContacts, and the adapter
     * keeps a copy that updateContacts renews.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();

    ImageView sendButton;

    String contactName = null;
    String contactNumber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_share_activity_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.shareContact));
        }

        selectedPeopleList = (RecyclerView) findViewById(R.id.rvSelectedPeople);
        sendButton = (ImageView) findViewById(R.id.ivSendContact);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedPeopleList.setLayoutManager(layoutManager);
        selectedAdapter = new SelectedContactAdapter(ShareSingleContactWithMultiplePersonActivity.this);
        selectedPeopleList.setAdapter(selectedAdapter);
        // The strip and send button stay hidden until the first pick. addContact shows them, and
        // removeContact hides them again when the last pick goes.
        selectedPeopleList.setVisibility(View.GONE);

        sendButton.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();

        contactName = bundle.getString("CONTACT_NAME");
        contactNumber = bundle.getString("CONTACT_NUMBER");

        // Without both extras the screen closes before the fragment is added, so no picking can
        // start.
        if(contactName == null || contactNumber == null){
            AppLog.show("Sorry. This contact cannot be shared.");
            finish();
            return;
        }

        // A value of 111;222 gives two numbers; a value without ; gives one.
        final String[] phoneNumbers = contactNumber.split(";");

        contactSelectionFragment = ContactSelectionFragment.newInstance(ContactSelectionFragment.ContactType.APP);
        getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactSelectionFragment, ContactSelectionFragment.getFragmentTag()).commit();


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sending with no picks only shows a message and keeps the screen open.
                if (selectedContacts.size() > 0) {

                    for(int i=0; i<phoneNumbers.length; i++) {

                        // For the name Home and the numbers 111;222, the texts are
                        // contact:{{Home,111}} and contact:{{Home,222}}.
                        String text = "contact:{{" +
                                contactName + ","+phoneNumbers[i]+
                                "}}";

                        // The number loop is the outer one, so each recipient gets one message per
                        // number, in list order. For example, 2 numbers and 3 recipients make 6
                        // sends.
                        for (Contact recipient : selectedContacts) {
                            IntentUtil.extraKeys.sendTypedExtras(
                                    IntentUtil.IntentType.OUTGOING_MESSAGE,
                                    recipient.phoneNumber ,
                                    text);
                        }
                    }

                    // The count shown is of recipients, not of messages sent.
                    AppLog.show("Shared with "+ selectedContacts.size() + " person.");
                    finish();

                } else {
                    AppLog.show("Please select at least 1 contact.");
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause drops the picks whenever another screen or app comes to the
        // front.
        finish();
    }

    @Override
    public ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * The size is checked before removal, so a size of 1 means this call empties the list.
     * Afterwards the selection fragment is asked to refresh, so it must implement
     * ContactListRefreshable.
     */
    @Override
    public void removeContact(Contact contact) {
        if (selectedContacts.size() == 1) {
            selectedPeopleList.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);

        }
        selectedContacts.remove(contact);
        if (selectedAdapter != null) {
            selectedAdapter.updateContacts(selectedContacts);
        }
        ((ContactListRefreshable) contactSelectionFragment).refreshContacts();
    }

    @Override
    public void addContact(Contact contact) {
        // A size of 0 before adding means this is the first pick, which brings the strip and send
        // button into view.
        if (selectedContacts.size() == 0) {
            selectedPeopleList.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        }
        selectedContacts.add(contact);
        if (selectedAdapter != null) {
            selectedAdapter.updateContacts(selectedContacts);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private final class SelectedContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ArrayList<Contact> contacts = new ArrayList<>();
        Context context;

        private SelectedContactAdapter(Context context) {
            this.context = context;
        }

        /**
         * Clearing and then adding keeps the adapter's own list, fills it with the current picks
         * in order, and rebinds every row.
         */
        void updateContacts(ArrayList<Contact> contacts) {
            this.contacts.clear();
            this.contacts.addAll(contacts);
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            // getItemViewType always returns 5000, so every row is inflated here; any other type
            // would give null.
            if (viewType == 5000) {
                View view = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                viewHolder = new SelectedContactViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            SelectedContactViewHolder holder = (SelectedContactViewHolder) viewHolder;
            ImageView removeButton = (ImageView) holder.itemView.findViewById(R.id.ivRemoveSelection);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured at bind time. It stays valid because every change
                    // calls notifyDataSetChanged, which rebinds all rows.
                    removeContact(contacts.get(position));
                }
            });

            // The image comes from the activity's selectedContacts at the holder's position. This
            // matches the adapter's contacts because updateContacts copies the list in the same
            // order.
            ImageUtil.loadFileImage(ShareSingleContactWithMultiplePersonActivity.this,
                    selectedContacts.get(holder.getAdapterPosition()).imageUri,
                    holder.contactImage,
                    selectedContacts.get(holder.getAdapterPosition()).name);
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        /**
         * A single row type, matched in onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return 5000;
        }

        final class SelectedContactViewHolder extends RecyclerView.ViewHolder {

            ImageView contactImage;

            private SelectedContactViewHolder(View itemView) {
                super(itemView);
                contactImage = (ImageView) itemView.findViewById(R.id.ivPhoneContactImage);
            }

        }
    }


}
