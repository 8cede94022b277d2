/*
 * Terms agreement screen. It turns the quoted part of the readTheTerms text into a link that opens
 * the terms WebView screen. Accepting records the agreement in UserSession and opens
 * SignupActivity.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.language.LanguageManager;
import com.elvalio.itelmobiledialer.storage.UserSession;

public class TermsConditionAgreeActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.applyLanguage(getApplicationContext());
        setContentView(R.layout.terms_condition_agree_layout);

        TextView readTermsView = (TextView) findViewById(R.id.tvReadTheTerms);
        String text = getString(R.string.readTheTerms);
        // The link runs from the first quote to just past the last one, so both quotes are
        // included. For the text Read "Terms", indexOf gives 5 and lastIndexOf gives 11, plus 1 is
        // 12, covering characters 5 to 11. The string must contain a quote: with none, the start
        // is -1 and setSpan throws.
        int startIndexOfQuote = text.indexOf('\"');
        int endIndexOfQuote = text.lastIndexOf('\"')+1;
        SpannableString spannable = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint textPaint) {

                textPaint.setColor(ContextCompat.getColor(TermsConditionAgreeActivity.this, R.color.appBlue));
                textPaint.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TermsConditionAgreeActivity.this, TermsAndConditionsEulaPrivacyPolicyActivity.class);
                startActivity(intent);
            }
        };
        spannable.setSpan(clickableSpan, startIndexOfQuote, endIndexOfQuote, 0);
        readTermsView.setLinksClickable(true);
        // LinkMovementMethod is what passes touches on to the span, so without it onClick would
        // never fire.
        readTermsView.setMovementMethod(LinkMovementMethod.getInstance());
        readTermsView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Click handler from the layout. CLEAR_TOP removes any activities above an existing
     * SignupActivity; this screen itself is not finished here.
     */
    public void acceptTermsAndCondition(View view){
        UserSession.acceptTermsAndCondition();

        Intent intent = new Intent(this, SignupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

}
