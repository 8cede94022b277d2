package com.elvalio.itelmobiledialer.home;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The favourite contacts screen, opened from the contacts menu. It has no content yet.
 */
public class FavoriteContactsActivity extends BaseActivity {
}
