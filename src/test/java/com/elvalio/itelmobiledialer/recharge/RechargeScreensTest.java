/*
 * Covers the recharge screens on Robolectric without the service harness. setUp fills the same
 * statics log-in would and clears DataHelper.instance and XDatabaseManager.databaseHelper, so each
 * test opens fresh databases. One test calls the card list's adapter directly, handing a row view
 * built for one position to another, and checks that the text and click target follow the new
 * position. The other test follows the dashboard menu to the card list, the amount screen and the
 * card form, and toggles the save switch.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.nurtelecom.salam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The dashboard's menu opens the card list, which leads to the amount screen, and that to the card
 * form, as the recharge screens join them; a row view handed to another card shows that card.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeScreensTest {

    @Before
    public void setUp() {
        // The session and stores that log-in sets up before it opens the dashboard.
        Context context = RuntimeEnvironment.getApplication();
        // Set before the initializers below run.
        AppContextHolder.context = context;
        UserSession.setUsername("996555000999");
        UserSession.setPassword("secret");
        // Clearing the cached instances makes getInstance and prepareForOperation build new ones
        // on this test's application instead of reusing the last test's.
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        XDatabaseManager.prepareForOperation(context);
        DataHelper.getInstance(context);
    }

    @Test
    public void aRowViewHandedToAnotherCardShowsThatCard() {
        ChooseCardActivity chooser = Robolectric.buildActivity(ChooseCardActivity.class).setup().get();
        ListView cards = chooser.findViewById(R.id.listView);
        ListAdapter adapter = cards.getAdapter();

        // As the list hands the add-card row's view to the first card when it scrolls.
        View row = adapter.getView(0, adapter.getView(2, null, cards), cards);
        assertEquals("**** **** **** 4739", ((TextView) row.findViewById(R.id.cardNumber)).getText().toString());
        row.performClick();
        // A card's row starts no activity on click; only the add-card row does.
        assertNull(shadowOf(chooser).getNextStartedActivity());

        // And a card's row view to the add-card row.
        row = adapter.getView(2, adapter.getView(1, null, cards), cards);
        assertEquals("Add bank card", ((TextView) row.findViewById(R.id.cardNumber)).getText().toString());
        row.performClick();
        assertEquals(AddMoneyActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addBankCardRowLeadsToAmountAndCardForm() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.menuRecharge);
        Intent choose = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ChooseCardActivity.class.getName(), choose.getComponent().getClassName());

        ChooseCardActivity chooser = Robolectric.buildActivity(ChooseCardActivity.class, choose).setup().get();
        ListView cards = chooser.findViewById(R.id.listView);
        // Three rows: two cards and the add-card row at the end.
        assertEquals(3, cards.getAdapter().getCount());
        // Layout creates the child views, so getChildAt can find them.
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
        // The switch starts off; a click turns it on, and the screen's saveChecked field follows
        // it.
        assertFalse(save.isChecked());
        save.performClick();
        assertTrue(save.isChecked());
        assertTrue(formScreen.saveChecked);
    }
}
