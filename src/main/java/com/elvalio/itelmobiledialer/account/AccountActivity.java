package com.elvalio.itelmobiledialer.account;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The user's account screen, opened from the contacts menu. It has no content yet.
 */
public class AccountActivity extends BaseActivity {
}
