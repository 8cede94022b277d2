package com.elvalio.itelmobiledialer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.databaseentry.TestAccount;
import com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With the app set to work with the phone's dialer, an international call dialled there is taken
 * from the phone and offered as an app call.
 */
@RunWith(RobolectricTestRunner.class)
public class InternationalCallReceiverTest {

    @Test
    public void internationalNumberIsIntercepted() {
        // A user of +996 who stored no country code of their own.
        Application context = (Application) TestAccount.logIn();
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putBoolean("integratewithdialer", true).commit();
        DialerService.useVoip = true;

        // As the phone's dialer sends the outgoing call to its ordered receivers.
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        call.putExtra(Intent.EXTRA_PHONE_NUMBER, "+44 20 7183 8750");
        final String[] placed = {"unset"};
        context.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                placed[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, "+442071838750", null);
        shadowOf(Looper.getMainLooper()).idle();

        // The phone places no call; the app asks how to call instead.
        assertNull(placed[0]);
        Intent dialog = shadowOf(context).getNextStartedActivity();
        assertEquals(InternationalCallInterceptDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals("442071838750", dialog.getStringExtra("number"));
    }
}
