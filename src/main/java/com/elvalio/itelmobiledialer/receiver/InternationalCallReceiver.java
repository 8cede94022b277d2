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

/**
 * Handles an outgoing-call broadcast carrying EXTRA_PHONE_NUMBER. It takes over a call only when
 * the number is judged international and DialerService.useVoip is set.
 */
public class InternationalCallReceiver extends BroadcastReceiver {
	public InternationalCallReceiver() {
	}

	@Override
	public void onReceive(Context mainAppContext, Intent intent) {
		try
		{
			SharedPreferences preferences = mainAppContext.getApplicationContext()
					.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

			String userId = UserSession.getUserNumber();
			String password = UserSession.getPassword();
			boolean integrateWithDialer = preferences.getBoolean("integratewithdialer", false);

			// Nothing is done without a stored user id, a password and the "integratewithdialer"
			// preference, so the call goes ahead unchanged.
			if (userId.length() > 0 && password.length() > 0
					&& integrateWithDialer)
			{
				String phoneNumber = intent
						.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				String defaultCountryCode = NetworkUtil
						.getCountryCode(phoneNumber);
				String countryCode = preferences.getString("user_country_code", NetworkUtil.getCountryCode(userId));

				// Keeps digits only, then normalises the prefix. "0044…" and "01144…" become
				// "44…". A single leading 0 is replaced by the user country code, so with code
				// "996", "0555…" becomes "996555…".
				String pusePhoneNumber = phoneNumber.replaceAll("\\D", "");
				Log.i("MobileDialer", "Number to call: " + pusePhoneNumber);
				if (pusePhoneNumber.startsWith("00") )
				{
					Log.i("MobileDialer", "Number to call starts with: 00");
					pusePhoneNumber = pusePhoneNumber.substring(2);
				}
				else if (pusePhoneNumber.startsWith("011") )
				{
					Log.i("MobileDialer", "Number to call starts with: 011");
					pusePhoneNumber = pusePhoneNumber.substring(3);
				}

				else if (pusePhoneNumber.startsWith("0"))
				{
					Log.i("MobileDialer", "Number to call starts with: 0 appending country code: " + preferences.getString("user_country_code", ""));
					pusePhoneNumber = preferences.getString("user_country_code", "") +  pusePhoneNumber.substring(1);
				}

				// Calls within the user's own country are left to the system dialer. If no country
				// code is stored, it is the one that starts the user's own number.
				if(pusePhoneNumber.startsWith(countryCode)){
					return;
				}
				if(phoneNumber.startsWith("+") || phoneNumber.startsWith("00") || isValidNumber(phoneNumber.replaceAll("\\D", ""), defaultCountryCode))
				{

					if(DialerService.useVoip)
					{
						if(phoneNumber.startsWith("00")){
							phoneNumber = phoneNumber.substring(2);
						}
						// A null result makes the system drop its own call. Clearing useVoip
						// afterwards limits this to one interception each time the flag is set.
						setResultData(null);
						mainAppContext.startService(new Intent(mainAppContext, DialerService.class));
						Intent intentDialog = new Intent(mainAppContext, InternationalCallInterceptDialog.class);
						intentDialog.putExtra("number", (phoneNumber.replaceAll("\\D", "")));
						intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mainAppContext.startActivity(intentDialog);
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
	 * Returns true only if libphonenumber accepts the digits as a full international number. The
	 * region is taken from the digits of defaultCountryCode. A parse failure, or a code with no
	 * digits, gives false.
	 */
	private static boolean isValidNumber(String countryPhoneCode,
			String defaultCountryCode)
	{
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		// parse the number in international form
		if (!countryPhoneCode.startsWith("+"))
		{
			countryPhoneCode = "+" + countryPhoneCode;
		}
		Phonenumber.PhoneNumber phoneNumber = null;
		try
		{
			String defaultCountryISO3166_1_Code = phoneNumberUtil
					.getRegionCodeForCountryCode(Integer
							.parseInt(defaultCountryCode.replaceAll("\\D", "")));
			phoneNumber = phoneNumberUtil.parse(countryPhoneCode,
					defaultCountryISO3166_1_Code);
		}
		catch (Exception e)
		{
			System.err.println("NumberParseException was thrown: "
					+ e.toString());
			return false;
		}

		boolean isValid = phoneNumberUtil
				.isValidNumber(phoneNumber);

		return isValid;
	}
}
