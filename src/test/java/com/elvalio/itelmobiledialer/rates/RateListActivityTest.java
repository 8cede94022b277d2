package com.elvalio.itelmobiledialer.rates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.nurtelecom.salam.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rates screen, opened from the dashboard's menu, asks the operator's web API for the rate of
 * the country tapped and shows it; a code the server has no rate for shows "Not found".
 */
@RunWith(RobolectricTestRunner.class)
public class RateListActivityTest {

    @Rule
    public ServiceHarness harness = new ServiceHarness();

    @Before
    public void setUp() {
        harness.logIn("996555000111", "secret");
        // As the provider hands the server_url setting on when the service starts.
        DialerService.setServerUrl("http://127.0.0.1:" + harness.server.getHttpPort() + "/app/");
        harness.server.setRate("996", "0.15");
    }

    @Test
    public void tappedCountryShowsTheServersRate() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.menuRates);
        Intent rates = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RateListActivity.class.getName(), rates.getComponent().getClassName());

        assertEquals("0.15", tapCountry(Robolectric.buildActivity(RateListActivity.class, rates).setup().get(), "Kyrgyzstan"));
    }

    @Test
    public void codeWithoutRateShowsNotFound() {
        RateListActivity rates = Robolectric.buildActivity(RateListActivity.class).setup().get();

        assertEquals("Not found", tapCountry(rates, "Uzbekistan"));
    }

    /**
     * Searches for the country, taps its row and waits for the phone rate shown in it.
     */
    private String tapCountry(RateListActivity rates, String country) {
        rates.searchView.setQuery(country, false);
        ListView list = rates.findViewById(R.id.lv);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals(country, ((TextView) row.findViewById(R.id.tvCountryName)).getText().toString());

        row.findViewById(R.id.countryInfoHolder).performClick();
        TextView phoneRate = row.findViewById(R.id.tvPhoneCallRate);
        harness.await("the rate", () -> phoneRate.getText().length() > 0);
        return phoneRate.getText().toString();
    }
}
