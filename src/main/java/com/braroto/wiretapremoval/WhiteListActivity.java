/*
 * Lets the user step through the comma-separated whitelist stored in Prefs and delete the selected
 * entry. The position field is the selected index, and count is the number of entries found by the
 * last buildListText call. The left and middle buttons move position within 0..count-1, the right
 * button deletes the entry at position, and every handled click rebuilds the text from the stored
 * string. A stored string shorter than five characters is treated as an empty list throughout.
 */
package com.braroto.wiretapremoval;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class WhiteListActivity extends Activity
	implements View.OnClickListener {
	private Context me = this;
	private Button leftButton;
	private Button middleButton;
	private Button rightButton;
	TextView whitelistText;
	private String currentText = null;
	/**
	 * position is the selected index into the split whitelist; count is set only by buildListText
	 * and bounds navigation and deletion.
	 */
	private int position = 0;
	private int count = 0;
	/**
	 * The parameter shadows the position field; the adjustment below changes the field through
	 * this.position.
	 */
	private void deleteEntry (int position) {
		try {
			String whitelist = 
				Prefs.getWhitelist(me);
			String working[] = 
				whitelist.split(",");
			int workingCount = working.length;
			// The lookbehind (?<![^,]) matches only at the start of the string or right after a
			// comma, so only a whole entry followed by its comma is removed. Pattern.quote makes
			// dots in the entry literal. Example: "com.a,com.b," with index 0 becomes "com.b,".
			String newWhitelist = whitelist.replaceAll
				("(?<![^,])"+Pattern.quote(working[position]+","),"");
			Prefs.setWhitelist(me,newWhitelist);
			// Prefixing a comma frames the first entry like the rest, so a leftover copy anywhere
			// in the string is detected.
			if ((","+newWhitelist).contains
				(","+working[position]+","))
				showToast 
				("Internal Error!\n\nDeletion Failed.");
			else {
				// When the deleted index was the last one (3 entries, index 2), the selection
				// moves back to the new last entry; otherwise the next entry slides into the same
				// index and the selection stays.
				showToast("DELETED OK");
				// Adjust position if necessary
				if (position==--workingCount){
					// We've just deleted the 
					// last item.
					// Each deletion shifts the 
					// list to the left.
					if (position != 0)			
					this.position--; // Move back to the
						// last remaining item.
					if (this.position < 0)	
						// for good measure
					this.position = 0;	// At leftmost position
				}
			}
			// Runs whether or not the deletion check passed; a remainder of fewer than five
			// characters is stored as "".
			if (newWhitelist.length() < 5) // Been emptied out
			Prefs.setWhitelist(me,"");
			}
		catch (Exception e){
			// Covers failures such as an index beyond the split array when position and the stored
			// list disagree.
			showToast ("Internal Error!\n\nDeletion Failed.");
		}
	}
	/**
	 * Side effect: sets count to the number of entries, or to 0 for an empty list. The entry at
	 * index i is marked with an arrow and the others are indented, for example "com.a,com.b," with
	 * i=1 gives the lines "        com.a" and " --> com.b".
	 */
	private String buildListText (int i){
		String text = "";
		String s = Prefs.getWhitelist(me);
		if (s.length() < 5) {
			count = 0;
			return "\nThe Whitelist is Empty.";
		}
		String working[] = s.split(",");
		int workingCount = working.length;
		count = workingCount;
		for (int j=0; j<workingCount; j++) {
			text = text + (j == i?" --> ":"        ") + working[j] + 
			// No line break after the last entry.
			(j==(workingCount-1)?"":"\n");
		}
		return "\n"+text;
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
			switch (v.getId()) {
			case R.id.left_whitelist_button:{
				if (position == 0)
					return;
				--position;
				break;
			}
			case R.id.middle_whitelist_button:{
				if (position == (count - 1))
					return;
				++position;
				break;
			}
			case R.id.right_whitelist_button:{
				// Delete button
				if (count == 0) {
					showToast ("No Apps to Delete");
					return;					
				}
				else {
					deleteEntry(position);
				}
				break;
				}
			default: return;
		}
		// Rebuilding after each move or deletion also refreshes count from the stored string.
		currentText = buildListText(position);
		whitelistText.setText(currentText);
	}
	@Override
	public void onCreate (Bundle b){
		super.onCreate(b);
		setContentView(R.layout.whitelisting);
		leftButton = (Button) findViewById
		(R.id.left_whitelist_button);
		middleButton = (Button) findViewById
		(R.id.middle_whitelist_button);
		rightButton =(Button) findViewById
		(R.id.right_whitelist_button);
		leftButton.setOnClickListener 
		(WhiteListActivity.this);
		middleButton.setOnClickListener 
		(WhiteListActivity.this);
		rightButton.setOnClickListener 
		(WhiteListActivity.this);
		whitelistText = (TextView) findViewById
		(R.id.whitelist_text);
		((AdView)findViewById(R.id.adView)).loadAd
		(new AdRequest.Builder().build());
		// The empty branch does not call buildListText, so count keeps its initial 0 and the
		// delete button reports that there is nothing to delete.
		String wl = Prefs.getWhitelist(me);
		if (wl == null || wl.length() < 5)
			whitelistText.setText ("\nThe Whitelist is Empty.");
		else {
			currentText = buildListText(position);
			whitelistText.setText(currentText);
		}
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
