// Stand-in for Crashlytics Answers (com.crashlytics.android.answers.Answers), which no registry
// serves here: analytics only, so an event is written to the log instead of being uploaded.
package com.crashlytics.android.answers;

import android.util.Log;

/** Takes the app's analytics events and logs them. */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    /** Logs the event's name and attributes. */
    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
