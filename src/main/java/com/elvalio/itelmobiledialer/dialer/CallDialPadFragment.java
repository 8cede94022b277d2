/*
 * Specialises the shared dial pad for dialling. The base fragment reports each change of the typed
 * number and each press of the action button through the hooks overridden here. The host activity
 * must implement both Controllable and DialNumberListener, or the casts in these hooks throw.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.DialNumberListener;
import com.elvalio.itelmobiledialer.util.DialerUtil;

/**
 * The dial pad's key pad (DialPadActivity): each key filters the host's contacts by the number
 * typed (DialNumberListener), the action button calls the number through DialerService, and the
 * hide button asks the host (Controllable) to hide the pad.
 */
public class CallDialPadFragment extends DialPadFragment {

    public static String getFragmentTag() {
        return "DialPadFragmentTag";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The hide button is shown here because this is the dial pad that its host can hide.
        View hideButton = rootView.findViewById(R.id.bHideKeyPad);
        hideButton.setVisibility(View.VISIBLE);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Controllable) getActivity()).onControlRequest(Controllable.ControlRequestType.CHANGE_GUI_TO_HIDE_KEY_PAD);
            }
        });
        return rootView;
    }

    @Override
    int getActionText() {
        // The label of the action button, given as a string resource id.
        return R.string.call;
    }

    @Override
    void onNumberChanged(String number) {
        ((DialNumberListener) getActivity()).filterContacts(number);
    }

    @Override
    void onAction(String number) {
        // The typed number goes to DialerUtil as it is; this fragment does no checking of its own.
        DialerUtil.makeCall(getActivity(), number);
    }
}
