package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The launcher screen, which the system account settings also open (action "LOGIN", extra
 * "accountAuthenticatorResponse") to add the app's account. It has no content yet.
 */
public class SplashScreenActivity extends BaseActivity {
}
