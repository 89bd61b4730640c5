/*
 * Shows the bundled help page from the app's assets in a WebView with zoom controls, above a
 * banner ad. The ad view is looked up again in each lifecycle callback and paused, resumed or
 * destroyed in step with the activity.
 */
package com.braroto.wiretapremoval;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HelpHtml extends Activity {

	WebView webView;
	
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.helphtml);
	    
	    // get the WebView from the layout file
	    webView = (WebView) findViewById(R.id.html_help_text); 
	    
	    // load the file : Just copy HTML files to assets/ folder
	    webView.loadUrl("file:///android_asset/WireTapRemovalHelpText.htm");
	    // Built-in zoom lets the user scale the help text, since the page is loaded as a fixed
	    // local file.
	    webView.getSettings().setBuiltInZoomControls(true);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

	}
    /**
     * Each callback finds the AdView by id instead of keeping a field, so it relies on the layout
     * set in onCreate.
     */
    @Override
    public void onDestroy() {
        AdView mAdView = (AdView) findViewById(R.id.adView);

        mAdView.destroy();
        super.onDestroy();
    }
    @Override
    public void onPause() {
        AdView mAdView = (AdView) findViewById(R.id.adView);

        mAdView.pause();
        super.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();
        AdView mAdView = (AdView) findViewById(R.id.adView);

        mAdView.resume();

    }
}
