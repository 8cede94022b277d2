/*
 * Lets the user enter an op code together with username, password and an optional phone, with the
 * fields prefilled from UserSession. onOk saves the values and opens the account's stores. It then
 * broadcasts a SIP provider restart and replaces the task with the dashboard. onResume and onPause
 * report to ActivityTracker in pairs.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.AccountSetupStarter;
import com.elvalio.itelmobiledialer.util.ActivityTracker;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

public class OpenOPCodeActivity extends BaseActivity{
	private EditText usernameField;
	private EditText passwordField;
	private EditText phoneField;
	private EditText opCodeField;
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_opcode);
		
		// The same "MobileDialer" preferences file that LoginActivity writes.
		prefs = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
		new AccountSetupStarter(this).start();

		usernameField = (EditText)findViewById(R.id.username);
		passwordField = (EditText)findViewById(R.id.password);
		phoneField = (EditText) findViewById(R.id.phone);
		opCodeField = (EditText) findViewById(R.id.opcode);

		// Prefilled from the current session, so a user who is already known only has to add the
		// op code.
		usernameField.setText(UserSession.getUserNumber());
		passwordField.setText(UserSession.getPassword());
		phoneField.setText(UserSession.getPhone());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.activityResumed();
	}
	
	@Override
	protected void onPause() {	
		super.onPause();

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Now you can use the Service as an InputMethodManager
        // as you would normally do.
        imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
		// Paired with activityResumed in onResume, so the tracker sees each pause that follows a
		// resume.
		ActivityTracker.activityPaused();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Username, password and op code are required; phone is optional. An empty phone is stored as
     * the username, so username "12345" with phone "" saves phone "12345".
     */
    public void onOk(View view) {
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		String phone = phoneField.getText().toString();
		String opCode = opCodeField.getText().toString();
		// No trim here, so a field with only spaces passes this check.
		if (username.length()==0 || password.length()==0 || opCode.length()==0){
			Toast.makeText(this, "Please enter OPCode, Username and password and continue", Toast.LENGTH_LONG).show();
			return;
		}
		UserSession.setUsername(username);
		UserSession.setPassword(password);

		prefs.edit()
				.putString("op_code", opCode)
				.putString("phone", phone.length()==0?username:phone)
				.commit();
		// The account's stores, as DialerService opens them after a login; the dashboard reads them.
		AccountPreferences.applyFirstLaunchDefaults(getApplicationContext());
		ImsInitializer.init(getApplicationContext());
		ProfilePrefs.init(getApplicationContext());
		XDatabaseManager.prepareForOperation(getApplicationContext());
		DataHelper.getInstance(getApplicationContext());
		// Sent only after the values above are committed and the stores are open.
		restartSipProvider();
		Intent dashboardIntent =  new Intent(OpenOPCodeActivity.this, DashboardActivity.class);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		else
			dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// NEW_TASK with CLEAR_TASK leaves the dashboard as the only activity, so Back cannot
		// return here.
		startActivity(dashboardIntent);
		finish();
	}

	public void onCancel(View view) {
		finish();
	}

	/**
	 * Uses the same dialer GUI action as LoginActivity's login request; the "restart_sip_provider"
	 * key being present is the signal.
	 */
	private synchronized void restartSipProvider(){

		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(OpenOPCodeActivity.this).sendBroadcast(intent);
	
	}
}
