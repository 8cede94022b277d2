/*
 * Screen for choosing contacts to add to the block list. A ContactSelectionFragment lists contacts
 * and reports picks through addContact and removeContact, which keep selectedContacts and a
 * horizontal strip of chosen contacts in step. The strip, its label and the confirm button appear
 * on the first pick and are hidden again when the last one is removed. Confirming opens a dialog,
 * then sends one block broadcast per selected contact's processed number and closes the screen.
 * The fragment reads the selection back through getSelectedContacts and is told to refresh after
 * each removal.
 */
package com.elvalio.itelmobiledialer.home.blocklist;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactListRefreshable;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionCallback;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import java.util.ArrayList;

public class AddToBlockContactActivity extends BaseActivity implements ContactSelectionCallback
{
    Toolbar toolbar;
    FloatingActionButton confirmFab;

    /**
     * Held as a plain Fragment but cast to ContactListRefreshable in removeContact, so the
     * fragment created in onCreate must implement that interface.
     */
    Fragment contactFragment;

    /**
     * The one authoritative selection; the adapter keeps its own copy, refreshed through setItems
     * after every add or remove.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();

    RecyclerView selectedPeopleRecycler;
    ContactAdapter selectedAdapter;
    LinearLayoutManager layoutManager;
    TextView chosenContactsText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_to_block_contact_activity_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.addBlockedContact));
        }

        selectedPeopleRecycler = (RecyclerView) findViewById(R.id.rvSelectedPeople);
        confirmFab = (FloatingActionButton) findViewById(R.id.fab);

        // Horizontal, non-reversed layout, so chosen contacts appear as a single scrolling row.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedPeopleRecycler.setLayoutManager(layoutManager);
        selectedAdapter = new ContactAdapter(this);
        selectedPeopleRecycler.setAdapter(selectedAdapter);
        chosenContactsText = (TextView) findViewById(R.id.tv_chosen_contacts);

        selectedPeopleRecycler.setVisibility(RecyclerView.GONE);
        contactFragment = ContactSelectionFragment.newInstance();
        // The fragment is added under its tag into contactListHolder; commit is asynchronous, so
        // the fragment is attached only once the transaction runs.
        getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactFragment, ContactSelectionFragment.getFragmentTag()).commit();

        confirmFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With no contacts picked, the press logs a cancelled message and closes the
                // screen without asking.
                if (selectedContacts.size() != 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddToBlockContactActivity.this);

                    builder.setTitle(getString(R.string.confirm));
                    // The message is built by concatenation, e.g. three picks give the block
                    // string, a space, 3, a space, then the contactsToBlockList string.
                    builder.setMessage(getString(R.string.block) + " " + selectedContacts.size() + " " + getString(R.string.contactsToBlockList));
                    // Not cancelable, so back and outside taps cannot dismiss it; only the two
                    // buttons close it.
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Numbers are gathered first from each contact's processedNumber, then
                            // one block broadcast goes out per number, so a contact picked twice
                            // is broadcast twice.
                            ArrayList<String> selectedNumbers = new ArrayList<>();

                            for (Contact contact : selectedContacts)
                            {
                                selectedNumbers.add(contact.processedNumber);
                            }

                            for (String number : selectedNumbers) BlockListManager.ContactBlockBroadcasts.sendBlockBroadcast(AddToBlockContactActivity.this, number);
                            dialog.dismiss();
                            // The screen closes right after sending, without waiting on any
                            // outcome of the broadcasts.
                            finish();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.neverMind), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Declining only dismisses and logs; the selection is kept, so the
                            // user can go on editing it.
                            AppLog.show(getString(R.string.cancelled));
                        }
                    });

                    builder.create().show();
                }
                else
                {
                    AppLog.show(getString(R.string.cancelled));
                    finish();
                }
            }
        });

        // Start in the empty-selection state.
        hideSelectionViews();
    }

    /**
     * Puts the screen in its empty-selection look by hiding the strip, its label and the confirm
     * button.
     */
    private void hideSelectionViews()
    {
        selectedPeopleRecycler.setVisibility(RecyclerView.GONE);
        chosenContactsText.setVisibility(TextView.GONE);
        confirmFab.setVisibility(FloatingActionButton.GONE);

        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_48));
        toolbarParams.setMargins(0, 0, 0, 0);
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Finishing on every pause discards the selection whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        finish();
    }

    /**
     * Returns the live list rather than a copy, so the fragment sees later adds and removes.
     */
    @Override
    public ArrayList<Contact> getSelectedContacts()
    {
        return selectedContacts;
    }

    @Override
    public void removeContact(Contact contactToRemove)
    {
        // When exactly one contact is selected, the selection views are hidden before the removal.
        if (selectedContacts.size() == 1)
        {
            hideSelectionViews();
        }

        // ArrayList.remove(Object) drops only the first element equal to the argument, by
        // Contact's equals.
        selectedContacts.remove(contactToRemove);

        if (selectedAdapter != null)
        {
            selectedAdapter.setItems(selectedContacts);
        }
        ((ContactListRefreshable) contactFragment).refreshContacts();
    }

    @Override
    public void addContact(Contact contactToAdd)
    {
        // An empty list means this is the first pick, so the strip, its label and the confirm
        // button become visible before the contact is added.
        if (selectedContacts.size() == 0)
        {
            selectedPeopleRecycler.setVisibility(RecyclerView.VISIBLE);
            chosenContactsText.setVisibility(TextView.VISIBLE);
            confirmFab.setVisibility(FloatingActionButton.VISIBLE);
            RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_48));
            toolbarParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.appButtonHeight));
            toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // There is no duplicate check, so adding the same contact twice stores it twice.
        selectedContacts.add(contactToAdd);

        if (selectedAdapter != null)
        {
            selectedAdapter.setItems(selectedContacts);
        }
    }

    /**
     * Adapter for the horizontal strip of chosen contacts; it keeps a copy of the selection in
     * items, but binds names and images from the activity's selectedContacts by adapter position.
     */
    private final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        ArrayList<Contact> items;
        Context context;

        private ContactAdapter(Context listContext)
        {
            items = new ArrayList<>();
            context = listContext;
        }

        /**
         * Replaces the contents rather than the list reference, so passing the activity's own list
         * copies it; the whole strip is then redrawn.
         */
        final void setItems(ArrayList<Contact> newItems)
        {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        /**
         * Inflates selected_contact_single_item for view type 5000, the only type getItemViewType
         * returns.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder holder = null;

            if (viewType == 5000)
            {
                View view = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                holder = new ContactViewHolder(view);
            }

            return holder;
        }

        @Override
        public final int getItemViewType(int position)
        {
            return 5000;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            // The remove listener uses the position captured at bind time, while the contact shown
            // is read at getAdapterPosition; both index the same order, since items is recopied
            // from selectedContacts on each change.
            ContactViewHolder viewHolder = (ContactViewHolder) holder;

            viewHolder.itemView.findViewById(R.id.ivRemoveSelection).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Every change calls notifyDataSetChanged, so rows are rebound and the
                    // captured position is refreshed after each removal.
                    removeContact(items.get(position));
                }
            });

            Contact selectedContact = owner().selectedContacts.get(viewHolder.getAdapterPosition());
            String contactName = selectedContact.name;

            // The label falls back to the phone number and then to the unknown string; e.g. a
            // contact with empty name and empty number is labelled with R.string.unknown, and the
            // label goes to ImageUtil.loadFileImage with the image URI.
            if (TextUtils.isEmpty(contactName))
            {
                contactName = selectedContact.phoneNumber;
            }

            if (TextUtils.isEmpty(contactName))
            {
                contactName = owner().getString(R.string.unknown);
            }

            ImageUtil.loadFileImage(owner(), owner().selectedContacts.get(viewHolder.getAdapterPosition()).imageUri, viewHolder.contactImage, contactName);
        }

        @Override
        public final int getItemCount()
        {
            return items.size();
        }

        /**
         * Gives the adapter a named route to the enclosing activity and its selectedContacts.
         */
        private AddToBlockContactActivity owner()
        {
            return AddToBlockContactActivity.this;
        }

        /**
         * Keeps the contact image view found once at creation, so binding need not search for it
         * again.
         */
        final class ContactViewHolder extends RecyclerView.ViewHolder
        {
            ImageView contactImage;

            private ContactViewHolder(View itemView)
            {
                super(itemView);

                contactImage = (ImageView) itemView.findViewById(R.id.ivPhoneContactImage);
            }
        }
    }
}
