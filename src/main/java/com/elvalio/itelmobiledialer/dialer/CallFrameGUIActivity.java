package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The call screen. It shows the call DialerService opens it for: the other party's number
 * ("number"), the direction ("from_dialer": "incoming" or "outgoing"), whether it is a video call
 * ("is_video_call") with its codec ("codec_type"), or the answer picked in the incoming-call
 * notification ("app.intent.incoming_call": "accept" or "dismiss").
 */
public class CallFrameGUIActivity extends BaseActivity {

    /** True while the call screen is in the foreground. */
    public static boolean isVisible = false;
    /** True while the call's audio goes to the loudspeaker; stopRinging leaves the speaker on then. */
    public static boolean isSpeakerOn = false;

    private TextView numberView;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_frame_activity);
        numberView = (TextView) findViewById(R.id.call_number);
        statusView = (TextView) findViewById(R.id.call_status);
        showCall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showCall(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    /**
     * Shows the intent's number and call state; a notification answer carries no number and
     * leaves the number shown.
     */
    private void showCall(Intent intent) {
        String number = intent.getStringExtra("number");
        if (number != null) {
            numberView.setText(number);
        }
        String answer = intent.getStringExtra("app.intent.incoming_call");
        if (answer != null) {
            statusView.setText(answer);
            return;
        }
        String status = intent.getStringExtra("from_dialer");
        if (status == null) {
            status = "";
        }
        if (intent.getBooleanExtra("is_video_call", false)) {
            status += " video call";
            String codec = intent.getStringExtra("codec_type");
            if (codec != null && codec.length() > 0) {
                status += " (" + codec + ")";
            }
        } else {
            status += " call";
        }
        statusView.setText(status.trim());
    }
}
