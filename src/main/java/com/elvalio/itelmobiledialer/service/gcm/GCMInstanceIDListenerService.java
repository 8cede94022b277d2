/*
 * When the instance ID token is refreshed, starts GCMRegistrationIntentService so a registration
 * token is fetched and saved again.
 */
package com.elvalio.itelmobiledialer.service.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

	@Override
	public final void onTokenRefresh() {
		Log.i("InstanceIDListener",  "GCM GCMInstanceIDListenerService.onTokenRefresh()");
		
        Intent serviceIntent = new Intent(this, GCMRegistrationIntentService.class);
        startService(serviceIntent);
	}
}
