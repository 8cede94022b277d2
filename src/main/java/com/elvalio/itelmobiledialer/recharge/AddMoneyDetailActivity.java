/*
 * Card-entry screen for adding money: it binds fields for card number, expiry month and year, CVV
 * and name, a save switch and a recharge button, and serves as the click listener for both
 * controls. Only the save switch is handled, and each tap flips saveChecked and sets the switch to
 * match. The up arrow closes the screen.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nurtelecom.salam.R;

public class AddMoneyDetailActivity extends AppCompatActivity implements View.OnClickListener {

    EditText cardNumberInput;
    EditText monthInput;
    EditText yearInput;
    EditText cvvInput;
    EditText firstNameInput;

    Button addRechargeButton;
    SwitchCompat saveSwitch;
    Toolbar toolbar;

    /**
     * Starts false for each new instance and is not saved, so a recreated activity shows the
     * switch off again.
     */
    boolean saveChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_add_money);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.add_money));
        }
        cardNumberInput = (EditText) findViewById(R.id.etCardNumber);
        monthInput = (EditText) findViewById(R.id.etMM);
        yearInput = (EditText) findViewById(R.id.etYY);
        cvvInput = (EditText) findViewById(R.id.etCVV);
        firstNameInput = (EditText) findViewById(R.id.etFname);
        saveSwitch = (SwitchCompat) findViewById(R.id.saveButton);
        addRechargeButton = (Button) findViewById(R.id.addRechargeButton);

        // saveChecked is still false here, so the switch starts unchecked.
        if(saveChecked) saveSwitch.setChecked(true);
        else saveSwitch.setChecked(false);

        // Both controls share this activity's onClick, which tells them apart by view id.
        saveSwitch.setOnClickListener(this);
        addRechargeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the save switch id has a case; a tap on the recharge button matches nothing and
        // does nothing.
        switch (v.getId()) {
            case R.id.saveButton:
                // Setting the checked state from the flipped field leaves the field and the switch
                // in the same state after every tap.
                if(saveChecked){
                    saveChecked = false;
                    saveSwitch.setChecked(false);
                }
                else{
                    saveChecked = true;
                    saveSwitch.setChecked(true);
                }

                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing on the up arrow returns to the screen that started this one; super still runs
        // afterwards.
        if (item.getItemId() == android.R.id.home) {

            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
