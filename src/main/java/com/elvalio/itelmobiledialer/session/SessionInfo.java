/*
 * One static check with no state of its own, so its answer changes as soon as UserSession's login
 * state does.
 */
package com.elvalio.itelmobiledialer.session;

import com.elvalio.itelmobiledialer.storage.UserSession;

/**
 * The session as the database layer sees it. It reads UserSession, as DataHelper does, so both
 * database layers open under the same login.
 */
public final class SessionInfo {

    /**
     * True while a user is logged in, so an account database can be opened.
     */
    public static boolean isValid() {
        return UserSession.isLoggedIn();
    }
}
