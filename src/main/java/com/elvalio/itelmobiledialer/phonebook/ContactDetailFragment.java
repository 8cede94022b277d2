/*
 * Shows one device contact. onCreateView reads the name and thumbnail URI by lookup key, then has
 * showPhoto show the large photo by contact id or fall back, and adds one tappable row per phone
 * number. Its arguments are set only through newInstance, and the random argument picks the header
 * colour.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.model.PhoneNumber;
import com.elvalio.itelmobiledialer.storage.ContactPhotos;
import com.elvalio.itelmobiledialer.util.CallHelper;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * One device contact, found by its lookup key: a header with its photo (the large one of the
 * contact id when there is one) and name, then its phone numbers; tapping a number calls it. The
 * caller's random number picks the header's colour.
 */
public class ContactDetailFragment extends Fragment {

	/** Header colours; the random number picks one. */
	private static final int[] HEADER_COLOURS = {0xFF1E6FB8, 0xFFF08A24, 0xFF43A047, 0xFF8E24AA};

	/**
	 * The keys stored here are the ones onCreateView reads back. The Bundle keeps them when the
	 * fragment is recreated.
	 */
	public static ContactDetailFragment newInstance(String lookupKey, long contactId, int random) {
		Bundle args = new Bundle();
		args.putString("LOOKUP_KEY", lookupKey);
		args.putLong("CONTACT_ID", contactId);
		args.putInt("RANDOM", random);
		ContactDetailFragment fragment = new ContactDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.contact_detail_layout, container, false);
		final String lookupKey = getArguments().getString("LOOKUP_KEY");
		long contactId = getArguments().getLong("CONTACT_ID");
		int random = getArguments().getInt("RANDOM");

		// Math.abs keeps a negative random inside the array: -5 % 4 is -1, which gives index 1.
		contentView.findViewById(R.id.llContactHeader).setBackgroundColor(HEADER_COLOURS[Math.abs(random % HEADER_COLOURS.length)]);

		String name = null;
		String photoUri = null;
		Cursor cursor = ContactLookup.queryContact(getActivity(), lookupKey);
		if (cursor != null) {
			try {
				// Only the first row is read; with no row, name and photoUri stay null.
				if (cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
					photoUri = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
				}
			} finally {
				// Closed in finally, so an exception while reading columns still closes the
				// cursor.
				cursor.close();
			}
		}
		((TextView) contentView.findViewById(R.id.tvContactName)).setText(name);
		showPhoto((ImageView) contentView.findViewById(R.id.ivContactPhoto), contactId, photoUri, name);

		LinearLayout numbersHolder = (LinearLayout) contentView.findViewById(R.id.llPhoneNumbers);
		// Each number gets its own view from the row layout, attached after its listener is set.
		for (PhoneNumber phoneNumber : ContactLookup.lookupPhoneNumbers(lookupKey)) {
			// A final copy, so the click listener can capture the number.
			final String number = phoneNumber.number;
			TextView numberView = (TextView) inflater.inflate(R.layout.contact_detail_number_item, numbersHolder, false);
			numberView.setText(number);
			numberView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the lookup key along with the number.
					CallHelper.callContact(getActivity(), lookupKey, number);
				}
			});
			numbersHolder.addView(numberView);
		}
		return contentView;
	}

	/**
	 * The contact's large photo; without one, its thumbnail, or its initial.
	 */
	private void showPhoto(ImageView photoView, long contactId, String photoUri, String name) {
		Bitmap photo = null;
		// The large photo stream by contact id; null when there is none.
		InputStream in = ContactPhotos.getContactDisplayPhoto(getActivity(), contactId);
		if (in != null) {
			// A stream that does not decode leaves photo null, which also leads to the fallback.
			photo = BitmapFactory.decodeStream(in);
			try {
				// Closed whether or not decoding worked; a failure to close is ignored.
				in.close();
			} catch (IOException ignored) {
			}
		}
		if (photo != null) {
			photoView.setImageBitmap(photo);
		} else {
			// The name is passed too, for use when photoUri gives no image.
			ImageUtil.loadFileImage(getActivity(), photoUri, photoView, name);
		}
	}
}
