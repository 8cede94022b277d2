/*
 * Drives the phone sign-up screens: the number and later the typed code are written to the
 * MobileDialer preferences, and a local broadcast then asks DialerService to act on them. Replies
 * come back on the signup intent to signupReceiver, which closes the progress dialog and either
 * shows the code entry, shows an error, or moves on to the profile screen. The receiver is
 * registered in onCreate and removed in onDestroy, so replies count only while this activity
 * exists. The order sendCode, sms_ack, then verifyCode is what the screen offers: the verify
 * button stays off until a full code is typed.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.language.LanguageManager;
import com.elvalio.itelmobiledialer.customview.editcodeview.EditCodeListener;
import com.elvalio.itelmobiledialer.customview.editcodeview.EditCodeView;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;

/**
 * Sign-up by phone number. The number goes to DialerService (which reads it back as
 * UserSession.getPhone()) with a "signup" request; once the server has sent a code by SMS
 * ("sms_ack"), the code typed into the EditCodeView is stored as TEMP_PIN and checked with a
 * "pinverification" request, or the code is asked for again by a voice call. Replies come back on
 * the signup intent; on success the user goes on to set up the profile.
 */
public class SignupActivity extends AppCompatActivity {
    EditText phoneField;
    View codeHolder;
    EditCodeView codeView;
    Button verifyButton;

    ProgressDialog progressDialog;

    /** The code as typed so far. */
    private String code = "";

    /**
     * Stops ProfileInfoUpdateActivity from being started twice if more than one success broadcast
     * arrives before finish() takes effect.
     */
    private boolean redirected = false;

    /**
     * Handles the server's replies: "sms_ack" shows the code entry, "success" goes on,
     * "unsuccessful" and "failed" (with the server's text) are shown as errors.
     */
    BroadcastReceiver signupReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Ignores broadcasts that carry neither a request type nor a failure text, so
            // unrelated traffic on the action does not close the progress dialog.
            if (extras == null || !(extras.containsKey("requesttype") || extras.containsKey("failed"))) {
                return;
            }
            // Every reply that passes the filter ends the wait, whatever its outcome.
            dismissProgress();
            String type = extras.getString("requesttype");
            // A failure text wins even when a requesttype is present too.
            if (extras.containsKey("failed")) {
                showErrorDialog(extras.getString("failed"));
            } else if ("sms_ack".equalsIgnoreCase(type)) {
                codeHolder.setVisibility(View.VISIBLE);
                codeView.requestFocus();
            } else if ("success".equalsIgnoreCase(type)) {
                if (!redirected) {
                    redirected = true;
                    // ProfilePrefs is set up before use, because this activity may be the first
                    // place it is touched after a fresh start.
                    ProfilePrefs.init(getApplicationContext());
                    // Notifications stay off while the profile and backup screens run;
                    // ProfileInfoUpdateActivity and PrepareDialerActivity turn them back on.
                    ProfilePrefs.setBoolean("SHOW_NOTIFICATION", false);
                    Intent next = new Intent(SignupActivity.this, ProfileInfoUpdateActivity.class);
                    // A new task without the terms, sign-up and login screens: back on the next
                    // screens does not return to the first run.
                    next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(next);
                    finish();
                }
            } else if ("unsuccessful".equalsIgnoreCase(type)) {
                showErrorDialog(getString(R.string.signup_unsuccessful));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.applyLanguage(getApplicationContext());
        setContentView(R.layout.activity_signup);
        // The service is started here so it is running when the requests are broadcast.
        startService(new Intent(this, DialerService.class));

        phoneField = (EditText) findViewById(R.id.etPhone);
        codeHolder = findViewById(R.id.codeHolder);
        codeView = (EditCodeView) findViewById(R.id.ecvCode);
        verifyButton = (Button) findViewById(R.id.bVerify);
        codeView.setEditCodeListener(new EditCodeListener() {
            @Override
            public void onCodeChanged(String code) {
                SignupActivity.this.code = code;
                // Only a code with all its digits can be sent.
                verifyButton.setEnabled(code.length() == codeView.getMaxLength());
            }
        });
        // Registered through LocalBroadcastManager, so only broadcasts from inside this app reach
        // the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
    }

    /**
     * Stores the number where DialerService.getPhoneNumber() reads it and asks for a code.
     */
    public void sendCode(View view) {
        // commit writes the number before the request is broadcast, so the service reads the new
        // value rather than an earlier one.
        getSharedPreferences("MobileDialer", MODE_PRIVATE).edit()
                .putString("phone", phoneField.getText().toString().trim())
                .commit();
        showProgress();
        // Only the request type travels in the broadcast; the number is passed through the
        // preferences.
        sendRequest("signup");
    }

    /**
     * Stores the typed code as TEMP_PIN, which DialerService sends, and asks the server to check it.
     */
    public void verifyCode(View view) {
        // TEMP_PIN holds the typed code only for this request, and a later verify overwrites it.
        getSharedPreferences("MobileDialer", MODE_PRIVATE).edit()
                .putString("TEMP_PIN", code)
                .commit();
        showProgress();
        sendRequest("pinverification");
    }

    /**
     * Asks the server to read the code out in a phone call.
     */
    public void requestVoiceCall(View view) {
        // No progress dialog is shown here, so the screen stays usable while the call is placed.
        sendRequest("voicecall");
    }

    public void startLoginActivity(View view) {
        // This screen is not finished, so Back from login returns here.
        startActivity(new Intent(this, LoginActivity.class));
    }

    private void sendRequest(String requestType) {
        // Every request uses the same action and differs only in its requesttype extra.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("requesttype", requestType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showProgress() {
        // Closes any earlier dialog first, so repeated taps do not stack several dialogs.
        dismissProgress();
        // Indeterminate and cancelable, so the user can dismiss the wait if no reply arrives.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true, true);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next showProgress starts fresh.
        progressDialog = null;
    }

    private void showErrorDialog(String msg) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(msg)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
