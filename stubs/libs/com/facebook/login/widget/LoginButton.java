// Stand-in for the Facebook SDK's LoginButton (com.facebook.login.widget.LoginButton), which no
// registry serves here. Facebook login is a sign-in service that can't be reached from here: a
// click answers the registered callback as a cancelled login.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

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
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    /** The read permissions the login would ask for; no login is made here. */
    public void setReadPermissions(String... permissions) {
    }

    /** callback is told how each login started by a click ends. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
