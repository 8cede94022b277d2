/*
 * Wires the account screen's controls in onCreate. Each chooser dialog writes its pick to storage
 * and then calls showSettings, which rereads every label from storage, so the labels always show
 * what is stored. Call forwarding works by request and answer: sendToDialer broadcasts a request
 * locally, and forwardingReceiver gets the answer and updates tvCallForwarding. That receiver is
 * registered in onCreate before the first query goes out and is unregistered in onDestroy. A
 * language pick recreates the whole activity, so every step of onCreate runs again.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.language.LanguageManager;
import com.elvalio.itelmobiledialer.account.language.LanguageTables;
import com.elvalio.itelmobiledialer.account.privacy.PrivacyChangeRequest;
import com.elvalio.itelmobiledialer.backup.ChatBackupSettingsActivity;
import com.elvalio.itelmobiledialer.storage.GlobalPrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.Arrays;

/**
 * The user's account screen, opened from the contacts menu: the number the user is logged in
 * with; who may see the profile picture and the status (the choice goes to the operator server);
 * the app's language; and the way to the chat backup settings. Below them: the user's own status
 * (availability and text), published through DialerService; call forwarding, asked of the switch
 * through DialerService when the screen opens, set and stopped there; and whether calls abroad
 * made with the phone's dialer are offered to the app (InternationalCallReceiver).
 */
public class AccountActivity extends BaseActivity {

	/** The presences the user can publish, as UserSession stores them, and their labels. */
	private static final String[] PRESENCE_STATUSES = {"available", "busy", "away", "offline"};
	/**
	 * Parallel to PRESENCE_STATUSES: index i names the label of status i. chooseAvailability maps
	 * a dialog position to a status through this order, and showSettings maps a status back to its
	 * label, so both arrays must change together.
	 */
	private static final int[] PRESENCE_LABELS = {R.string.online, R.string.busy, R.string.away, R.string.offline};

	/** DialerService's answers to the call forwarding requests. */
	private final BroadcastReceiver forwardingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Read once for all three answers; the disable answer does not use it.
			String number = intent.getStringExtra("call_forwarding_number");
			// A query answer is shown as it comes: a null or empty number shows forwarding as off.
			if ("CALL_FORWARDING_QUERY_ACTION".equals(intent.getAction())) {
				showForwarding(number);
			} else if ("CALL_FORWARDING_ADD_OR_CHANGE_ACTION".equals(intent.getAction())) {
				// A change counts as done only when the answer carries a number. On failure the
				// number shown before stays.
				boolean set = number != null && number.length() > 0;
				if (set) {
					showForwarding(number);
				}
				Toast.makeText(AccountActivity.this, set ? R.string.successful : R.string.failed, Toast.LENGTH_SHORT).show();
			} else {
				// The filter admits three actions, so this branch is the disable answer. It counts
				// as done only when the status extra is exactly "success", and only then is the
				// display set to off.
				boolean disabled = "success".equals(intent.getStringExtra("call_forwarding_disable_status"));
				if (disabled) {
					showForwarding("");
				}
				Toast.makeText(AccountActivity.this, disabled ? R.string.successful : R.string.failed, Toast.LENGTH_SHORT).show();
			}
		}
	};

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
		findViewById(R.id.llAvailability).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseAvailability();
			}
		});
		// Final so the click listener can read it; it starts filled with the stored note.
		final EditText statusNote = (EditText) findViewById(R.id.etStatusNote);
		statusNote.setText(UserSession.getPresenceNote());
		findViewById(R.id.btnStatusNote).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the note changes; the current status is kept. The trim turns a note of only
				// spaces into an empty note.
				UserSession.setPresence(UserSession.getPresenceStatus(), statusNote.getText().toString().trim());
				IntentUtil.sendChangeStatus(AccountActivity.this);
			}
		});

		final EditText forwardingNumber = (EditText) findViewById(R.id.etCallForwarding);
		findViewById(R.id.btnForwardCalls).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so " 555 " goes out as "555", and a field of spaces is refused as empty
				// below.
				String number = forwardingNumber.getText().toString().trim();
				// an empty number would go out as *22**1#
				if (number.length() == 0) {
					Toast.makeText(AccountActivity.this, R.string.enter_forwarding_number, Toast.LENGTH_SHORT).show();
					return;
				}
				// The answer comes back as CALL_FORWARDING_ADD_OR_CHANGE_ACTION in
				// forwardingReceiver.
				sendToDialer("call_forwarding_add_or_change_request", number);
			}
		});
		findViewById(R.id.btnStopForwarding).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extra's key alone names the request, so the value is empty.
				sendToDialer("call_forwarding_disable_request", "");
			}
		});
		// Registered before the query below is sent, so the query's answer finds a receiver.
		IntentFilter filter = new IntentFilter("CALL_FORWARDING_QUERY_ACTION");
		filter.addAction("CALL_FORWARDING_ADD_OR_CHANGE_ACTION");
		filter.addAction("CALL_FORWARDING_DISABLE_ACTION");
		LocalBroadcastManager.getInstance(this).registerReceiver(forwardingReceiver, filter);
		// Until the answer arrives, tvCallForwarding keeps whatever the layout gave it.
		sendToDialer("call_forwarding_query_request", "");

		SwitchCompat dialerSwitch = (SwitchCompat) findViewById(R.id.swIntegrateWithDialer);
		// Off by default. The checked state is set before the listener is attached, so this first
		// setting is not written back to prefs.
		dialerSwitch.setChecked(getSharedPreferences("MobileDialer", MODE_PRIVATE).getBoolean("integratewithdialer", false));
		dialerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is stored at once with apply(); there is no save step.
				getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putBoolean("integratewithdialer", isChecked).apply();
			}
		});
		// Fills the privacy, language and availability labels.
		showSettings();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so answers that arrive after this point are
		// dropped.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(forwardingReceiver);
		super.onDestroy();
	}

	private void showSettings() {
		((TextView) findViewById(R.id.tvProfilePicturePrivacy))
				.setText(AccountPreferences.getPrivacyLabel(getResources(), "PROFILE_PICTURE_PRIVACY"));
		((TextView) findViewById(R.id.tvStatusPrivacy))
				.setText(AccountPreferences.getPrivacyLabel(getResources(), "STATUS_PRIVACY"));
		((TextView) findViewById(R.id.tvLanguage)).setText(LanguageTables.getCurrentLanguageName());
		// indexOf gives -1 for a status not in the list, and also for null. Math.max turns that
		// into 0, so the label falls back to the first one: an unknown "dnd" gives -1, then 0,
		// then R.string.online.
		int presence = Arrays.asList(PRESENCE_STATUSES).indexOf(UserSession.getPresenceStatus());
		((TextView) findViewById(R.id.tvAvailability)).setText(PRESENCE_LABELS[Math.max(presence, 0)]);
	}

	/** Shows the number calls are forwarded to, or that they are not ("" or null). */
	private void showForwarding(String number) {
		((TextView) findViewById(R.id.tvCallForwarding)).setText(number == null || number.length() == 0
				? getString(R.string.call_forwarding_off) : getString(R.string.call_forwarding_to, number));
	}

	/** Sends a request to DialerService: key = value on its GUI action. */
	private void sendToDialer(String key, String value) {
		// The action DialerService listens on; each request is told apart by its extra's key.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Offers online, busy, away and offline; the one picked is stored with the note and published. */
	private void chooseAvailability() {
		// The labels are resolved in array order, so a dialog position is also an index into
		// PRESENCE_STATUSES.
		String[] choices = new String[PRESENCE_LABELS.length];
		for (int i = 0; i < choices.length; i++) {
			choices[i] = getString(PRESENCE_LABELS[i]);
		}
		new AlertDialog.Builder(this).setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the status changes and the note is kept; picking position 2 stores "away".
				UserSession.setPresence(PRESENCE_STATUSES[which], UserSession.getPresenceNote());
				IntentUtil.sendChangeStatus(AccountActivity.this);
				// Refreshes the availability label from what was just stored.
				showSettings();
			}
		}).show();
	}

	/**
	 * Offers everyone, my contacts and nobody (0, 1, 2) for preferenceKey; the choice is stored
	 * and sent to the server as a change of the picture (requestFor 0) or the status (1).
	 */
	private void choosePrivacy(final String preferenceKey, final int requestFor) {
		// The order of these choices fixes the stored ints: 0 everyone, 1 my contacts, 2 nobody.
		String[] choices = {getString(R.string.everyOne), getString(R.string.myContacts), getString(R.string.nobody)};
		new AlertDialog.Builder(this).setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stored before the request goes out, because the send that follows the server's
				// reply takes the choice from AccountPreferences.
				AccountPreferences.putInt(preferenceKey, which);
				// requestFor is 0 for the picture and 1 for the status, as the callers in onCreate
				// pass.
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
				// The dialog position is stored, so it indexes the order of
				// LanguageTables.getLanguageNames().
				GlobalPrefs.setInt("language", which);
				LanguageManager.applyLanguage(getApplicationContext());
				// Rebuilds the activity: onDestroy and onCreate run again, so every string is
				// loaded anew and the forwarding receiver is unregistered and registered again.
				recreate();
			}
		}).show();
	}
}
