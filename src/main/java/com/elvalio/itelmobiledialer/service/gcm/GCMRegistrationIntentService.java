/*
 * Gets a GCM registration token and saves it in the "MobileDialer" preferences as
 * gcm_registration_id. A token is looked up without a new request only when the value stored under
 * "appVersion" matches and the one under "lastToken" is under a week old; otherwise a request
 * bundle is built and sent. Any exception is logged and skipped. The "registrationComplete" local
 * broadcast is sent in every case, so listeners must check the preference themselves.
 */
package com.elvalio.itelmobiledialer.service.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.e;

import java.io.IOException;

public class GCMRegistrationIntentService extends IntentService
{
	private static final String[] GLOBAL_TOPICS = {"global"};

	@SuppressWarnings("unused")
    public GCMRegistrationIntentService()
    {
        // The name given to the worker thread on which onHandleIntent runs.
        super("GCMRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        boolean storeToken = true;

        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);

            // Thrown into the catch below, so a call on the main thread saves nothing and goes
            // straight to the broadcast.
            if(Looper.getMainLooper() == Looper.myLooper())
            {
                throw new IOException("MAIN_THREAD");
            }

            // A stored token is reused only for the same app version and for up to a week
            boolean refreshNeeded;
            String storedVersion = InstanceID.c.a("appVersion");
            if(storedVersion != null && storedVersion.equals(InstanceID.h))
            {
                String lastTokenTime = InstanceID.c.a("lastToken");
                if(lastTokenTime == null)
                {
                    refreshNeeded = true;
                }
                else
                {
                    Long storedAt = Long.parseLong(lastTokenTime);
                    // lastToken is in seconds and 604800 is 7 × 24 × 3600. Stored 1000 with now at
                    // 605801 s gives 604801, so a refresh is needed. A value that does not parse
                    // throws and lands in the catch.
                    refreshNeeded = System.currentTimeMillis() / 1000L - storedAt.longValue() > 604800L;
                }
            }
            else
            {
                refreshNeeded = true;
            }

            String token;
            if(refreshNeeded)
            {
                token = null;
            }
            else
            {
                token = InstanceID.c.a(instanceID.f, "YOUR_GCM_SENDER_ID", "GCM");
            }

            if(token == null)
            {
                Bundle request = new Bundle();
                if(request.getString("ttl") != null)
                {
                    storeToken = false;
                }
                if("jwt".equals(request.getString("type")))
                {
                    storeToken = false;
                }
                request.putString("scope", "GCM");
                request.putString("sender", "YOUR_GCM_SENDER_ID");
                String subtype;
                // When the field f is empty, the sender id is used as the subtype.
                if("".equals(instanceID.f))
                {
                    subtype = "YOUR_GCM_SENDER_ID";
                }
                else
                {
                    subtype = instanceID.f;
                }
                // The four subscription keys are added only when the request has no
                // "legacy.register" key.
                if(!request.containsKey("legacy.register"))
                {
                    request.putString("subscription", "YOUR_GCM_SENDER_ID");
                    request.putString("subtype", subtype);
                    request.putString("X-subscription", "YOUR_GCM_SENDER_ID");
                    request.putString("X-subtype", subtype);
                }
                token = e.a(InstanceID.d.a(request, instanceID.a()));
                // The token is written back only when it is not null and storeToken is still true.
                if(token != null && storeToken)
                {
                    InstanceID.c.a(instanceID.f, "YOUR_GCM_SENDER_ID", "GCM", token, InstanceID.h);
                }
            }

            Log.i("GCMRegIntentService", "GCM Registration Token received");

            // A null token throws here and lands in the catch, so nothing is saved. The empty
            // default means the first token is always written, and commit writes synchronously.
            if(!token.equals(getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id","")))
            {
                getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", token).commit();
            }
        }
        catch(Exception e)
        {
            Log.d("GCMRegIntentService","Failed to complete token refresh", e);
        }

        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
		// Reached after both success and failure, so the broadcast alone does not mean a token was
		// saved.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
