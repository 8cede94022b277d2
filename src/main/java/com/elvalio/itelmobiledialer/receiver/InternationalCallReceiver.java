/*
 * Catches outgoing calls to decide whether an international number goes to the app's own call flow
 * instead of the system dialer. It acts only when the session holds a user number and a password
 * and the "integratewithdialer" preference is on. The dialled number is reduced to digits, an
 * international prefix of 00 or 011 is removed, and a leading 0 is replaced by the stored country
 * code; a result that starts with the user's country code is left alone. Otherwise, when
 * DialerService.useVoip is set and the number starts with "+" or "00" or passes libphonenumber
 * validation, the call is cancelled, DialerService is started and a dialog activity gets the
 * digits. Any exception is printed and swallowed, so the call then goes ahead unchanged.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

public class InternationalCallReceiver extends BroadcastReceiver {
	public InternationalCallReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			SharedPreferences preferences = context.getApplicationContext()
					.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

			String userId = UserSession.getUserNumber();
			String password = UserSession.getPassword();
			boolean integrateWithDialer = preferences.getBoolean("integratewithdialer", false);

			if (userId.length() > 0 && password.length() > 0
					&& integrateWithDialer)
			{
				String phoneNumber = intent
						.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				// Derived from the raw dialled number and used only as the region hint passed to
				// isValidNumber.
				String defaultCountryCode = NetworkUtil
						.getCountryCode(phoneNumber);
				String countryCode = preferences.getString("user_country_code", NetworkUtil.getCountryCode(userId));

				String dialledDigits = phoneNumber.replaceAll("\\D", "");
				Log.i("MobileDialer", "Number to call: " + dialledDigits);
				// "00" is tested before the single "0" branch, or "0044..." would be read as a
				// national number. Example: "00441234" and "011441234" both become "441234".
				if (dialledDigits.startsWith("00") )
				{
					Log.i("MobileDialer", "Number to call starts with: 00");
					dialledDigits = dialledDigits.substring(2);
				}
				else if (dialledDigits.startsWith("011") )
				{
					Log.i("MobileDialer", "Number to call starts with: 011");
					dialledDigits = dialledDigits.substring(3);
				}

				else if (dialledDigits.startsWith("0"))
				{
					Log.i("MobileDialer", "Number to call starts with: 0 appending country code: " + preferences.getString("user_country_code", ""));
					// Example: with stored code "996", "0555123" becomes "996555123". With no
					// stored code the leading 0 is simply dropped.
					dialledDigits = preferences.getString("user_country_code", "") +  dialledDigits.substring(1);
				}

				// Calls within the user's own country are left to the system dialer. If no country
				// code is stored, it is the one that starts the user's own number.
				if(dialledDigits.startsWith(countryCode)){
					return;
				}
				// The test uses the raw phoneNumber, not dialledDigits, so the "+" and "00" checks
				// see the number as the user typed it.
				if(phoneNumber.startsWith("+") || phoneNumber.startsWith("00") || isValidNumber(phoneNumber.replaceAll("\\D", ""), defaultCountryCode))
				{

					if(DialerService.useVoip)
					{
						if(phoneNumber.startsWith("00")){
							phoneNumber = phoneNumber.substring(2);
						}
						// In the ordered outgoing-call broadcast, null result data cancels the
						// call the system would place.
						setResultData(null);
						context.startService(new Intent(context, DialerService.class));
						Intent intentDialog = new Intent(context, InternationalCallInterceptDialog.class);
						intentDialog.putExtra("number", (phoneNumber.replaceAll("\\D", "")));
						intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentDialog);
						// Resetting the flag means each later call is intercepted only if useVoip
						// is set again.
						DialerService.useVoip = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds a leading "+" so libphonenumber reads the digits as an international number, parses
	 * them with the region looked up from defaultCountryCode, and returns its validity verdict.
	 * Any parse failure, including a defaultCountryCode with no digits that makes parseInt throw,
	 * yields false.
	 */
	private static boolean isValidNumber(String number,
			String defaultCountryCode)
	{
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		// parse the number in international form
		if (!number.startsWith("+"))
		{
			number = "+" + number;
		}
		Phonenumber.PhoneNumber phoneNumber = null;
		try
		{
			String regionCode = phoneNumberUtil
					.getRegionCodeForCountryCode(Integer
							.parseInt(defaultCountryCode.replaceAll("\\D", "")));
			phoneNumber = phoneNumberUtil.parse(number,
					regionCode);
		}
		catch (Exception e)
		{
			System.err.println("NumberParseException was thrown: "
					+ e.toString());
			return false;
		}

		return phoneNumberUtil
				.isValidNumber(phoneNumber);
	}
}
