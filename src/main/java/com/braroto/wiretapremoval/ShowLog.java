/*
 * Shows the entries of a SharedStringList under a header and lets the user clear the list after a
 * confirmation. onCreate builds the text once, walking the list from its highest index down to 0.
 * The clear button opens a Yes/Cancel dialog whose Yes handler clears the list, checks the size
 * again, and either replaces the text or shows an error toast. onPause cancels any open dialog and
 * pauses the ad.
 */
package com.braroto.wiretapremoval;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ShowLog extends Activity 
	implements View.OnClickListener {
	private SharedStringList eventLog;
	private Button clearLogButton;
	TextView logText;
	private AlertDialog alertDialog;
	private void showClearLogDialog(String title, String msg) {
   	 	AlertDialog.Builder builder = 
   	 		new AlertDialog.Builder(this);
   	 	builder.setMessage(msg);
   	 	builder.setTitle(title);
   	 	builder.setCancelable(true);
   	 	builder.setPositiveButton
   	 	("Yes", new DialogInterface.OnClickListener(){
   	 		 public void onClick
   	 		 (DialogInterface dialog,int id) 
   			 { 
   			 	// Re-reading the size right after clear confirms that the entries are really gone
   			 	// before the screen reports an empty log.
   			 	eventLog.clear();
   			 	if (eventLog.size() != 0) { 
   					showToast
   					("OOPS!\n\nThere was an Internal Error." +
   					"\n\nPlease report to support@developer.example");
   				}
   			 	else
   			 	logText.setText
   			 	("\nLog Cleared.\nLog Empty.");
   	 		}
   	 	});
   	 	builder.setNegativeButton
   	 	("Cancel", new DialogInterface.OnClickListener() {
   	    	 public void onClick(DialogInterface dialog,int id) 
   	    	{}
   	    });
	   	alertDialog = builder.show();
	}
	public void
	showToast(CharSequence message) {
		Toast toast = Toast.makeText
			(getApplicationContext(),message,
			Toast.LENGTH_LONG);
		toast.show();
	}
	@Override
	public void onClick (View v) {
			// Only the clear button is handled; clicks from any other view do nothing.
			if (v.getId() == R.id.clear_log) {
				showClearLogDialog ("Clear Log?",
				"Are You Sure?");
				return;
			}
	}
	@Override
	public void onCreate (Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.show_log);
		clearLogButton = (Button) findViewById(R.id.clear_log);
		clearLogButton.setOnClickListener(ShowLog.this);
		logText = (TextView) findViewById(R.id.log_text);
		eventLog = new SharedStringList(this);
		String s = "";
		((AdView)findViewById(R.id.adView)).loadAd
		(new AdRequest.Builder().build());
		// An empty list shows a placeholder and returns early; the ad request above has already
		// been issued.
		if (eventLog.size() == 0) {
			logText.setText
			("\nThere are no Log Entries.");
			return;
		}
		// Walks from the highest index down to 0, so with entries 0, 1 and 2 the text lists 2, 1,
		// 0. No separator is added, so each stored string must carry its own line breaks.
		for (int j=eventLog.size()-1;j>=0;j--)
			s = s + eventLog.getString(j);
		s = "The Last Ten (or less) of the\nLogged WireTap Removal Events:\n(The Newest ones at Top)\n\n" +
			s;
		logText.setText(s);
	}
	@Override
	public void onDestroy(){
		((AdView)findViewById(R.id.adView)).destroy();
		super.onDestroy();
	}
	@Override
	public void onPause(){
		// alertDialog is null until the clear dialog has been opened once; the resulting exception
		// is caught and ignored.
		try { alertDialog.cancel();} catch(Exception e) {}
		((AdView)findViewById(R.id.adView)).pause();
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
		((AdView)findViewById(R.id.adView)).resume();
	}
}
