// Stand-in for the Facebook SDK's LoginButton (com.facebook.login.widget.LoginButton), which no
// registry serves here. Facebook can't be reached from here: a click signs in the one local
// account (AccessToken.logInLocalAccount) and tells the registered callback its login result.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.io.IOException;

/** The "Log in with Facebook" button. */
public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback a click does nothing; the SDK's button still starts a login.
                if (callback == null) {
                    return;
                }
                LoginResult result;
                try {
                    result = new LoginResult(AccessToken.logInLocalAccount());
                } catch (IOException e) {
                    callback.onError(new FacebookException("The local account can't be read: " + e.getMessage()));
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    /** The read permissions the login would ask for; the local account grants them all. */
    public void setReadPermissions(String... permissions) {
    }

    /** callback is told how each login started by a click ends. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored; the SDK routes results through
        // CallbackManager.onActivityResult instead.
        this.callback = callback;
    }
}
