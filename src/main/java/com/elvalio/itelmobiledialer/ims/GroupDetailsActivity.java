/*
 * Shows one chat group's name and members and sends the user's changes to it as local broadcasts.
 * onCreate reads the group id, fills the list through showGroup and registers a receiver that
 * calls showGroup again when an update for this group arrives. The menu, the rename dialog and the
 * removal dialog all end in a broadcast on the same action. None of these handlers edits the list
 * itself, so the screen changes only after a matching update broadcast comes back. The receiver
 * lives from onCreate to onDestroy.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ContactPickerInCallProgressingActivity;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * A chat group's details: its name as the title and its members' numbers, from the group table
 * (extra "GROUP_ID"), shown again when DialerService reports a change of the group. Its menu
 * renames the group, adds a member (picked in ContactPickerInCallProgressingActivity) and leaves
 * the group; tapping a member offers to remove them. Each goes to DialerService
 * ("changegroupname", "addgroupmember", "removegroupmember", "leavegroup"), which tells the members.
 */
public class GroupDetailsActivity extends BaseActivity {

    /**
     * Taken from the launching intent. Every query, broadcast and update match uses it, so a
     * missing extra leaves it null throughout.
     */
    String groupId;
    /**
     * Never null once showGroup has run. The list adapter is built from this same array, so a row
     * position indexes straight into it.
     */
    String[] members;
    ListView memberList;
    /** The rename dialog's input. */
    EditText nameInput;

    /**
     * Reloads only when the update's group id equals this screen's id. Updates for other groups
     * are ignored, so every open details screen refreshes just its own group.
     */
    BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TextUtils.equals also accepts two nulls, so an intent without the extra matches a
            // screen whose group id is null.
            if (TextUtils.equals(groupId, intent.getStringExtra("update_group_members"))) {
                showGroup();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_details_layout);

        groupId = getIntent().getStringExtra("GROUP_ID");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        memberList = (ListView) findViewById(R.id.lvGroupMembers);
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid because showGroup swaps the array and the adapter
                // together.
                confirmRemoval(members[position]);
            }
        });
        // The list is filled before the receiver is registered, so the first render never waits
        // for a broadcast.
        showGroup();
        LocalBroadcastManager.getInstance(this).registerReceiver(groupReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Without it, a closed screen would keep
        // receiving updates.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupReceiver);
        super.onDestroy();
    }

    /**
     * The group's name and members as stored.
     */
    void showGroup() {
        DataHelper dataHelper = DataHelper.getInstance(this);
        // The title shown here is what the rename dialog later offers as its starting text.
        getSupportActionBar().setTitle(dataHelper.getGroupName(groupId));

        // An unknown group has no members.
        members = dataHelper.getGroupMembers(groupId);
        if (members == null) {
            members = new String[0];
        }
        // A new adapter is set on each call rather than changing the old one, so the rows always
        // match the members array just read.
        memberList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, members));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuRenameGroup:
                askNewName();
                return true;
            case R.id.menuAddGroupMember:
                Intent intent = new Intent(this, ContactPickerInCallProgressingActivity.class);
                // Hands the picker the numbers already in the group, together with the group id,
                // so the pick is tied to this group.
                intent.putExtra("EXISTING_GROUP_MEMBER_NUMBERS", members);
                intent.putExtra("GROUP_ID", groupId);
                startActivity(intent);
                return true;
            case R.id.menuLeaveGroup:
                Intent leave = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                leave.putExtra("leavegroup", groupId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(leave);
                // The screen closes straight after asking to leave and does not wait for any
                // answer.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the group's new name; an empty one is refused.
     */
    void askNewName() {
        nameInput = new EditText(this);
        // Prefills the input with the current title so a small edit needs no retyping.
        nameInput.setText(getSupportActionBar().getTitle());
        new AlertDialog.Builder(this)
                .setTitle(R.string.group_rename)
                .setView(nameInput)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming first means an input of only spaces counts as empty and gets
                        // the toast instead of a request.
                        String name = nameInput.getText().toString().trim();
                        if (name.length() == 0) {
                            AppLog.show(getString(R.string.pleaseEnterName));
                        } else {
                            // For example, typing "Team" sends changegroupname with {groupId,
                            // "Team", "0"}.
                            sendGroupChange("changegroupname", name);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks whether member is to be removed from the group.
     */
    void confirmRemoval(final String member) {
        new AlertDialog.Builder(this)
                .setTitle(member)
                .setPositiveButton(R.string.group_remove_member, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The member string is the one captured when the row was tapped, not a
                        // fresh read of the array.
                        sendGroupChange("removegroupmember", member);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks DialerService for a change of the group: key with {group id, value, not encrypted}.
     */
    void sendGroupChange(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // All three change types share this array layout, so the receiving side reads the group id
        // at index 0 and the value at index 1.
        intent.putExtra(key, new String[]{groupId, value, "0"});
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
