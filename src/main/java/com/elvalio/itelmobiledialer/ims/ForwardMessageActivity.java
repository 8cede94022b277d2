/*
 * Collects the texts to forward in onCreate and lists recent conversations from DataHelper in a
 * ListView. On a tap it broadcasts one outgoing message per text and then finishes. The
 * conversation cursor stays open for the adapter and is closed in onDestroy.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.nurtelecom.salam.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Forwards chat messages (KEY_FORWARDED_MESSAGES, their caller ids; KEY_IS_GROUP_MESSAGE when
 * they are a group's) to a conversation picked from the recent ones: each text goes out again,
 * in its order, to that number or group through DialerService.
 */
public class ForwardMessageActivity extends BaseActivity {

    /**
     * Message texts in the order the lookup cursor returned them; filled once in onCreate and read
     * by forwardTo.
     */
    private final ArrayList<String> texts = new ArrayList<String>();
    /**
     * Backs the list adapter, so it must stay open until onDestroy; the item click reads the
     * tapped row from it.
     */
    private Cursor conversations;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.forward_message_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.forwardTo));
        }
        String[] callIds = getIntent().getStringArrayExtra("KEY_FORWARDED_MESSAGES");
        if (callIds != null) {
            ArrayList<String> ids = new ArrayList<String>(Arrays.asList(callIds));
            // The group flag chooses between the group message store and the one-to-one store for
            // the same caller ids.
            Cursor cursor = getIntent().getBooleanExtra("KEY_IS_GROUP_MESSAGE", false)
                    ? XDatabaseManager.GroupMessageDao.GroupMessageLookups.getGroupMessagesForCallers(ids)
                    : XDatabaseManager.MessageDao.MessageLookups.getMessagesForCallers(ids);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    texts.add(cursor.getString(cursor.getColumnIndex("messagecontent")));
                }
                cursor.close();
            }
        }
        conversations = DataHelper.getInstance(this).getCombinedMessageLogs();
        ListView list = (ListView) findViewById(R.id.lvForwardTargets);
        // Each row shows the name column as the first line and number as the second, and flags 0
        // turns off automatic requery.
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, conversations,
                new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter position matches the cursor position, so moving the cursor there
                // reads the tapped conversation.
                conversations.moveToPosition(position);
                forwardTo(conversations.getString(conversations.getColumnIndex("number")),
                        conversations.getString(conversations.getColumnIndex("groupid")));
            }
        });
    }

    /** Sends every forwarded text to the group groupId, or to number when it is no group's. */
    private void forwardTo(String number, String groupId) {
        // A non-empty groupid takes priority over number: for example, groupId "g1" with number
        // "555" sends to the group only.
        boolean group = !TextUtils.isEmpty(groupId);
        for (String text : texts) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            if (group) {
                // The payload is a three-string array of target, text and "0"; the
                // outgoinggroupmessage or outgoingmessage key tells the receiver which kind it is.
                intent.putExtra("outgoinggroupmessage", new String[]{groupId, text, "0"});
            } else {
                intent.putExtra("outgoingmessage", new String[]{number, text, "0"});
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        AppLog.show(getString(R.string.forwarded));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (conversations != null) {
            conversations.close();
        }
        super.onDestroy();
    }
}
