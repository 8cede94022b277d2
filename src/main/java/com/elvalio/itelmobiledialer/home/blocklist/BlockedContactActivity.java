package com.elvalio.itelmobiledialer.home.blocklist;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The list of blocked contacts, opened from the contacts menu. It has no content yet.
 */
public class BlockedContactActivity extends BaseActivity {
}
