package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.nurtelecom.salam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The card list leads to the amount screen, and that to the card form, as the recharge screens
 * join them.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeScreensTest {

    @Test
    public void addBankCardRowLeadsToAmountAndCardForm() {
        ChooseCardActivity chooser = Robolectric.buildActivity(ChooseCardActivity.class).setup().get();
        ListView cards = chooser.findViewById(R.id.listView);
        assertEquals(3, cards.getAdapter().getCount());
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 800);
        TextView lastRow = cards.getChildAt(2).findViewById(R.id.cardNumber);
        assertEquals("Add bank card", lastRow.getText().toString());

        cards.getChildAt(2).performClick();
        Intent amount = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AddMoneyActivity.class.getName(), amount.getComponent().getClassName());

        AddMoneyActivity amountScreen = Robolectric.buildActivity(AddMoneyActivity.class, amount).setup().get();
        amountScreen.findViewById(R.id.addRechargeButton).performClick();
        Intent form = shadowOf(amountScreen).getNextStartedActivity();
        assertEquals(AddMoneyDetailActivity.class.getName(), form.getComponent().getClassName());

        AddMoneyDetailActivity formScreen = Robolectric.buildActivity(AddMoneyDetailActivity.class, form).setup().get();
        SwitchCompat save = formScreen.findViewById(R.id.saveButton);
        assertFalse(save.isChecked());
        save.performClick();
        assertTrue(save.isChecked());
        assertTrue(formScreen.saveChecked);
    }
}
