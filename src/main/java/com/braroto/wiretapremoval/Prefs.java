/*
 * Settings screen plus a static accessor layer over the app's default SharedPreferences. Static
 * getters read one key each with a hard-coded fallback, so a key that was never written yields
 * that fallback, and static setters write one key and commit it synchronously; other classes call
 * these with any Context, and the activity uses them for its own bookkeeping. When the screen
 * opens it inflates the preference resource, disables the whitelisted-logging option on Android 6
 * and later, increments a visit counter and may show rating or promotion dialogs. On pause it
 * compares the mic-check settings with the values read at creation and broadcasts a timer
 * start-or-stop request when either one changed.
 */
package com.braroto.wiretapremoval;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class Prefs extends PreferenceActivity {
	/**
	 * Looked up in onCreate so its availability can be set per platform version.
	 */
	private Preference logWhitelistedPreference ;
	/**
	 * Dialog most recently shown by one of the three prompt methods; onPause cancels it. Each show
	 * overwrites this field, so when onCreate shows two prompts only the later one is held here.
	 */
	private AlertDialog alertDialog ;
	/**
	 * Returning true marks the click as handled, so no further default handling runs for the
	 * preference.
	 */
	private Preference.OnPreferenceClickListener influencerPreferenceListener = new Preference.OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference pref){
			return true;
		}
			
	};
	private Preference.OnPreferenceClickListener nonInfluencerPreferenceListener = new Preference.OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference pref){
			return true;
		}
	};
	/**
	 * Each getter fetches the default SharedPreferences on every call instead of caching it, so it
	 * sees values written by the setters below or by the settings screen. The second argument of
	 * getBoolean or getString is what comes back when the key has never been stored.
	 */
	public static boolean isStealthSmsAudibleWarningEnabled (Context c){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences
			(c);
		boolean b = d.getBoolean("stealth_sms_audible_warning_enabled",true);
		return b;
	}
	public static boolean isStealthSmsDetectionEnabled (Context c){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences
			(c);
		boolean b = d.getBoolean("stealth_sms_detection_enabled",false);
		return b;
	}
	public static boolean isStealthSmsLogEntryEnabled (Context c){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences
			(c);
		boolean b = d.getBoolean("stealth_sms_log_entry_enabled",true);
		return b;
	}
	public static boolean isStealthSmsVisualWarningEnabled (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("stealth_sms_visual_warning_enabled",true);
		return b;
	}
	/**
	 * Comma-separated list of entries, or "" when never set; WhiteListActivity splits it on commas
	 * and treats any string shorter than five characters as empty.
	 */
	public static String getWhitelist (Context c){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences
			(c);
		String s = d.getString("whitelist","");
		return s;
	}
	public static boolean isWiretapRemovalEnabled (Context c){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences
			(c);
		boolean b = d.getBoolean("wiretap_removal_enabled",false);
		return b;
	}
	/**
	 * Builds an ACTION_VIEW intent for the given URL. If an installed activity whose class name
	 * contains the marker string can handle it, the intent is pinned to that activity; otherwise
	 * it stays implicit and the system picks a handler.
	 */
	public static Intent getPlayStoreIntent(Context context, String appUrl) {
	    final Intent playIntent = new Intent();
	    playIntent.setAction(Intent.ACTION_VIEW);
	    playIntent.setData(Uri.parse(appUrl));
	    PackageManager packageManager = context.getPackageManager();
	    // Flags 0 lists every activity able to handle the intent; an empty list skips the loop and
	    // falls through to the implicit intent.
	    List<ResolveInfo> activities = packageManager.queryIntentActivities(playIntent, 0);
	    for (int i = 0; i < activities.size(); i++) {
	        ResolveInfo info = activities.get(i);
	        String activityName = info.activityInfo.name;
	        // setClassName makes the intent explicit, so it opens directly in that activity rather
	        // than in a chooser; the first matching entry wins.
	        if (activityName.contains("google.android.finsky")) {
	            playIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	            return playIntent;
	        }
	    }
	    return playIntent;
	}
	/**
	 * onCreate reads this counter, adds one and writes it back on every visit.
	 */
	public static void setSettingsCounter(Context c,int i){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putInt("settings_cntr",i);
		// commit writes synchronously to disk; its boolean success result is ignored here and in
		// the other setters.
		e.commit();
	}
	public static void setCheck (Context c, boolean b){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("check",b);
		e.commit();
	}
/**
 * Cancelable dialog with three buttons: the positive one opens a store listing through
 * getPlayStoreIntent, the negative one only dismisses, and the neutral one stores the skip flag
 * that onCreate checks before offering this prompt again.
 */
private void showMessageSpyPromo
	(String title, String msg) {
	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
   	 builder.setMessage(msg);
   	 builder.setTitle(title);
		builder.setCancelable(true);
	builder.setPositiveButton
	("OK", new DialogInterface.OnClickListener(){
	 public void onClick(DialogInterface dialog,int id) 
		{ 
			// Go to Play Store
			Intent i = getPlayStoreIntent(getApplicationContext(),
	   		 "https://play.google.com/store/apps/details?id=com.braroto.messagespyremover");
	   	 	startActivity (i);
	    	}
	  });
	builder.setNegativeButton
	("Not Now", 
	new DialogInterface.OnClickListener(){
	 public void onClick(DialogInterface dialog,int id) 
	    	{}
	  });
	builder.setNeutralButton
	("DNSTA", 
	new DialogInterface.OnClickListener(){
	 public void onClick(DialogInterface dialog,int id) 
		{ 
			// Never show again
		setSkipInvitationToMessageSpyRemover(getApplicationContext(),true);
	    	}
	  });
	
   	// show creates and displays the dialog in one step and returns it, so onPause can cancel it
   	// later.
   	alertDialog = builder.show();
	}
	public static void setAutoDisableHiddenCallsOnOverload (Context c, boolean b){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("auto_disable_detection_of_hidden_calls_at_overload",b);
		e.commit();
	}
	/**
	 * Defaults to true, so the option counts as on until the setter above stores false.
	 */
	public static boolean isAutoDisableHiddenCallsOnOverload (Context c){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences
			(c);
		boolean b = d.getBoolean("auto_disable_detection_of_hidden_calls_at_overload",true);
		return b;
	}
	public static void setWhitelist (Context c, String s){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putString("whitelist",s);
		e.commit();
	}
	public static void setData1 (Context c, boolean b){
		// Save preference to disk
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("data_1",b);
		e.commit();
	}
	/**
	 * Same three-button layout as showMessageSpyPromo, but with a different store listing and with
	 * the neutral button setting the spyware-removal skip flag.
	 */
	private void showAntiSpyPromo(String title, String msg) {
	   	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	 builder.setMessage(msg);
	   	 builder.setTitle(title);
	   	    builder.setCancelable(true);
	   	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	   	    	 public void onClick(DialogInterface dialog,int id) 
	   	    	{ 
	   	    		// Go to Play Store
	   	    		Intent i = getPlayStoreIntent(getApplicationContext(),
	   	    		 "https://play.google.com/store/apps/details?id=com.braroto.antispyforandroid");
	   	    	 	Prefs.this.startActivity (i);
	   	    	 	}
	   	    	});
	   	    builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener(){
	   	    	 public void onClick(DialogInterface dialog,int id) 
	   	    	{}
	   	    	});
	   	    builder.setNeutralButton("DNSTA", new DialogInterface.OnClickListener(){
	   	    	 public void onClick(DialogInterface dialog,int id) 
	   	    	{ 
	   	    	 	// Never show again
	   	    		setSkipInvitationToSpywareRemoval(getApplicationContext(),true);
	   	    	}
	   	    	});
	
		   	alertDialog = builder.show();
	}
	public static boolean isCheck (Context c){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences
			(c);
		boolean b = d.getBoolean("check",false);
		return b;
	}
	public static void setHiddenCallDetectionEnabled (Context c, boolean b){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("hidden_call_detection_enabled",b);
		e.commit();
	}
	/**
	 * Rating prompt: the positive button opens this app's own store listing, and the neutral
	 * button sets skip_rating_request so onCreate stops offering it.
	 */
	private void showRatePrompt(String title, String msg) {
	   	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	 builder.setMessage(msg);
	   	 builder.setTitle(title);
	   	    builder.setCancelable(true);
	   	    builder.setPositiveButton("Rate", new DialogInterface.OnClickListener(){
	   	    	 public void onClick(DialogInterface dialog,int id) 
	   	    	{ 
	   	    		// Go to Play Store
	   	    		Intent i = getPlayStoreIntent(getApplicationContext(),
	   	    		 "https://play.google.com/store/apps/details?id=com.braroto.wiretapremoval");
	   	    	 	startActivity (i);
	   	    	}
	   	    	});
	   	    builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener(){
	   	    	 public void onClick(DialogInterface dialog,int id) 
	   	    	{}
	   	    	});
	   	    builder.setNeutralButton("DNSTA", new DialogInterface.OnClickListener(){
	   	    	 public void onClick(DialogInterface dialog,int id) 
	   	    	{ 
	   	    	 	// Never show again
	   	    		setSkipRatingRequest(getApplicationContext(),true);
	   	    	}
	   	    	});
	
		   	alertDialog = builder.show();
		}
	public static boolean isHiddenCallDetectionEnabled (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("hidden_call_detection_enabled",true);
		return b;
	}
	/**
	 * The value is stored as a string, as list preferences store their selections, and parsed
	 * here. Anything outside 0..10 is replaced by 1: "12" returns 1, while the fallback "4"
	 * returns 4. Integer.valueOf throws NumberFormatException for non-numeric text.
	 */
	public static int getHiddenCallDetectionSensibility (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		String s = d.getString("hidden_call_detection_sensibility","4");
		int i = Integer.valueOf(s);
		if (i < 0 || i > 10) i = 1; 
		return i;
	}
	public static void setScreenOnUserPresent(Context c,boolean b){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("screen_on_user_present",b);
		e.commit();
	}
	public static void setShowWarningAboutAppIdentification (Context c, boolean b){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("show_warning_about_app_identification",b);
		e.commit();
	}
	public static boolean isHiddenIncomingCallDetectionEnabled (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("hidden_incoming_call_detection_enabled",true);
		return b;
	}
	public static void setShowWarningAboutUnwantedSimilarApps (Context c, boolean b){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("show_warning_about_unwanted_similar_apps",b);
		e.commit();
	}
	public static boolean isHiddenOutgoingCallDetectionEnabled (Context c) 
		{
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("hidden_outgoing_call_detection_enabled",true);
		return b;
	}
	public static void setShowWarningScreen (Context c, boolean b) {
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("show_warning_screen",b);
		e.commit();
	}
	public static boolean isLocationDetectionEnabled (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("location_detection_enabled",true);
		return b;
	}
	public static void setSkipInvitationToMessageSpyRemover (Context c, boolean b){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("skip_invitation_to_message_spy_remover",b);
		e.commit();
	}
	public static boolean isLogEntries (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("log_entries",true);
		return b;
	}
	public static void setSkipInvitationToSpywareRemoval (Context c, boolean b){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("skip_invitation_to_spyware_removal",b);
		e.commit();
	}
	public static boolean isLogWhitelistedEntries (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("log_whitelisted_entries",false);
		return b;
	}
	public static int getPeriodicMicCheck (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		// Also stored as a string: "60" parses to 60, "-5" or "20000" fall outside 0..10000 and
		// become 60, and "10000" itself passes. Non-numeric text makes Integer.valueOf throw.
		String s = 
			d.getString("periodic_mic_check","60");
		int i = Integer.valueOf(s);
		if (i < 0 || i > 10000) i = 60; 
		// Invalid setting: fall back to the default
		return i;
	}
	public static void setSkipRatingRequest (Context c, boolean b){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("skip_rating_request",b);
		e.commit();
	}
	public static void setSkipTipToWhitelistKnownApps (Context c, boolean b){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("skip_tip_to_whitelist_known_apps",b);
		e.commit();
	}
	/**
	 * This value and getPeriodicMicCheck are the two settings onCreate snapshots and onPause
	 * compares to decide whether to broadcast.
	 */
	public static boolean isMicRecordingDetectionEnabled (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("mic_recording_detection_enabled",true);
		return b;
	}
	/**
	 * Read back by isWiretapRemovalEnabled, which falls back to false when the key is absent.
	 */
	public static void setWiretapRemovalEnabled (Context c, boolean b){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences
			(c);
		SharedPreferences.Editor e = d.edit();
		e.putBoolean("wiretap_removal_enabled",b);
		e.commit();
	}
	public static boolean isMicRecordingVisualWarningEnabled (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("mic_recording_visual_warning_enabled",true);
		return b;
	}
	public static boolean isPhoneRecordingDetectionEnabled (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("phone_recording_detection_enabled",true);
		return b;
	}
	public static boolean isScreenOnUserPresent(Context c){
		SharedPreferences d =
				PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("screen_on_user_present",true);
		return b;
	}
	/**
	 * Falls back to 0, so the first visit to the screen stores 1.
	 */
	public static int getSettingsCounter(Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		int i = d.getInt("settings_cntr",0);
		return i;
	}
	public static boolean isShowMicCheckNotifications(Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("show_mic_check_notifications",true);
		return b;
	}
	public static boolean isShowVisualWarning (Context c) {
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("show_visual_warning",true);
		return b;
	}
	public static boolean isShowWarningAboutAppIdentification (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("show_warning_about_app_identification",true);
		return b;
	}
	public static boolean isShowWarningAboutUnwantedSimilarApps (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("show_warning_about_unwanted_similar_apps",true);
		return b;
	}
	/**
	 * Falls back to false, unlike the other show_ flags above, which fall back to true.
	 */
	public static boolean isShowWarningScreen (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("show_warning_screen",false);
		return b;
	}
	/**
	 * The skip flags fall back to false, so each prompt stays eligible until its neutral button
	 * has been pressed once.
	 */
	public static boolean isSkipInvitationToMessageSpyRemover(Context c){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("skip_invitation_to_message_spy_remover",false);
		return b;
	}
	public static boolean isSkipInvitationToSpywareRemoval(Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("skip_invitation_to_spyware_removal",false);
		return b;
	}
	public static boolean isSkipRatingRequest (Context c){
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("skip_rating_request",false);
		return b;
	}
	public static boolean isSkipTipToWhitelistKnownApps (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("skip_tip_to_whitelist_known_apps",false);
		return b;
	}
	public static boolean isSkipWhitelistedAppsInAppAnalysis (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("skip_whitelisted_apps_in_app_analysis",false);
		return b;
	}
	public static boolean isSoundAudibleWarning (Context c){
		SharedPreferences d = 
			PreferenceManager.getDefaultSharedPreferences(c);
		boolean b = d.getBoolean("sound_audible_warning",true);
		return b;
	}
	/**
	 * The value 10 is only a placeholder; onCreate overwrites it with the stored setting before
	 * onPause can compare against it.
	 */
	public Prefs(){
		micCheckPeriod = 10;
	}
	/**
	 * Snapshot of the mic settings taken in onCreate; onPause compares the current stored values
	 * with it.
	 */
	private int micCheckPeriod;
	private boolean micDetectionEnabled;
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		// The custom layout supplies the ad view looked up below; the preference hierarchy is then
		// added from the settings resource.
		setContentView(R.layout.settings_with_ad);
		addPreferencesFromResource(R.layout.settings);
		micCheckPeriod = Prefs.getPeriodicMicCheck(this);
		micDetectionEnabled = Prefs.isMicRecordingDetectionEnabled(this);
		((AdView)findViewById(R.id.adView)).loadAd
		(new AdRequest.Builder().build());
		int i;
		logWhitelistedPreference = 
			findPreference("log_whitelisted_entries");
		// Below API 23 (Android 6, M) the option stays selectable; from M on it is disabled,
		// unselectable and labelled as unavailable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			logWhitelistedPreference.setSelectable(true);
		else {
			logWhitelistedPreference.setEnabled(false);
			logWhitelistedPreference.setSelectable(false);
			logWhitelistedPreference.setSummary
			("(Unavailable for Android 6 and Higher)");
		}
		// Runs on every onCreate, so a configuration change that recreates the activity also
		// increments the counter.
		i = getSettingsCounter(getApplicationContext());
		setSettingsCounter(getApplicationContext(),++i);
		// Prompts are chosen by divisibility of the counter: on visit 12 both 4 and 6 divide it,
		// so the two promotion dialogs appear and the rating prompt does not; on visit 84 all
		// three qualify. Each skip flag turns its prompt off for good.
		if ((i % 7) == 0 && !Prefs.isSkipRatingRequest(getApplicationContext())){
			this.showRatePrompt("PLEASE RATE","If you like this App, PLEASE give it a Rating. A Good Review will encourage us to keep improving this free App.");
			}
		if ((i % 4) == 0 && !Prefs.isSkipInvitationToSpywareRemoval(getApplicationContext())){
			this.showAntiSpyPromo("IS SOMEONE SPYING ON YOU?", "Are you worried that somebody may be spying on you? Then you may also want to have a look at another one of our FREE apps, \"Anti Spy (SpyWare Removal)\".");
			}
		if ((i % 6) == 0 && !Prefs.isSkipInvitationToMessageSpyRemover(getApplicationContext())){
			this.showMessageSpyPromo("IS SOMEONE READING YOUR MESSAGES?", "Then you may also want to have a look at another one of our FREE apps, \"Message Spy Remover (Anti Spy)\".");
			}
	}
	@Override
	public void onDestroy(){
		// The ad teardown sits in a try so an exception from it cannot keep super.onDestroy from
		// running.
		try {
		((AdView)findViewById(R.id.adView)).destroy();}
		catch (Exception e){}
		super.onDestroy();
	}
	@Override
	protected void onPause(){
		super.onPause();
		// alertDialog is null when no prompt was shown; the NullPointerException from cancel is
		// caught and ignored.
		try { alertDialog.cancel();} catch(Exception e) {}
		int newMicCheckPeriod = Prefs.getPeriodicMicCheck(this);
		boolean newMicDetectionEnabled = Prefs.isMicRecordingDetectionEnabled(this);
		// The snapshot fields are not refreshed here, so after either value has changed, every
		// later pause of this same instance broadcasts again.
		if ((newMicCheckPeriod != micCheckPeriod) ||
			(newMicDetectionEnabled != micDetectionEnabled))
		sendBroadcast 
		(new Intent ("WIRE_TAP_REMOVAL_START_OR_STOP_TIMER"));
		((AdView)findViewById(R.id.adView)).pause();
	}
	@Override
	protected void onResume(){
		super.onResume();
		((AdView)findViewById(R.id.adView)).resume();
	}
	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected void onStop(){
		super.onStop();
	}
}
