package com.elvalio.itelmobiledialer.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.language.LanguageManager;
import com.elvalio.itelmobiledialer.account.language.LanguageTables;
import com.elvalio.itelmobiledialer.account.privacy.PrivacyChangeRequest;
import com.elvalio.itelmobiledialer.backup.ChatBackupSettingsActivity;
import com.elvalio.itelmobiledialer.storage.GlobalPrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The user's account screen, opened from the contacts menu: the number the user is logged in
 * with; who may see the profile picture and the status (the choice goes to the operator server);
 * the app's language; and the way to the chat backup settings.
 */
public class AccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account);
        ((TextView) findViewById(R.id.tvAccountNumber)).setText(UserSession.getUserNumber());

        findViewById(R.id.llProfilePicturePrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePrivacy("PROFILE_PICTURE_PRIVACY", 0);
            }
        });
        findViewById(R.id.llStatusPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePrivacy("STATUS_PRIVACY", 1);
            }
        });
        findViewById(R.id.llLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseLanguage();
            }
        });
        findViewById(R.id.tvChatBackup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountActivity.this, ChatBackupSettingsActivity.class));
            }
        });
        showSettings();
    }

    private void showSettings() {
        ((TextView) findViewById(R.id.tvProfilePicturePrivacy))
                .setText(AccountPreferences.getPrivacyLabel(getResources(), "PROFILE_PICTURE_PRIVACY"));
        ((TextView) findViewById(R.id.tvStatusPrivacy))
                .setText(AccountPreferences.getPrivacyLabel(getResources(), "STATUS_PRIVACY"));
        ((TextView) findViewById(R.id.tvLanguage)).setText(LanguageTables.getCurrentLanguageName());
    }

    /**
     * Offers everyone, my contacts and nobody (0, 1, 2) for preferenceKey; the choice is stored
     * and sent to the server as a change of the picture (requestFor 0) or the status (1).
     */
    private void choosePrivacy(final String preferenceKey, final int requestFor) {
        String[] choices = {getString(R.string.everyOne), getString(R.string.myContacts), getString(R.string.nobody)};
        new AlertDialog.Builder(this).setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountPreferences.putInt(preferenceKey, which);
                PrivacyChangeRequest.send(requestFor);
                showSettings();
            }
        }).show();
    }

    /** Offers the app's languages; the one picked is stored, applied and the screen redrawn in it. */
    private void chooseLanguage() {
        new AlertDialog.Builder(this).setItems(LanguageTables.getLanguageNames(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GlobalPrefs.setInt("language", which);
                LanguageManager.applyLanguage(getApplicationContext());
                recreate();
            }
        }).show();
    }
}
