/*
 * Shows a contact list and a hidden dial pad for choosing a party during a call, or for adding a
 * member to a group when the launching intent carries existing member numbers. onCreate reads the
 * intent extras, picks the title and the contact fragment variant, registers a local broadcast
 * receiver and adds both fragments. The floating button reveals the dial pad, and back hides it
 * again before the screen is left. The receiver, active from onCreate until onPause, opens group
 * details when a group-created message arrives, and onPause also finishes the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.ims.GroupDetailsActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class ContactPickerInCallProgressingActivity extends BaseActivity {

    Toolbar toolbar;
    FloatingActionButton fab;
    Fragment contactListFragment;
    Fragment dialPadFragment;
    String[] existingGroupMemberNumbers;
    /**
     * Set only when the intent carries EXISTING_GROUP_MEMBER_NUMBERS; it drives both the toolbar
     * title and which contact fragment factory is used.
     */
    boolean isAddingMember = false;
    boolean isSingleChat = false;
    Dialog groupDialog = null;

    /**
     * Starts empty, may be replaced from the intent in add-member mode, and is overwritten by the
     * receiver with the newly created group's id.
     */
    String groupId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_progressing_contact_picker_new);

        // This registration is paired with the unregister call in onPause, so messages are only
        // handled while this instance has not yet been paused.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(groupCreatedReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));

        // if group member
        if (getIntent().hasExtra("EXISTING_GROUP_MEMBER_NUMBERS")) {

            existingGroupMemberNumbers = getIntent().getStringArrayExtra("EXISTING_GROUP_MEMBER_NUMBERS");
            isAddingMember = true;
            // getStringExtra returns null if GROUP_ID is missing, replacing the empty default.
            groupId = getIntent().getStringExtra("GROUP_ID");
        }
        // A missing extra leaves this false.
        isSingleChat = getIntent().getBooleanExtra("KEY_IS_SINGLE_CHAT", false);


        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // The action bar can be absent, so title and up arrow are set only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (isAddingMember) {
                getSupportActionBar().setTitle("Add a Member");
            } else {
                getSupportActionBar().setTitle(R.string.call_redirect);
            }
        }

        fab = findViewById(R.id.fab);

        if (isAddingMember) {

            // In add-member mode the current member numbers are handed to the fragment together
            // with the ALL contact type.
            contactListFragment = CallTransferringContactSelectionFragment.newInstanceWithExcludedNumbers(CallTransferringContactSelectionFragment.ContactType.ALL, existingGroupMemberNumbers);
        } else {

            contactListFragment = CallTransferringContactSelectionFragment.newInstance(CallTransferringContactSelectionFragment.ContactType.ALL);
        }

        getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactListFragment, ContactSelectionFragment.getFragmentTag()).commit();

        dialPadFragment = new DialPadFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.dialPadHolder, dialPadFragment, CallDialPadFragment.getFragmentTag()).commit();

        // The dial pad starts hidden; from here on the fab and the dial pad holder are kept in
        // opposite visibility states.
        findViewById(R.id.dialPadHolder).setVisibility(View.GONE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.dialPadHolder).setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(groupCreatedReceiver);

        // Finishing on every pause means leaving this screen for any reason closes it rather than
        // keeping it in the back stack.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than home return false so they stay unhandled here.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open dial pad: with the pad visible, one press hides it and
        // shows the fab, and a second press leaves the screen.
        if (findViewById(R.id.dialPadHolder).getVisibility() == View.VISIBLE) {
            findViewById(R.id.dialPadHolder).setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
        } else {

            super.onBackPressed();
            finish();
        }
    }

    // Opens the details screen of a newly created group
    BroadcastReceiver groupCreatedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(
                        Context context,
                        Intent intent) {
                    Bundle extras = intent.getExtras();
                    // Messages without the group-created key are ignored, so other traffic on the
                    // same action does nothing here.
                    if (extras != null && extras.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {

                        groupId = extras.getString("com.elvalio.itelmobiledialer.message.group_created");

                        // Any open group dialog is closed before switching to the details screen.
                        if (groupDialog != null) {
                            groupDialog.dismiss();
                        }

                        Intent detailsIntent = new Intent(context.getApplicationContext(), GroupDetailsActivity.class);
                        detailsIntent.putExtra("GROUP_ID", groupId);
                        // The intent is built with the application context, so it is launched as a
                        // new task.
                        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(detailsIntent);
                    }
                }

            };
}
