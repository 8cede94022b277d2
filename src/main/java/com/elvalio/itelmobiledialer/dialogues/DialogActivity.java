/*
 * The dialog type arrives as a serializable enum extra. The text is the type's string resource,
 * except for ERROR_REASON, which takes its text from a string extra. RATE_APP relabels the
 * positive button, shows the negative one and opens the store page before closing. Every other
 * type closes on OK. All types share the dialog_activity layout.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nurtelecom.salam.R;

/**
 * A dialog screen started by DialerService: a call that failed for a known reason
 * ("KEY_DIALOG_TYPE") shows why, with OK to close; ERROR_REASON shows the server's own text
 * ("KEY_DIALOG_MESSAGE"). RATE_APP asks the user to rate the app and opens its store page.
 */
public class DialogActivity extends AppCompatActivity {

    /**
     * Callers must put their extras under these same keys.
     */
    private static final String KEY_DIALOG_TYPE = "KEY_DIALOG_TYPE";
    private static final String KEY_DIALOG_MESSAGE = "KEY_DIALOG_MESSAGE";

    /**
     * What is shown; every type but RATE_APP is a failed call (SIP answer or server reason).
     */
    public enum DialogType {
        FORBIDDEN(R.string.dialog_forbidden),
        INVALID_NUMBER(R.string.dialog_invalid_number),
        TIME_OUT(R.string.dialog_time_out),
        BUSY(R.string.dialog_busy),
        SERVICE_UNAVAILABLE(R.string.dialog_service_unavailable),
        CALL_LIMIT_EXCEED(R.string.dialog_call_limit_exceed),
        /** The text comes with the intent (KEY_DIALOG_MESSAGE). */
        ERROR_REASON(0),
        DESTINATION_NOT_ALLOWED(R.string.dialog_destination_not_allowed),
        INSUFFICIENT_BALANCE(R.string.dialog_insufficient_balance),
        RATE_APP(R.string.dialog_rate_app);

        /**
         * A string resource id; it is 0 only for ERROR_REASON, which never reaches setText(int)
         * because of the branch below.
         */
        final int message;

        DialogType(int message) {
            this.message = message;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);

        // The intent must carry a DialogType under KEY_DIALOG_TYPE, since the lines below read the
        // type's message.
        DialogType type = (DialogType) getIntent().getSerializableExtra(KEY_DIALOG_TYPE);
        TextView messageView = (TextView) findViewById(R.id.tvDialogMessage);
        Button positiveButton = (Button) findViewById(R.id.bDialogPositive);
        Button negativeButton = (Button) findViewById(R.id.bDialogNegative);

        if (type == DialogType.ERROR_REASON) {
            messageView.setText(getIntent().getStringExtra(KEY_DIALOG_MESSAGE));
        } else {
            messageView.setText(type.message);
        }

        if (type == DialogType.RATE_APP) {
            positiveButton.setText(R.string.dialog_rate_now);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes whether or not the store page opened.
                    openStorePage();
                    finish();
                }
            });
            negativeButton.setText(R.string.dialog_later);
            // Only RATE_APP gets a second button; the other types set no listener on it.
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Opens this app's page in the installed store app, if there is one.
     */
    private void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app for the link, only a warning is logged and the dialog still closes.
            Log.w("DialogActivity", "no store app to rate in", e);
        }
    }
}
