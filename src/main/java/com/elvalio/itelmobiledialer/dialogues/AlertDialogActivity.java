/*
 * Reuses the shared dialog_activity layout with only its positive button wired; the text comes
 * from the "message" extra.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.nurtelecom.salam.R;

/**
 * Shows the text of the "message" extra with an OK button that closes the dialog; DialerService
 * starts it to tell the user something from outside any screen.
 */
public class AlertDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);

        TextView messageView = (TextView) findViewById(R.id.tvDialogMessage);
        messageView.setText(getIntent().getStringExtra("message"));
        findViewById(R.id.bDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only closes this screen and sends nothing back.
                finish();
            }
        });
    }
}
