/*
 * Routes the action bar's home item to onBackPressed and leaves every other menu item to
 * AppCompatActivity.
 */
package com.elvalio.itelmobiledialer.util;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Common base of the app's screens: a support AppCompatActivity whose action bar Up arrow acts
 * like Back, for the screens that show the arrow without handling it themselves.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true marks the item as handled, so it is not passed on.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
