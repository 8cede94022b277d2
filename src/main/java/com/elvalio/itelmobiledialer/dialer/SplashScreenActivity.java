/*
 * The launcher screen. onCreate registers the "splash_intent" receiver, sets the shared
 * application context and language, opens the per-user stores for a logged-in user and starts
 * DialerService. onResume schedules route on the main-thread handler only when no required
 * permission is missing, and onPause cancels it, so route runs only while this screen stays in
 * front. route picks the next screen in a fixed priority. The receiver can pre-empt it: it removes
 * the pending route before opening the operator-code screen, so only one next screen opens.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.account.language.LanguageManager;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signup.LoginActivity;
import com.elvalio.itelmobiledialer.signup.OpenOPCodeActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.TermsConditionAgreeActivity;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

/**
 * The launcher screen, which the system account settings also open (action "LOGIN", extra
 * "accountAuthenticatorResponse") to add the app's account. It sets up the stores, starts
 * DialerService and, a moment later, opens the dashboard for a logged-in user, else the first
 * run: the terms until they are accepted, then sign-up (or login, for the "LOGIN" action).
 * While it shows it listens on "splash_intent": the service asks for the operator code
 * ("get_operator", opens OpenOPCodeActivity instead) or reports no network.
 */
public class SplashScreenActivity extends BaseActivity {

    /**
     * How long the screen shows before it moves on: time for the service's start to ask for the
     * operator code.
     */
    static final long ROUTE_DELAY_MS = 1000;

    /**
     * Created with the activity on the main thread, so route runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable route = new Runnable() {
        @Override
        public void run() {
            // Checked in order, e.g. a user who is not logged in and arrives with the "LOGIN"
            // action goes to login even if the terms were never accepted.
            Class<?> next;
            if (UserSession.isLoggedIn()) {
                next = DashboardActivity.class;
            } else if ("LOGIN".equals(getIntent().getAction())) {
                next = LoginActivity.class;
            } else if (!UserSession.isTermsAndConditionAccepted()) {
                next = TermsConditionAgreeActivity.class;
            } else {
                next = SignupActivity.class;
            }
            startActivity(new Intent(SplashScreenActivity.this, next));
            // Finishing keeps Back from returning to the splash screen.
            finish();
        }
    };

    BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("get_operator")) {
                // Cancels the pending route first, so two next screens are never opened.
                handler.removeCallbacks(route);
                startActivity(new Intent(SplashScreenActivity.this, OpenOPCodeActivity.class));
                finish();
            } else if (intent.hasExtra("newtork_unavialble")) {
                // Only shows the error; route stays scheduled and still moves on.
                NetworkUtil.showNetworkError(SplashScreenActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UserSession and the static helpers read the application context from here.
        AppContextHolder.context = getApplicationContext();
        setContentView(R.layout.splash_screen_layout);
        // Registered before the service is started, so the service's answers to this launch find
        // the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));

        Context context = getApplicationContext();
        ImsInitializer.init(context);
        // the language picked on the account screen, for the screens this launch opens
        LanguageManager.applyLanguage(context);
        // A user who isn't logged in gets these stores later, after login or sign-up.
        if (UserSession.isLoggedIn()) {
            // The per-user stores, as DialerService opens them after a login or sign-up.
            AccountPreferences.applyFirstLaunchDefaults(context);
            ProfilePrefs.init(context);
            XDatabaseManager.prepareForOperation(context);
            DataHelper.getInstance(context);
        }
        // Started on every launch, whatever screen comes next.
        startService(new Intent(this, DialerService.class));
    }

    /**
     * Moves on only with the required permissions granted: without them DialerService opens
     * StartupPermissionsActivity over this screen, and this screen moves on when it is back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the permissions screen runs onResume again, and that call schedules the
        // route once everything is granted.
        if (PermissionHelper.getMissingRequiredPermissions(this).length == 0) {
            handler.postDelayed(route, ROUTE_DELAY_MS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each onResume posts a fresh route, so removing it here keeps at most one pending.
        handler.removeCallbacks(route);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered only here, not in onPause, so the receiver still hears the service while
        // another screen covers this one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
    }
}
