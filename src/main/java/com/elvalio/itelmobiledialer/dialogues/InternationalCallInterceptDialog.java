/*
 * Reuses the dialog_activity layout. The number is formatted into the message. Call sends the
 * number to DialerService as a local broadcast and closes. Cancel, shown only here, closes without
 * sending anything.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nurtelecom.salam.R;

/**
 * Started by InternationalCallReceiver after it stopped an international call made with the
 * phone's dialer: offers to place the call to the "number" extra (digits only) through the app.
 * Call asks DialerService to start it ("startcall" on its gui broadcast); Cancel just closes.
 */
public class InternationalCallInterceptDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);

        // Final so the Call listener below can capture it.
        final String number = getIntent().getStringExtra("number");
        TextView messageView = (TextView) findViewById(R.id.tvDialogMessage);
        // The number fills the placeholder in intercept_call_message.
        messageView.setText(getString(R.string.intercept_call_message, number));

        Button callButton = (Button) findViewById(R.id.bDialogPositive);
        callButton.setText(R.string.intercept_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("startcall", number);
                // The screen closes right after sending; starting the call is left wholly to the
                // receiver.
                LocalBroadcastManager.getInstance(InternationalCallInterceptDialog.this).sendBroadcast(intent);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.bDialogNegative);
        // The shared layout's second button is shown and used as Cancel.
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
