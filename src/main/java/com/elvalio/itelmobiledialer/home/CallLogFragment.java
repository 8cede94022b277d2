package com.elvalio.itelmobiledialer.home;

import android.support.v4.app.Fragment;

/**
 * The call log list.
 */
public class CallLogFragment extends Fragment {

    /** True while the call log is in the foreground; a missed call then adds no missed-call count. */
    public static boolean isVisible = false;

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }
}
