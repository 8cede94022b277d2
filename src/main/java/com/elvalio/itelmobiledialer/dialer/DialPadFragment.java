/*
 * Keeps a dialled number in the pad's number field and lets the keys edit it. The field holds the
 * number itself; NumberInput is only a handle to it and keeps no copy. Every key press or delete
 * edits the field through NumberInput and then passes the new number to onNumberChanged. A
 * non-empty number on the action button goes to onAction. getActionText, onNumberChanged and
 * onAction are package-private hooks a subclass can override; numberInput is null until
 * onCreateView has run.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nurtelecom.salam.R;

/**
 * A key pad: the twelve keys and the delete key edit the number shown above them. Here the action
 * button redirects the call in progress to that number (DialerService's "transfercall") and
 * closes the screen that hosts the pad; CallDialPadFragment calls the number instead.
 */
public class DialPadFragment extends Fragment {

    /**
     * Keys 0–9, then star and hash, all sharing one listener: each key types its own button label,
     * so the layout's labels decide what is typed.
     */
    static final int[] KEY_IDS = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5,
            R.id.key6, R.id.key7, R.id.key8, R.id.key9, R.id.keyStar, R.id.keyHash};

    /** The number typed so far. */
    public NumberInput numberInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.key_pad_layout, container, false);
        numberInput = new NumberInput((TextView) rootView.findViewById(R.id.tvDialedNumber));

        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the label to the end of the field, e.g. "55" followed by key "7" gives
                // "557".
                numberInput.append(((Button) v).getText().toString());
                onNumberChanged(numberInput.getNumber());
            }
        };
        for (int keyId : KEY_IDS) {
            // Every id must exist in key_pad_layout, or findViewById returns null and this call
            // throws.
            rootView.findViewById(keyId).setOnClickListener(keyListener);
        }
        rootView.findViewById(R.id.bDeleteDigit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberInput.deleteLast();
                onNumberChanged(numberInput.getNumber());
            }
        });

        Button actionButton = (Button) rootView.findViewById(R.id.bDialAction);
        // setText(int) takes a string resource id, so an override of getActionText must return
        // one.
        actionButton.setText(getActionText());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing typed, nothing to dial.
                if (numberInput.getNumber().length() > 0) {
                    onAction(numberInput.getNumber());
                }
            }
        });
        return rootView;
    }

    /** The action button's text. */
    int getActionText() {
        return R.string.transfer;
    }

    /** The number has changed by one key. */
    void onNumberChanged(String number) {
    }

    /** The action button was pressed with a number typed: the call goes to it. */
    void onAction(String number) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("transfercall", number);
        // A local broadcast reaches only receivers in this app's process that are registered for
        // this action.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // The host screen is closed right after the transfer request is sent, without waiting for
        // any answer.
        getActivity().finish();
    }

    /**
     * The number being dialled, shown in the pad's number field.
     */
    public static final class NumberInput {

        private final TextView numberView;

        NumberInput(TextView numberView) {
            this.numberView = numberView;
        }

        public String getNumber() {
            return numberView.getText().toString();
        }

        /**
         * Always adds at the end of the field, wherever the cursor is.
         */
        void append(String key) {
            numberView.append(key);
        }

        void deleteLast() {
            String number = getNumber();
            // On an empty field nothing changes, e.g. "12" becomes "1", then "", then stays "".
            if (number.length() > 0) {
                numberView.setText(number.substring(0, number.length() - 1));
            }
        }
    }
}
