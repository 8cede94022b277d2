/*
 * Shows when one message, identified by the KEY_CALL_ID extra, was delivered and seen, reading
 * both times from the message-status table. The times are shown again whenever a local database
 * broadcast carries the seen/delivered update extra. The same id is passed to a bubble fragment
 * that displays the message above the times. A zero time is shown as the pending text.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageStatusDetailsActivity extends BaseActivity {

    /**
     * Message id taken from the launch intent; it is used for the status query and for the bubble
     * fragment.
     */
    String callId;
    TextView seenTimeView;
    TextView deliveredTimeView;
    /**
     * Registered in onCreate and unregistered in onDestroy. Only database broadcasts carrying the
     * seen/delivered extra trigger a reload.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("SEEN_DELIVERED_STATUS_UPDATED")) {
                MessageStatusDetailsActivity.this.refreshStatus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.message_status_detailsactivity_layout);
        // A missing or empty id calls finish(). finish() does not return early, so the rest of
        // onCreate still runs with that id.
        if (getIntent().hasExtra("KEY_CALL_ID")) {
            this.callId = getIntent().getStringExtra("KEY_CALL_ID");
            if (TextUtils.isEmpty(this.callId)) {
                finish();
            }
        } else {
            finish();
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.messageInfo));
        }
        this.seenTimeView = (TextView) findViewById(R.id.tvSeenTime);
        this.deliveredTimeView = (TextView) findViewById(R.id.tvDeliveredTime);
        // Fills the views once before the receiver is registered, so the screen has values even if
        // no update broadcast ever arrives.
        refreshStatus();
        // The receiver is registered through the application context, and onDestroy unregisters it
        // through the same context.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.statusReceiver, new IntentFilter("com.elvalio.itelmobiledialer.xdatabase"));
        getSupportFragmentManager().beginTransaction().add(R.id.messageBubbleHolder, MessageBubbleFragment.newInstance(this.callId)).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back animation runs after super, as on the home button's path.
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.statusReceiver);
    }

    /**
     * A null cursor leaves both times at 0, so both views show the pending text. Otherwise the
     * cursor is read at its current position.
     */
    private void refreshStatus() {
        long deliveryTime;
        long seenTime = 0;
        Cursor cursor = XDatabaseManager.MessageStatusQueries.MessageStatusQuery.getStatusByCaller(this.callId);
        if (cursor != null) {
            seenTime = cursor.getLong(cursor.getColumnIndex("seen_time"));
            deliveryTime = cursor.getLong(cursor.getColumnIndex("delivery_time"));
        } else {
            deliveryTime = 0;
        }
        String seenText = formatTime(seenTime);
        String deliveredText = formatTime(deliveryTime);
        this.seenTimeView.setText(seenText);
        this.deliveredTimeView.setText(deliveredText);
    }

    /**
     * A time of 0 means the event has not happened. Other values are epoch milliseconds, shown as
     * abbreviated month, day and 24-hour time, with English month names whatever the device
     * locale.
     */
    private static String formatTime(long time) {
        return time == 0 ? AppContextHolder.context.getString(R.string.pending) : new SimpleDateFormat("MMM dd, HH:mm", Locale.ENGLISH).format(Long.valueOf(time));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the home button is handled. It finishes with the same back animation as
        // onBackPressed, and any other item returns false for default handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return false;
        }
        finish();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
        return true;
    }
}
