/*
 * Shows an HTML privacy policy bundled in the app's assets in a WebView with built-in zoom
 * controls, under a banner ad whose load, pause, resume and destroy calls follow the activity
 * lifecycle.
 */
package com.braroto.wiretapremoval;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PrivacyPolicyHtml extends Activity {
	WebView webView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacypolicyhtml);
		webView = (WebView)findViewById(R.id.html_privacy_policy_text);
		webView.loadUrl("file:///android_asset/PrivacyPolicyOfBraroto.htm");
		webView.getSettings().setBuiltInZoomControls(true);
		((AdView)findViewById(R.id.adView)).loadAd
		(new AdRequest.Builder().build());
	}
	@Override
	public void onDestroy(){
		((AdView)findViewById(R.id.adView)).destroy();
		super.onDestroy();
	}
	@Override
	public void onPause(){
		((AdView)findViewById(R.id.adView)).pause();
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
		((AdView)findViewById(R.id.adView)).resume();
	}
}
