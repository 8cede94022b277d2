/*
 * Plays the system's part when an account of the app's type is added. It resolves the
 * authenticator service from the manifest by its intent action and builds and binds that service
 * through Robolectric. It then calls addAccount on the binder interface, with a response stub that
 * keeps the returned bundle. The bundle's intent must start the splash screen with the LOGIN
 * action.
 */
package com.elvalio.itelmobiledialer.service.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Adding the app's account in the phone's settings opens the app's log-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {

    @Test
    public void addingTheAccountOpensTheLogIn() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The caller is the system's account service, which holds this permission.
        shadowOf(context).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // As AccountManager's addAccount goes on in the system: it finds the app's authenticator
        // through the manifest, binds it and asks it to add an account of its type.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(bind, 0);
        // The test fails if the manifest declares no service for this action, or more than one.
        assertEquals(1, found.size());
        assertEquals(AccountAuthenticatorService.class.getName(), found.get(0).serviceInfo.name);
        // Makes the intent explicit, so the service built below is bound with the same intent the
        // lookup resolved.
        bind.setComponent(new ComponentName(context, found.get(0).serviceInfo.name));
        // asInterface on a local binder returns the service's own stub. addAccount therefore runs
        // on this thread, and result[0] is set by the time the call returns.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AccountAuthenticatorService.class, bind).create().get().onBind(bind));

        // A one-element array lets the anonymous callback hand the bundle back to the test method.
        final Bundle[] result = new Bundle[1];
        // The account type is the only input the authenticator gets. The auth token type and
        // required features are null, and the options bundle is empty.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                result[0] = bundle;
            }

            @Override
            public void onRequestContinued() {
            }

            // Errors are dropped. If the authenticator reports one, result[0] stays null and
            // reading the intent from it below throws, which fails the test.
            @Override
            public void onError(int code, String message) {
            }
        }, "com.nurtelecom.salam", null, null, new Bundle());

        // The system starts the intent it is handed: the splash screen, to log in.
        Intent login = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SplashScreenActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("LOGIN", login.getAction());
    }
}
