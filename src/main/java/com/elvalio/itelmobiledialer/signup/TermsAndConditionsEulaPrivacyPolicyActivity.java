/*
 * Shows the terms page in a WebView. The URL is chosen by a Type passed as the serializable "type"
 * extra, which defaults to TERMS_AND_SERVICE when missing. The next view is hidden and the back
 * icon closes the screen.
 */
package com.elvalio.itelmobiledialer.signup;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.HashMap;

public class TermsAndConditionsEulaPrivacyPolicyActivity extends BaseActivity {
	ImageView backButton;
	TextView nextView;

	WebView webView;
	/**
	 * Maps each Type to its page. Every Type needs an entry here, because looking up a Type with
	 * no entry gives a null URL to loadUrl.
	 */
	HashMap<Type, String> urlsByType = new HashMap<>(3);
    Type contentType = Type.TERMS_AND_SERVICE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_terms_and_conditions_eula_and_privacy_policy);
        // A missing extra casts to null, which is then replaced by the default type.
        contentType = (Type) getIntent().getSerializableExtra("type");
        if(contentType == null){
            contentType = Type.TERMS_AND_SERVICE;
        }
		nextView = (TextView) findViewById(R.id.tvNext);
		backButton = (ImageView) findViewById(R.id.ivBack);

		webView = (WebView)findViewById(R.id.webView);

		urlsByType.put(Type.TERMS_AND_SERVICE, "https://www.mobile-operator.example/ru/support/offer/");

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nextView.setVisibility(View.GONE);
		
		String url = urlsByType.get(contentType);
		
		// The page is laid out at a wide width and then zoomed out to fit the screen.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// With a WebViewClient set, links open inside this WebView rather than being passed to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

	/**
	 * The only type that has a URL in urlsByType.
	 */
	public static enum Type {
        TERMS_AND_SERVICE,
	}

}
