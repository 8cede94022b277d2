/*
 * Top-up screen: it sets a toolbar with an up arrow and the add-money title, underlines a
 * one-character label, and binds the balance text, amount input and two tap targets. Tapping the
 * recharge button opens AddMoneyDetailActivity; the listener on the Play Market text does nothing.
 * The up arrow finishes the activity.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nurtelecom.salam.R;

public class AddMoneyActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView balanceText;
    TextView underlinedLabel;
    EditText enterAmountInput;
    Button addRechargeButton;
    TextView chargePlayMarketText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_balance_details_fill);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has to be set as the support action bar before getSupportActionBar can
        // return it for the title and up-arrow settings.
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getString(R.string.add_money));
        }

        balanceText = (TextView) findViewById(R.id.balanceText);
        underlinedLabel = (TextView) findViewById(R.id.c);
        // The span runs from index 0 to 1, which covers the whole one-character string, with no
        // span flags.
        SpannableString content = new SpannableString("c");
        content.setSpan(new UnderlineSpan(), 0, 1, 0);
        underlinedLabel.setText(content);
        enterAmountInput = (EditText) findViewById(R.id.enterAmountText);


        /*top up*/
        addRechargeButton = (Button) findViewById(R.id.addRechargeButton);
        chargePlayMarketText = (TextView) findViewById(R.id.charge_playmerket);

        addRechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view){
                // Starts the card-entry screen without extras, so nothing typed into the amount
                // field is passed on.
                Intent addMoneyIntent = new Intent(AddMoneyActivity.this, AddMoneyDetailActivity.class);
                startActivity(addMoneyIntent);
            }
        });

        chargePlayMarketText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view){



            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this screen; the call to super still runs and its result is
        // returned.
        if (item.getItemId() == android.R.id.home) {

            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
