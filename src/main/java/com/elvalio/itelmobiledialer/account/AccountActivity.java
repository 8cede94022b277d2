package com.elvalio.itelmobiledialer.account;

import android.os.Bundle;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The user's account screen, opened from the contacts menu: the number the user is logged in
 * with.
 */
public class AccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account);
        ((TextView) findViewById(R.id.tvAccountNumber)).setText(UserSession.getUserNumber());
    }
}
