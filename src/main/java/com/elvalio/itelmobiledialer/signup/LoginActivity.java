/*
 * Takes a username and password, checks them, saves them in the "MobileDialer" preferences and
 * asks the dialer service, by local broadcast, to log in. The result comes back as a local
 * broadcast on the signup action and is handled by signupReceiver. The receiver closes the
 * progress dialog, then either opens the first-run backup screen or shows an error. The password
 * reaches UserSession through the TEMP_PIN preference: login writes it and the receiver reads it
 * back. The receiver is registered in onCreate and unregistered in onDestroy, so a result is only
 * seen while the activity exists.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.language.LanguageManager;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

public class LoginActivity extends AppCompatActivity {
    EditText usernameField;
    EditText passwordField;

    /**
     * Created by login and cleared by signupReceiver; it is null whenever no request is waiting.
     */
    ProgressDialog progressDialog;

    /**
     * Set on the first success, so a repeated success broadcast cannot start the backup screen a
     * second time.
     */
    private boolean redirected = false;

    /**
     * Gets the login outcome that DialerService sends back after the request made in login.
     */
    BroadcastReceiver signupReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            try {
                // The dialog is closed before the status is read, so the spinner goes away
                // whatever the outcome. If closing it fails, the error is printed and the status
                // is still handled.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent") {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Only "success" or "failed" lead to an action, in any letter case. Any other
                    // value, or no value, leaves the screen quietly with the dialog closed.
                    String signUpStatus = extras.getString("SIGNUP_STATUS");
                    if ("success".equalsIgnoreCase(signUpStatus)) {
                        SharedPreferences preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
                        // TEMP_PIN is the password that login stored. If it is missing, the
                        // session gets an empty password.
                        String pass = preferences.getString("TEMP_PIN", "");
                        Log.w("LoginActivity", "Temp Pass loaded");
                        UserSession.setPassword(pass);
                        if(!redirected) {
                            redirected = true;
                            // ProfilePrefs is initialised before setBoolean is called on it.
                            // SHOW_NOTIFICATION stays false until PrepareDialerActivity turns it
                            // back on.
                            ProfilePrefs.init(getApplicationContext());
                            Intent backupIntent = new Intent(LoginActivity.this, BackupInFirstRunActivity.class);
                            ProfilePrefs.setBoolean("SHOW_NOTIFICATION", false);
                            // Clearing the task means Back from the backup screen cannot return to
                            // this login form.
                            backupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(backupIntent);
                            finish();
                        }
                    } else if ("failed".equalsIgnoreCase(signUpStatus)) {
                        showErrorDialog(getString(R.string.login_falied));
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is applied before the layout is inflated, so the views load strings in the
        // chosen language.
        LanguageManager.applyLanguage(getApplicationContext());
        setContentView(R.layout.activity_login);
        final Intent dialerService = new Intent(this, DialerService.class);
        // Starts DialerService so that it can receive the login request broadcast later.
        startService(dialerService);

        usernameField = (EditText)findViewById(R.id.username);
        passwordField = (EditText)findViewById(R.id.password);
        // mutate gives this field its own drawable copy, so the tint does not spread to other
        // views that share the same background.
        usernameField.getBackground().mutate().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);//changes the underline color
        passwordField.getBackground().mutate().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);//changes the underline color
        LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Click handler from the layout. The username is checked first, then the password, then the
     * network; the first check that fails shows its dialog and stops here.
     */
    public void login(View view) {
        // Because of trim, a field with only spaces counts as empty. The values stored below are
        // not trimmed, though.
        if(usernameField.getText() == null || usernameField.getText().toString().trim().length() == 0){
            showErrorDialog(getString(R.string.username_cannot_be_empty));
        }
        else if(passwordField.getText() == null || passwordField.getText().toString().trim().length() == 0) {
            showErrorDialog(getString(R.string.password_cannot_be_empty));
        }
        else if (!NetworkUtil.isNetworkAvailable(LoginActivity.this)) { //Checking if network connection is available
            showErrorDialog(getString(R.string.network_dialog_content));
        }
        else {
            // The dialog is indeterminate and stays open until signupReceiver closes it.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
            String username = usernameField.getText().toString();
            String pass = passwordField.getText().toString();
            // commit writes synchronously, so username and TEMP_PIN are saved before the broadcast
            // below is sent.
            getSharedPreferences("MobileDialer", MODE_PRIVATE).edit()
                    .putString("username", username)
                    .putString("TEMP_PIN", pass)
                    .commit();
            // The extra's value is empty; the "login_request" key being present is the signal.
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("login_request", "");
            LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
    }


    /**
     * A one-button error dialog; OK only closes it.
     */
    private void showErrorDialog(String msg){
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

    public void startTermsConditionAcceptActivity(View view){
        startActivity(new Intent(LoginActivity.this, TermsConditionAgreeActivity.class));
    }

    public void startSignUpActivity(View view){
        startActivity(new Intent(LoginActivity.this, SignupActivity.class));
    }
}
