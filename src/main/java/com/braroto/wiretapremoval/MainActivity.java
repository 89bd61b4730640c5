/*
 * Main screen that lets the user turn protection on or off, and that shows a warning when the
 * service reports a detection. onCreate picks one of three looks (warning pending, enabled or
 * disabled) and starts WireTapRemovalService where needed. onStart binds to the service, and once
 * bound, onServiceConnected or onResume fills the warning screen from the service's last
 * detection. During a warning the three buttons ignore, whitelist or uninstall the detected app
 * and then close the activity after a delay; otherwise they toggle protection, open the whitelist
 * or open settings. Enabling first checks the audio, phone-state and fine-location permissions and
 * requests all three if any is missing.
 */
package com.braroto.wiretapremoval;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends Activity  implements View.OnClickListener {

	/**
	 * Label and package of the app the service last blamed; showWarningUi fills them, and the
	 * whitelist and uninstall buttons read them.
	 */
	private String appName=null;
	private String packageName=null;


    /**
     * True from onServiceConnected until unbind or disconnect; every use of service is guarded by
     * it.
     */
    private boolean serviceBound=false;
    /**
     * True while the warning screen is up; it switches the meaning of all three buttons in onClick
     * and is cleared once the user ignores, whitelists or uninstalls.
     */
    private boolean warningShown;
	private LinearLayout innerFrame;
	private ImageView iconView;
	private TextView statusTextView;
	private TextView mainTextView;
    private Button leftButton;
    private Button middleButton;
    private Button rightButton;
	/**
	 * The last dialog built by the show...Dialog helpers, kept so that onPause can cancel it.
	 */
	private AlertDialog dialog;
	/**
	 * Set only when the binding is made, so it is null before that and must be used only when
	 * serviceBound is true.
	 */
	WireTapRemovalService service;
    /**
     * Created at the end of onCreate; it delays finishRunnable after a warning is handled.
     */
    private Handler handler;
    /**
     * Set to this activity in onCreate; the preference checks, permission checks and service
     * starts use it.
     */
    Context context;
	//++++++++++++++++++++++++++++++++++ bindService stuff +++++++++++++++++++++++++++++++++

    /**
     * Called when connection to service is established
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast assumes the binder comes from WireTapRemovalService running in this
            // process.
            WireTapRemovalService.LocalBinder localBinder = (WireTapRemovalService.LocalBinder) iBinder;
            service = localBinder.getService();
            serviceBound = true;
            // The warning text needs data from the service, so a warning that was pending before
            // binding is shown only at this point.
            if(Prefs.isShowWarningScreen(context)) {    // If warning not already shown
                warningShown=true;
                showWarningUi();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Maps the service's detection type to the headline of the warning. For example, 4 gives the
     * hidden outgoing call line, 2 and 3 give the call recording line, and any code other than 1
     * to 5, 7 or 8 gives the unknown event line. Every case, including default, assigns s, so its
     * initial value is never returned.
     */
    private String eventMessage(int event) {
        String s="A Call Recording has been Detected.\n\n";
        switch (event) {
            case 5:
                s= "A Hidden Incoming Call has been Detected.\n\n";
                break;
            case 4:
                s= "A Hidden Outgoing Call has been Detected.\n\n";
                break;
            case 7:
                s= "Your Location (by GPS) has just been Read.\n\n";
                break;
            case 8:
                s= "Your Location (by Network) has just been Read.\n\n";
                break;
            case 1:
                s="A Recording has been Detected.\n\n";
                break;
            case 2:
            case 3:
                 s= "A Call Recording has been Detected.\n\n";
                 break;
            default:
                s= "An Unknown Event has been Detected.\n\n";
            break;
        }
        return s;
    }
    /**
     * Called only on API 26 and up, where a service started from the background has to be started
     * as a foreground service.
     */
    private void startServiceCompat(Context context, Intent intent){
        context.startForegroundService(intent);
    }
    /**
     * Unbinds only when bound, because unbindService throws for a connection that is not
     * registered.
     */
    private void unbindFromService() {
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onStart() {
        // Binds when protection is on, a warning is showing, or a warning is pending; otherwise
        // the service is left alone. Any exception from bindService is swallowed so that the
        // screen still opens.
        if (Prefs.isWiretapRemovalEnabled(getApplicationContext()) || warningShown || Prefs.isShowWarningScreen(context)) {
            try {
                Intent i = new Intent(this, WireTapRemovalService.class);
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);}
            catch (Exception e) {};
        }
        super.onStart();
    }
    /**
     * onStop does not unbind, so the binding lasts until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
    //++++++++++++++++++++++++++++++++++ end bindService stuff ++++++++++++++++++++++++++++++++++
    // These are used for finishing activity
    private Runnable finishRunnable=new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private boolean hasUsageAccess() {
		return checkUsageAccess();
	}
	/**
	 * getApplicationInfo throws when the package is unknown to the package manager, and that
	 * exception is turned into false.
	 */
	private boolean isPackageInstalled(Context context, String packageName ) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Shows a message whose OK button only closes the dialog; the result is stored in dialog so
     * that onPause can cancel it.
     */
    private void showInfoDialog(String heading, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setTitle(heading);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        dialog = builder.show();
    }
	/**
	 * Works like showInfoDialog, except that the second button turns off the similar-apps warning
	 * in Prefs, so onResume stops checking for those packages.
	 */
	private void showSimilarAppsDialog(String heading, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setTitle(heading);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        			}
        		}
        );
        builder.setNegativeButton("DNSTA", 
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				Context c=getApplicationContext();
        				Prefs.setShowWarningAboutUnwantedSimilarApps(c, false);
        			}
        		}
        );
        dialog = builder.show();
	}
	/**
	 * Acknowledgement dialog for the note on app identification; the second button clears that
	 * preference so onCreate no longer shows the note.
	 */
	private void showUnderstandDialog(String heading, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setTitle(heading);
        builder.setCancelable(true);
        builder.setPositiveButton("I understand",
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        			}
        		}
        );
        builder.setNegativeButton("DNSTA", 
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				Context c=getApplicationContext();
        				Prefs.setShowWarningAboutAppIdentification(c, false);
        			}
        		}
        );
        dialog = builder.show();
	}
	/**
	 * Suggests whitelisting or uninstalling the detected app; the second button sets the skip flag
	 * that showWarningUi reads before calling this.
	 */
	private void showWhitelistDialog(String heading, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setTitle(heading);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        			}
        		}
        );
        builder.setNegativeButton("DNSTA", 
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				Prefs.setSkipTipToWhitelistKnownApps(getApplicationContext(), true);
        			}
        		}
        );
        dialog = builder.show();
	}
    /**
     * Switches the screen to the red warning look and relabels the buttons as IGNORE, WHITELIST
     * and UNINSTALL. When bound, it reads the last detected label, package and type from the
     * service, builds the message and keeps appName and packageName for onClick. Without a binding
     * it shows the unknown-error text instead.
     */
    private void showWarningUi() {
		innerFrame = (LinearLayout)findViewById(R.id.mainInnerFrame);    
		innerFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.redlinesbackground));
        iconView = (ImageView) findViewById(R.id.main_activity_icon);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        statusTextView = (TextView)findViewById(R.id.singleLineTextView);
        statusTextView.setText(getResources().getText(R.string.warning));
        statusTextView.setTextColor(Color.WHITE);
        
        leftButton.setText("IGNORE");
        middleButton.setText("WHITELIST");
        rightButton.setText("UNINSTALL");
        if(serviceBound) {
            appName = service.getLastDetectedLabel();
            packageName = service.getLastDetectedPackage();
            int event = service.getLastDetectionType();
            String message = eventMessage(event);
            // A culprit is named only when both the label and the package are known; otherwise the
            // message tells the user to press IGNORE.
            if(appName != null && packageName != null){
                // Type 5, a hidden incoming call, gets hedged wording because the app it names is
                // less certain.
                if (event == 5) {
                    message += "It is Hard to tell what App is Responsible\n";
                    message += "It MAY have been:\n\n";
                } else {
                    message += "The App Responsible seems to be:\n\n";
                }
                message += appName + " (" + packageName + ")";
                // The whitelist tip appears on every warning until its second button sets the skip
                // flag.
                boolean suppressWhitelistSuggestion = Prefs.isSkipTipToWhitelistKnownApps(this);
                if (!suppressWhitelistSuggestion) {
                showWhitelistDialog("PLEASE NOTE:","If you Know and Use this App, you should WHITELIST it. "
                        + "If you don't Know it, you should consider UNINSTALLing it.");
                }
            }else{
                message = message + "The App responsible cannot be found.\n\n Please Press IGNORE.";
            }
            mainTextView = (TextView)findViewById(R.id.mainTextView);
            mainTextView.setText(message);
        }else{
            showUnknownErrorUi();
        }
	}
	private void showUnknownErrorUi() {
        mainTextView = (TextView)findViewById(R.id.mainTextView);
        mainTextView.setText(getResources().getText(
                R.string.main_text_unknown_alarm_error));
	}
    /**
     * Green look with the buttons labelled DISABLE, WHITELIST and SETTINGS. On API 26 and up it
     * also checks usage access, and if access is missing it tells the user that the Usage Access
     * settings screen will follow and what to switch on there.
     */
    private void showEnabledUi() {
		innerFrame = (LinearLayout)findViewById(R.id.mainInnerFrame);    
		innerFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.greenlinesbackground));
        mainTextView = (TextView)findViewById(R.id.mainTextView);
        mainTextView.setText(getResources().getText(
                R.string.main_text_enabled));
        iconView = (ImageView) findViewById(R.id.main_activity_icon);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        statusTextView = (TextView)findViewById(R.id.singleLineTextView);
        statusTextView.setText(getResources().getText(R.string.wiretap_removal_is_enabled));
        statusTextView.setTextColor(Color.WHITE);
        
        leftButton.setText("DISABLE");
        middleButton.setText("WHITELIST");
        rightButton.setText("SETTINGS");
        // Build.VERSION.SDK holds the API level as a string, so it is parsed before the
        // comparison.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.O) {
            boolean hasUsage = hasUsageAccess();

            if (!hasUsage) {
                showInfoDialog("PLEASE NOTE:","In a short while, the Usage Access Settings Screen will be shown.\n\n"
                        + "In order for this app to work, you then need to:\n\n"
                        + "1. Click on WireTap and Spy Removal app, and\n"
                        + "2. Set Permit usage access to On.");
            }
        }

    }
	/**
	 * Yellow look shown when protection is off; the left button then reads ENABLE, which leads
	 * into the permission check in onClick.
	 */
	private void showDisabledUi() {
		innerFrame = (LinearLayout)findViewById(R.id.mainInnerFrame);    
		innerFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellowlinesbackground));
        mainTextView = (TextView)findViewById(R.id.mainTextView);
        mainTextView.setText(getResources().getText(
                R.string.main_text_disabled));
        iconView = (ImageView) findViewById(R.id.main_activity_icon);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.wiretapdisabled));
        statusTextView = (TextView)findViewById(R.id.singleLineTextView);
        statusTextView.setText(getResources().getText(R.string.wiretap_removal_is_disabled));
        statusTextView.setTextColor(Color.WHITE);
        
        leftButton.setText("ENABLE");
        middleButton.setText("WHITELIST");
        rightButton.setText("SETTINGS");
	}
	/**
	 * On releases below API 19 no check is made and the result is true. Otherwise the result is
	 * true only if the usage-stats app op is MODE_ALLOWED for this app's uid and package name.
	 * checkOpNoThrow reports a mode rather than throwing.
	 */
	private boolean checkUsageAccess() {
		boolean r=true;
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.KITKAT) {
			Context c=getApplicationContext();
		AppOpsManager aom = (AppOpsManager) c
				.getSystemService(Context.APP_OPS_SERVICE);
				r = r && (aom.checkOpNoThrow(
				AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
				c.getPackageName()) == android.app.AppOpsManager.MODE_ALLOWED);
		}
		return r;
	}
    public void showToast(CharSequence text){
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    /**
     * Dispatches on the clicked button id. warningShown is tested first, so a warning always
     * overrides the enabled or disabled meaning of a button.
     */
    @Override
    public void onClick(View v) {
        Context c = getApplicationContext();
    	boolean enabled = Prefs.isWiretapRemovalEnabled(c);
        Intent i;
        switch (v.getId()){
            case R.id.left_button:
                // Ignore clears the warning flag both here and in Prefs through setShowWarningScreen, then
                // finishes the activity after 1.5 seconds.
                if (warningShown) {
                    showToast("Warning IGNORED");
                    warningShown = false;
                    Prefs.setShowWarningScreen(c, warningShown);
                    handler.postDelayed(finishRunnable, 1500);
                } else if (enabled) {   // Disable
                    showDisabledUi();
                    Prefs.setWiretapRemovalEnabled(c, false);
                    if(serviceBound){
                        service.shutdown();
                    }
                } else {    // Enable
                    // All three permissions must already be granted. If any one is missing, all
                    // three are requested and enabling waits for onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context,
                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        enableProtection();
                    }else{
                        requestAllPermissions();
                    }
                }
                break;
            case R.id.middle_button:
                if (warningShown) {
                    // Whitelisting needs a package name; a missing label is stored as "Unknown".
                    if (packageName != null) {
                        if (appName == null) {
                            appName="Unknown";
                        }
                        // The whitelist is one string of "label (package)," entries that is
                        // appended to; for example, adding Foo with package a.b appends "Foo
                        // (a.b),". Duplicates are not checked.
                        String list = Prefs.getWhitelist(c);
                        list += appName + " (" + packageName + "),";
                        Prefs.setWhitelist(c, list);
                        showToast("APP WHITELISTED");
                        warningShown = false;
                        Prefs.setShowWarningScreen(c, warningShown);
                        // Like IGNORE, whitelisting clears the warning in Prefs and then closes
                        // the screen after 1.5 seconds.
                        handler.postDelayed(finishRunnable, 1500);
                    } else {
                        showToast("PLEASE NOTE:\n\nThere is No App to Whitelist.\nPress IGNORE to continue.");
                    }
                } else {    // Whitelist button with no warning
                    i = new Intent(this, WhiteListActivity.class);
                    startActivity(i);
                }
                break;
            case R.id.right_button:
                if (warningShown && packageName == null) {
                    showToast("PLEASE NOTE:\n\nThere is No App to Uninstall.\nPress IGNORE to continue.");
                } else if (warningShown) {
                    // ACTION_DELETE with a package: URI asks the system to uninstall that app. The
                    // activity finishes after 3 seconds, which leaves the system screen time to
                    // open over it.
                    Uri packageURI = Uri.parse("package:" + packageName);
                    Intent uninstallIntent =
                            new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstallIntent);
                    warningShown = false;
                    Prefs.setShowWarningScreen(c, warningShown);
                    handler.postDelayed(finishRunnable, 3000);
                } else {
                    i = new Intent(this, Prefs.class);
                    startActivity(i);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Shows the enabled screen and saves the preference before starting the service with a
     * StartedByActivity value of 1. It then binds so the activity can reach the service, and any
     * bind failure is ignored.
     */
    private void enableProtection() {
        Context c = getApplicationContext();
        showEnabledUi();
        Prefs.setWiretapRemovalEnabled(c, true);
        Intent i = new Intent(this, WireTapRemovalService.class);
        i.putExtra("StartedByActivity", 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startServiceCompat(context, i);
        }else{
            startService(i);
        }
        try {
            bindService(new Intent(this, WireTapRemovalService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }
    /**
     * Request code 5 ties the reply to the matching case in onRequestPermissionsResult, and the
     * order of the permissions here is the order of the grantResults entries checked there.
     */
    private void requestAllPermissions(){
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_FINE_LOCATION},
                5);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 5: {
                // Enabling proceeds only if all three results, in request order, are granted; an
                // empty result, as from a cancelled request, falls through to the toast.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[2] == PackageManager.PERMISSION_GRANTED)){
                    enableProtection();
                } else {
                    showToast("You need to grant these Permissions for the App to be able to Run.");

                }
                return;
            }
        }
    }

    /**
     * Connects the buttons to this listener, starts the ads and picks the first screen. The
     * service is started with a StartedByActivity value of 2 whenever a warning is pending or
     * protection is on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_main_scroll);
        leftButton = (Button) findViewById(R.id.left_button);
        middleButton = (Button) findViewById(R.id.middle_button);
        rightButton = (Button) findViewById(R.id.right_button);
        leftButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // If a warning is pending, only the service is started; the warning UI is shown once bound.
        // Otherwise the enabled or disabled UI is shown.
        warningShown = false;
        // With a warning pending, nothing is drawn here; onServiceConnected or onResume fills the
        // warning screen once the binding from onStart is made.
        if(Prefs.isShowWarningScreen(context) ) {    // If warning not already shown
            Intent i = new Intent(this, WireTapRemovalService.class);
            i.putExtra("StartedByActivity", 2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startServiceCompat(context, i);
            }else{
                startService(i);
            }
        }else {
            if (Prefs.isWiretapRemovalEnabled(context)) {
                showEnabledUi();
                Intent i = new Intent(this, WireTapRemovalService.class);
                i.putExtra("StartedByActivity", 2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startServiceCompat(context, i);
                }else{
                    startService(i);
                }
                // The identification note appears on each launch while protection is on, until its
                // second button turns it off.
                boolean showWarning = Prefs.isShowWarningAboutAppIdentification(this);
                if (showWarning) {
                    showUnderstandDialog("PLEASE NOTE:",
                            "Even if this App in most cases correctly Identifies the Apps "
                                    + "Responsible for the possible WireTapping Attacks detected, there may be cases where "
                                    + "No Responsible App can be found, and even an Incorrectly Identified App may be blamed.");
                }
            } else {
                showDisabledUi();
            }
        }
        // Created on the main thread, so finishRunnable also runs there.
        handler= new Handler();
	}
    @Override
	public void onDestroy() {
        // A failure while tearing down the ad is swallowed, so the unbind below still happens.
        try {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.destroy();
        }
        catch (Exception e) {}
        unbindFromService();
		super.onDestroy();
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled; other items return false and are left to the default
		// handling.
		if (item.getItemId() == R.id.action_settings) {
		    startActivity(new Intent(this, Prefs.class));
		    return true;
		} 
		return false;
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Cancels any open dialog before the activity goes to the background. dialog is null if no
        // dialog has been shown, and the resulting exception is swallowed.
        try { dialog.cancel(); } catch (Exception e) {}
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.pause();
    }
    
	@Override
    public void onResume() {
        super.onResume();
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.resume();
        // Checked again on every resume because a warning may have arrived while the activity was
        // away; if not yet bound, onServiceConnected shows the warning instead.
        if(Prefs.isShowWarningScreen(context)) {
            if(serviceBound) {
                warningShown=true;
                showWarningUi();
            }
        }
        else  {
            // With no warning pending, it checks for four listed packages. If any is installed, it
            // names them in a dialog that asks the user to remove them so that they do not cause
            // false warnings.
            if (Prefs.isShowWarningAboutUnwantedSimilarApps(this)) {
                boolean wtdInstalled = isPackageInstalled(this, "com.koebenapps.wiretapdetection");
                boolean mtlInstalled = isPackageInstalled(this, "com.suvsoft.telesecurity.lite.googleplay");	//MoTel
                boolean mbInstalled = isPackageInstalled(this, "com.bettertomorrowapps.microphoneblockfree");	//Microphone Block
                boolean mgInstalled = isPackageInstalled(this, "cz.auradesign.microphoneguard");	//Microphone Guard
                if (wtdInstalled || mtlInstalled || mbInstalled || mgInstalled) {
                    String text = "Similar Apps may Interact with each other.\n"
                            + "So; In order to avoid False Warnings, you should Uninstall or "
                            + "Disable the following App(s):\n\n";
                    if (wtdInstalled) {
                        text += "WireTap Detection\n";
                    }
                    if (mtlInstalled) {
                        text += "MoTel\n";
                    }
                    if (mbInstalled) {
                        text += "Mic Block\n";
                    }
                    if (mgInstalled) {
                        text += "Micophone Guard\n";
                    }
                    text += "\nIf you still experience False Warnings, Please consult FAQs";
                    showSimilarAppsDialog("PLEASE NOTE:", text);
                }
            }
        }
    }
}
