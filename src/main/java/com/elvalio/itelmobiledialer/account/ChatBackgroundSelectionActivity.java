/*
 * The activity shows no layout of its own. onCreate starts the system picker, and onActivityResult
 * stores the result and finishes, so the activity lives only as long as one pick.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * Picks the background picture of one chat, opened from the chat's info screen with the chat's
 * number (extra "KEY_CHAT_BACKGROUND_PICK_FOR"). It asks the device for an image and stores the
 * picked image's URI in AccountPreferences under that number + "CHAT_BACKGROUND_URI", beside the
 * chat's other per-number settings, then closes.
 */
public class ChatBackgroundSelectionActivity extends BaseActivity {

	/**
	 * Matches the picker's result in onActivityResult to this request.
	 */
	static final int PICK_BACKGROUND = 21;

	String chatNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read again on every creation, so it is set after a recreation too.
		chatNumber = getIntent().getStringExtra("KEY_CHAT_BACKGROUND_PICK_FOR");
		// Only on first creation. After a recreation, such as a rotation, the picker already
		// started delivers its result here, and starting it again would open a second picker.
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_BACKGROUND);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_BACKGROUND) {
			// data is null when the user backs out of the picker.
			Uri picked = data == null ? null : data.getData();
			// A cancel, or a result with no URI, leaves the stored background unchanged.
			if (resultCode == RESULT_OK && picked != null) {
				AccountPreferences.putString(chatNumber + "CHAT_BACKGROUND_URI", picked.toString());
			}
			// Finishes whatever the outcome.
			finish();
		}
	}
}
