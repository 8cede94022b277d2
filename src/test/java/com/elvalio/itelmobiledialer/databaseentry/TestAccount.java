/*
 * Splits log-in into two steps so a test can act between them. logIn() sets the app context and
 * session and drops the static DataHelper and XDatabaseManager helpers. openDatabases() then runs
 * the start-up initialisation and returns the DataHelper; SchemaUpgradeTest writes an old database
 * file between the two calls.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.content.Context;

import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import org.robolectric.RuntimeEnvironment;

/**
 * A logged-in account as the app has it after log-in, for the database tests.
 */
public final class TestAccount {

    public static final String OWN_NUMBER = "996555000999";

    /**
     * Stores the session as log-in does. The helpers of an earlier test's app are dropped, so the
     * next open uses this test's files.
     */
    public static Context logIn() {
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        UserSession.setUsername(OWN_NUMBER);
        UserSession.setPassword("secret");
        // With the statics null, the next getInstance builds helpers for this context and
        // username.
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        return context;
    }

    /**
     * The start-up sequence that log-in runs (PrepareDialerActivity, DialerService).
     */
    public static DataHelper openDatabases(Context context) {
        // Same order as start-up: IMS, profile preferences, database preparation, then the
        // DataHelper.
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        XDatabaseManager.prepareForOperation(context);
        return DataHelper.getInstance(context);
    }
}
