/*
 * Placeholder fragment that inflates empty_message_fragment and has no other behaviour.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nurtelecom.salam.R;

/**
 * What the conversation screen shows when it was opened for no conversation: a note that there
 * is none.
 */
public class EmptyMessageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.empty_message_fragment, container, false);
    }
}
