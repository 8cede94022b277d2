/*
 * Builds DialogActivity from an intent carrying the BUSY dialog type, checks the message text it
 * shows, and checks that the positive button finishes it.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.nurtelecom.salam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call error sent the way DialerService sends it shows its message, and OK closes the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void busyCallShowsItsMessageAndOkCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class);
        // The enum value travels as an extra under KEY_DIALOG_TYPE.
        intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.BUSY);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();

        TextView message = dialog.findViewById(R.id.tvDialogMessage);
        assertEquals("The number you called is busy.", message.getText().toString());

        dialog.findViewById(R.id.bDialogPositive).performClick();
        // isFinishing is true once finish has been called, even though Robolectric does not tear
        // the activity down.
        assertTrue(dialog.isFinishing());
    }
}
