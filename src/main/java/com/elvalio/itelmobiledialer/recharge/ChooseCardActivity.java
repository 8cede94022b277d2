/*
 * Shows payment cards to choose from: two masked card numbers and, last, an add-bank-card entry,
 * listed in a ListView through an inner BaseAdapter. The activity fills the list in onCreate and
 * passes the same ArrayList to the adapter, which reads it directly. Only the last row is
 * clickable, and it opens AddMoneyActivity; the other rows just show their text. The up arrow
 * finishes the activity.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nurtelecom.salam.R;

import java.util.ArrayList;

public class ChooseCardActivity extends AppCompatActivity {
    ListView cardListView;
    Toolbar toolbar;
    TextView balanceText;
    TextView underlinedLabel;
    /**
     * The add-card entry has to be added last, because the adapter treats the final position as
     * the add-card row.
     */
    ArrayList<String> cardNumbers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_activity_choose_card);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.chooseTheCard));
        }
        balanceText = (TextView) findViewById(R.id.tvBalance);
        underlinedLabel = (TextView) findViewById(R.id.c);
        SpannableString content = new SpannableString("c");
        content.setSpan(new UnderlineSpan(), 0, 1, 0);
        underlinedLabel.setText(content);
        cardNumbers.add("**** **** **** 4739");
        cardNumbers.add("**** **** **** 5378");
        cardNumbers.add(getString(R.string.add_bank_card));
        // With the three entries added above, this logs 3.
        Log.e("size", Integer.toString(cardNumbers.size()));
        cardListView = (ListView) findViewById(R.id.listView);
        // The adapter keeps a reference to this list, not a copy, so changes to cardNumbers show
        // after the adapter is notified.
        CardListAdapter cardListAdapter = new CardListAdapter(cardNumbers);
        cardListView.setAdapter(cardListAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the list of row texts and builds one row view per position; the item id is the
     * position itself.
     */
    private final class CardListAdapter extends BaseAdapter {
        ArrayList<String> cards = new ArrayList<>();
        public CardListAdapter(ArrayList<String> cardNumArray) {
            // Replaces the empty list made at the field with the caller's list.
            cards = cardNumArray;
        }

        public final int getCount() {
            return cards.size();
        }

        @Override
        public final Object getItem(int position) {
            return cards.get(position);
        }

        /**
         * Ids are positions, so they are not stable if entries are inserted or removed.
         */
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            View individualCard;
            TextView cardNumber;
            ImageView cardImageIcon;
            // A recycled row may still carry the previous row's icon and listener, which is why
            // the branch below sets both in each case.
            if (null != convertView) {
                individualCard = convertView;
            } else {
                // Inflating with a null parent means the root's layout parameters from the XML are
                // not applied.
                individualCard = LayoutInflater.from(ChooseCardActivity.this).inflate(R.layout.recharge_card_number_individual, null);
            }

            cardNumber = (TextView) individualCard.findViewById(R.id.cardNumber);

            individualCard.findViewById(R.id.edit);

            cardImageIcon = (ImageView) individualCard.findViewById(R.id.cardIcon);

            cardNumber.setText(cards.get(position));

            // Only the final position gets the add-card icon and the click listener. Masked
            // card rows have neither, also in a reused row view.
            if (position == (cards.size() - 1)) {
                cardImageIcon.setImageResource(R.drawable.add_bank_card);
                individualCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v){
                        Intent addMoneyIntent = new Intent(ChooseCardActivity.this, AddMoneyActivity.class);
                        startActivity(addMoneyIntent);
                    }
                });
            } else {
                cardImageIcon.setImageDrawable(null);
                individualCard.setOnClickListener(null);
                // setOnClickListener marks a view clickable even when passed null, so clickable
                // must be cleared after it.
                individualCard.setClickable(false);
            }

            return individualCard;
        }
    }
}
