package com.elvalio.itelmobiledialer.home;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The server directory search, opened from the contacts list's search row with the search text
 * (extra "search_text"). It has no content yet.
 */
public class DirectorySearchActivity extends BaseActivity {
}
