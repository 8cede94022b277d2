/*
 * Shows one contact's details by hosting a ContactDetailFragment built from a lookup key, a
 * contact id and an int passed as intent extras, and closes itself when the key or id is missing.
 * The action bar is transparent and untitled, and its up button returns to the parent activity
 * within the same task.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class ContactActivity extends BaseActivity {

	/**
	 * The action bar used in this activity.
	 */
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

		// This runs only on a first launch; after recreation the fragment manager restores the
		// fragment already in R.id.container, so no new one is built.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent.hasExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey")
					&& intent.hasExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId")) {
				ContactDetailFragment fragment = ContactDetailFragment.newInstance(
						intent.getStringExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey"),
						intent.getLongExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", 0L),
						intent.getIntExtra("Random number", 0));
				getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
			} else {
				// Without both extras there is nothing to show, so the activity closes.
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			retValue = true;
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}
}
