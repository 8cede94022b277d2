/*
 * Links the app to the Android account system. addSyncAccount registers an account named by the
 * user's number under a fixed account type. It turns on automatic contacts sync only when that
 * account is newly added. onBind answers only the authenticator action, creating one shared
 * LoginAuthenticator the first time, and returns null for any other intent. The authenticator's
 * addAccount sends the user to the splash screen with a LOGIN action, and each of the other
 * operations returns null.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.storage.UserSession;

public class AccountAuthenticatorService extends Service {
    /**
     * Static, so it is shared by every instance of this service and built on the first
     * authenticator bind.
     */
    private static LoginAuthenticator sAccAuthenticator = null;

    /**
     * Adds the app's account for the user's number once sign-up or log-in has succeeded, with
     * the contacts sync on, so that ContactsSyncAdapterService writes the app's users into the
     * phone's contacts.
     */
    public static void addSyncAccount(Context context) {
        Account account = new Account(UserSession.getUserNumber(), "com.nurtelecom.salam");
        // addAccountExplicitly returns false when the account already exists or cannot be added.
        // In that case the sync setting is left as it was.
        if (AccountManager.get(context).addAccountExplicitly(account, null, null)) {
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder iBinder = null;
        // For any other action the method returns a null binder.
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            if (sAccAuthenticator == null) {
                sAccAuthenticator = new LoginAuthenticator(this);
            }
            iBinder = sAccAuthenticator.getIBinder();
        }
        return iBinder;
    }

    private static final class LoginAuthenticator extends AbstractAccountAuthenticator {
        private Context context;

        public LoginAuthenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public final Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            // The "intent" and "accountAuthenticatorResponse" keys match AccountManager.KEY_INTENT
            // and KEY_ACCOUNT_AUTHENTICATOR_RESPONSE. The account system therefore launches the
            // splash screen, which receives the response object to report back through.
            Bundle result = new Bundle();
            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.setAction("LOGIN");
            intent.putExtra("accountAuthenticatorResponse", accountAuthenticatorResponse);
            result.putParcelable("intent", intent);
            return result;
        }

        /**
         * This and the following overrides return null, so credentials, properties, tokens and
         * features get no handling here.
         */
        @Override
        public final Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle options) {
            return null;
        }

        @Override
        public final Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType) {
            return null;
        }

        @Override
        public final Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public final String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public final Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] features) {
            return null;
        }

        @Override
        public final Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options) {
            return null;
        }
    }
}
