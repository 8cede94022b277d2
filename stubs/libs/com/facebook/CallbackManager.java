// Stand-in for the Facebook SDK's CallbackManager (com.facebook.CallbackManager), which no
// registry serves here. No Facebook screen is ever started (a login signs the local account in at
// once, see login.widget.LoginButton), so no activity result is ever the SDK's.
package com.facebook;

import android.content.Intent;

/** Routes the SDK's activity results to its callbacks. */
public interface CallbackManager {

    /** True when the result was the SDK's and has been handled. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Makes callback managers. */
    final class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always returns false, whereas the SDK's manager handles the results of its
                    // own login screen and returns true for them.
                    return false;
                }
            };
        }
    }
}
