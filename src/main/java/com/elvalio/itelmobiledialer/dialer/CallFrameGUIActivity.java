/*
 * Keeps the call screen in step with DialerService in both directions over LocalBroadcastManager.
 * showCall sets up the screen from each launching intent, callReceiver updates it as the call goes
 * on, and each control becomes a broadcast with a single extra built by send. The static flags
 * isVisible and isSpeakerOn are shared with the rest of the app. The receiver and the pending
 * close both live only between onCreate and onDestroy, so nothing reaches a destroyed screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallState;

/**
 * The call screen. It shows the call DialerService opens it for: the other party's number
 * ("number"), the direction ("from_dialer": "incoming" or "outgoing"), whether it is a video call
 * ("is_video_call") with its codec ("codec_type"), or the answer picked in the incoming-call
 * notification ("app.intent.incoming_call": "accept" or "dismiss"), which it passes on at once.
 * <p>
 * The call's state comes from DialerService's broadcasts on "com.elvalio.dialer.broadcastfromdialer"
 * (status text, call connected, duration, rate and package during the call) and "call_switch_action"
 * (audio/video switch). The controls send DialerService the requests of the call on
 * "com.elvalio.itelmobiledialer.dialerguiintent": "from_call" (accept, reject, speaker, mute, hold,
 * Bluetooth), "send_dtmf" for each key typed, "transfercall", "callswitch" and the recording
 * actions. When the call is over the screen shows why, drops the call notification and closes.
 */
public class CallFrameGUIActivity extends BaseActivity {

    /** The notification of the ringing or ongoing call (DialerService and CallNotificationBuilder). */
    private static final int CALL_NOTIFICATION_ID = 40006;
    /** How long the reason a call ended stays on screen before it closes. */
    private static final long CLOSE_DELAY_MS = 1500L;

    /** True while the call screen is in the foreground. */
    public static boolean isVisible = false;
    /** True while the call's audio goes to the loudspeaker; stopRinging leaves the speaker on then. */
    public static boolean isSpeakerOn = false;

    /**
     * Made when the activity is built, so it runs the delayed close on the main thread; onDestroy
     * clears it.
     */
    private final Handler handler = new Handler();
    private TextView numberView;
    private TextView statusView;
    private TextView durationView;
    private TextView infoView;
    private Button acceptButton;
    private Button videoButton;
    private View controls;
    private ToggleButton speakerToggle;
    private EditText transferNumber;
    /**
     * Empty until an intent carries a "number"; the video switch request sends whatever it holds.
     */
    private String number = "";

    /**
     * One receiver serves both registered actions; each broadcast updates at most one part of the
     * screen.
     */
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The switch broadcast is recognised by its action. The others share one action and
            // are told apart by the extra they carry.
            if ("call_switch_action".equals(intent.getAction())) {
                showVideo(intent.getBooleanExtra("is_video_call", false));
                return;
            }
            // The checks run in a fixed order and only the first extra found is used. For example,
            // an intent carrying both "display_status" and "display_duration" only updates the
            // status.
            if (intent.hasExtra("display_status")) {
                onStatus(intent.getStringExtra("display_status"));
            } else if (intent.hasExtra("callConnectedFrom")) {
                onConnected();
            } else if (intent.hasExtra("display_duration")) {
                durationView.setText(intent.getStringExtra("display_duration"));
            } else if (intent.hasExtra("display_rate_during_call")) {
                infoView.setText(intent.getStringExtra("display_rate_during_call"));
            } else if (intent.hasExtra("display_package_during_call")) {
                infoView.setText(intent.getStringExtra("display_package_during_call"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_frame_activity);
        numberView = (TextView) findViewById(R.id.call_number);
        statusView = (TextView) findViewById(R.id.call_status);
        durationView = (TextView) findViewById(R.id.call_duration);
        infoView = (TextView) findViewById(R.id.call_info);
        acceptButton = (Button) findViewById(R.id.accept_call);
        videoButton = (Button) findViewById(R.id.switch_video);
        controls = findViewById(R.id.call_controls);
        speakerToggle = (ToggleButton) findViewById(R.id.speaker_toggle);
        transferNumber = (EditText) findViewById(R.id.transfer_number);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFromCall("accept");
            }
        });
        findViewById(R.id.end_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFromCall("reject");
            }
        });
        // The flag is set before the request is sent, so it already holds the new state when
        // DialerService acts on it.
        speakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                isSpeakerOn = on;
                sendFromCall(on ? "start_speaker" : "stop_speaker");
            }
        });
        // These send "start_mute"/"stop_mute", "start_hold"/"stop_hold" and
        // "start_bluetooth"/"stop_bluetooth".
        sendOnToggle(R.id.mute_toggle, "mute");
        sendOnToggle(R.id.hold_toggle, "hold");
        sendOnToggle(R.id.bluetooth_toggle, "bluetooth");
        ((ToggleButton) findViewById(R.id.record_toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                // The recording request travels as the extra's key, with an empty value.
                send(on ? "CALL_RECORDING_IMMEDIATE_START_ACTION" : "CALL_RECORDING_IMMEDIATE_STOP_ACTION", "");
            }
        });
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video switch is requested for the number shown; this is "" if no intent has
                // carried one yet.
                send("callswitch", number);
            }
        });
        ((EditText) findViewById(R.id.dtmf_digits)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the characters just inserted, from start to start + count, are looked at.
                // Deleting sends nothing, and pasting "12a#" sends 1, 2 and # in that order,
                // skipping the 'a'.
                for (int i = start; i < start + count; i++) {
                    char key = s.charAt(i);
                    if (Character.isDigit(key) || key == '*' || key == '#') {
                        send("send_dtmf", String.valueOf(key));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.transfer_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a field holding only spaces counts as empty and opens the picker.
                String target = transferNumber.getText().toString().trim();
                if (target.length() > 0) {
                    send("transfercall", target);
                } else {
                    // No number typed: it is picked from the contacts or a key pad.
                    startActivity(new Intent(CallFrameGUIActivity.this, ContactPickerInCallProgressingActivity.class));
                }
            }
        });

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // The same receiver is registered once for each action, so it hears both streams.
        manager.registerReceiver(callReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        manager.registerReceiver(callReceiver, new IntentFilter("call_switch_action"));
        showCall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest call instead of the one the
        // screen was first opened with.
        setIntent(intent);
        showCall(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read elsewhere to tell whether the call screen is in front.
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        // Drops a pending close before the screen goes, then stops the broadcasts.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
        super.onDestroy();
    }

    /**
     * Shows the intent's number and call state; a notification answer carries no number, leaves
     * the number shown and is sent to DialerService as if its button had been pressed here.
     */
    private void showCall(Intent intent) {
        // A missing number keeps the one already shown. This is how a notification answer, which
        // carries none, leaves the screen as it was.
        String newNumber = intent.getStringExtra("number");
        if (newNumber != null) {
            number = newNumber;
            numberView.setText(number);
        }
        String answer = intent.getStringExtra("app.intent.incoming_call");
        if (answer != null) {
            statusView.setText(answer);
            acceptButton.setVisibility(View.GONE);
            // Any answer other than "accept", such as "dismiss", is sent as a reject.
            sendFromCall("accept".equals(answer) ? "accept" : "reject");
            return;
        }
        // The status is built from the direction. For example, "incoming" with a video call and
        // codec_type "VP8" gives "incoming video call (VP8)". With no direction and audio it gives
        // " call", which the trim turns into "call".
        String status = intent.getStringExtra("from_dialer");
        if (status == null) {
            status = "";
        }
        boolean video = intent.getBooleanExtra("is_video_call", false);
        if (video) {
            status += " video call";
            String codec = intent.getStringExtra("codec_type");
            if (codec != null && codec.length() > 0) {
                status += " (" + codec + ")";
            }
        } else {
            status += " call";
        }
        statusView.setText(status.trim());
        showVideo(video);
        // Both conditions are needed. An incoming-call intent that arrives after the provider has
        // left INCOMING, for instance once the call was answered, shows the in-call controls and
        // not the accept button.
        boolean ringing = "incoming".equals(intent.getStringExtra("from_dialer"))
                && SIPProvider.callState == CallState.INCOMING;
        acceptButton.setVisibility(ringing ? View.VISIBLE : View.GONE);
        controls.setVisibility(ringing ? View.GONE : View.VISIBLE);
    }

    /** The call has been answered (here or by the other side): the in-call controls show. */
    private void onConnected() {
        statusView.setText(R.string.connected);
        // The duration starts at "0:00" until the first duration broadcast replaces it.
        durationView.setText("0:00");
        acceptButton.setVisibility(View.GONE);
        controls.setVisibility(View.VISIBLE);
    }

    /**
     * A status text of the call. Once the call is over (the provider is back to READY) the text
     * says why: the speaker flag and the call notification go, and the screen closes.
     */
    private void onStatus(String text) {
        // A null or empty text keeps the old status, but the check for the end of the call below
        // still runs.
        if (text != null && text.length() > 0) {
            statusView.setText(text);
        }
        // The end of the call is read from the provider's shared state, not from the broadcast.
        if (SIPProvider.callState == CallState.READY) {
            isSpeakerOn = false;
            acceptButton.setVisibility(View.GONE);
            NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id the call notification was posted under, so it removes that
            // notification.
            notifications.cancel(CALL_NOTIFICATION_ID);
            // The close is delayed by CLOSE_DELAY_MS so the reason the call ended can be read
            // first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, CLOSE_DELAY_MS);
        }
    }

    private void showVideo(boolean video) {
        // The button offers the other mode: during a video call it reads "switch to audio".
        videoButton.setText(video ? R.string.switch_to_audio : R.string.switch_to_video);
    }

    /** A toggle that sends "start_" + action when it goes on and "stop_" + action when it goes off. */
    private void sendOnToggle(int id, final String action) {
        ((ToggleButton) findViewById(id)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                // For example, the mute toggle going on sends "start_mute".
                sendFromCall((on ? "start_" : "stop_") + action);
            }
        });
    }

    private void sendFromCall(String action) {
        send("from_call", action);
    }

    /** Sends DialerService a request of the call, as key = value on its dialerguiintent. */
    private void send(String key, String value) {
        // Each request is an intent with a single extra; LocalBroadcastManager delivers it only
        // inside this app's process.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
