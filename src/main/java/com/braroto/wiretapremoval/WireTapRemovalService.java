/*
 * A foreground service that checks on a timer whether the microphone is in use, whether a fresh
 * GPS or network location has appeared, and (when enabled) runs a shell check for stealth SMS. It
 * then tries to name the responsible app from the requested permissions of running services or
 * recently used apps. onStartCommand takes call, screen and SMS events as integer modes and starts
 * the timer. periodicCheckRunnable broadcasts a tick to timerReceiver, which probes and calls
 * startScan. startScan runs ScanTask on a worker thread. Results go to the log through
 * SharedStringList and to toasts, a sound or MainActivity, posted through handler; the threads
 * share state through many plain fields.
 */
package com.braroto.wiretapremoval;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class WireTapRemovalService extends Service {
    /**
     * Set to this service in onCreate; hasRequiredPermissions checks its permissions against this
     * context.
     */
    private static Context appContext;

	/**
	 * Returned by onBind, so bound clients can reach this instance through LocalBinder.getService
	 * and read the last detection.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * A fresh MediaRecorder is made by each microphone probe in isRecordingActive on versions
	 * before N; timerReceiver releases the previous one at the start of each tick.
	 */
	private MediaRecorder recorder = null;

	/**
	 * Built in scheduleCheckPeriod and passed to alarmManager.cancel in cancelPeriodicCheck; the
	 * timing itself runs through handler.
	 */
	private PendingIntent alarmIntent;

	/**
	 * Becomes true when scheduleCheckPeriod posts the periodic runnable and false in
	 * cancelPeriodicCheck; startScan does nothing while it is false, and onStartCommand restarts
	 * the timer only when it is false.
	 */
	private boolean monitoring = false;
	/**
	 * Set on screen-on events and by start mode 4; screenOnRunnable reads it after a delay to
	 * decide whether the user counts as present, then clears it.
	 */
	private boolean screenOn = false;
	
	private boolean started;

	private AudioManager audioManager;
	
	/**
	 * Call details taken from the start intent: callNumber is the raw extra, callerName is used in
	 * incoming-call and stealth SMS log lines, outgoingNumber in outgoing-call log lines.
	 */
	private String callNumber = null;
	private String callerName = null;
	private String outgoingNumber = null;
	/**
	 * ringing is set by start mode 7 and outgoing by modes 6 or 8; mode 9 clears both, so they
	 * describe only the current call.
	 */
	private boolean ringing = false;
	private boolean outgoing = false;
	/**
	 * ringerWasSilent marks a call that rang silently with no user present; on answer (mode 8) it
	 * becomes ringerNeedsRestore, and at call end (mode 9) that flag can start the hidden incoming
	 * call scan.
	 */
	private boolean ringerWasSilent = false;
	private boolean ringerNeedsRestore = false;

	private int ringerMode;
	private LocationManager locationManager;
	
	/**
	 * recordingDetected carries across ticks; recordingStarted and recordingEnded mark only the
	 * rising and falling edge seen in one tick; recordingOngoing is set during an answered call by
	 * recordingCheckRunnable and cleared at call end.
	 */
	private boolean recordingDetected = false;
	private boolean recordingStarted = false;
	private boolean recordingEnded = false;
	private boolean recordingOngoing = false;
	/**
	 * Static player replaced by each playWarningSound call and released in releaseResources.
	 */
	static MediaPlayer warningPlayer;
	
	private SharedStringList logWriter;
	
	private boolean callAnswered = false;

	/**
	 * Once a root check finds root and su starts, this stays true, so RootCheckTask stops
	 * re-testing and goes straight to the shell check.
	 */
	private boolean rooted = false;
	private AlarmManager alarmManager;

	/**
	 * Created in onCreate on the thread that runs the service callbacks; worker threads post
	 * toasts, dialogs and activity launches to it so they run on that looper.
	 */
	public Handler handler;
	
	/**
	 * Enabled in onCreate only for Jelly Bean and later; when false, RootCheckTask skips the root
	 * test and runs the shell check.
	 */
	private boolean rootCheckEnabled = true;
	/**
	 * Keeps startRootCheck from starting a second RootCheckTask while one runs.
	 */
	private boolean rootCheckRunning = false;

	/**
	 * Set while ScanTask runs; startScan and periodicCheckRunnable both skip work while it is
	 * true.
	 */
	private boolean scanRunning = false;
	/**
	 * processCount and processChecked are sized by each ScanTask run; markProcessChecked flags
	 * entries index-aligned with runningProcesses, and findRecordingApp applies a looser label
	 * test to processes not yet flagged.
	 */
	private int processCount;
	private boolean[] processChecked;
	/**
	 * Last coordinates seen per provider; starting at 0.0 makes the first fresh fix count as a
	 * change.
	 */
	private double gpsLatitude = 0.0;
	private double gpsLongitude = 0.0;
	private double networkLatitude = 0.0;
	private double networkLongitude = 0.0;
	/**
	 * Guards timerReceiver against running twice at once; periodicCheckRunnable also skips its
	 * broadcast while it is set.
	 */
	private boolean receiverBusy = false;
	/**
	 * Highest activity times and their packages from the previous location scan, per provider;
	 * ScanTask cases 7, 8 and 9 compare each new scan against them.
	 */
	private long gpsActiveSince = 0;
	private String gpsPackage = null;
	private long gpsLastActivity = 0;
	private String gpsLastPackage = null;
	private long networkActiveSince = 0;
	private String networkPackage = null;
	private long networkLastActivity = 0;
	private String networkLastPackage = null;
	/**
	 * Scan type handed from startScan to ScanTask: 1 microphone, 2 and 3 outgoing and incoming
	 * call recording, 4 and 5 hidden outgoing and incoming call, 7 GPS, 8 network, 9 location
	 * baseline only.
	 */
	private int checkType = 0;
	/**
	 * Result of the last reported detection, read by bound clients through the public getters.
	 */
	private int lastDetectionType = 0;
	private String detectedPackage = null;
	private String detectedLabel = null;
	private String lastDetectedPackage = null;
	private String lastDetectedLabel = null;
	/**
	 * Filled by each ScanTask run and read by findRecordingApp and markProcessChecked; its order
	 * defines the indexes of processChecked.
	 */
	private List<ActivityManager.RunningAppProcessInfo> runningProcesses;
	/**
	 * Set when a microphone scan was just requested so that checkLocation, later in the same tick,
	 * does not also ask for a no-change scan; each tick clears it first.
	 */
	private boolean locationCheckPending = false;
	/**
	 * The first GPS and the first network scan only record a baseline: ScanTask turns them into
	 * type 9.
	 */
	private boolean firstGpsCheck = true;
	private boolean firstNetworkCheck = true;
	/**
	 * Package chosen by ScanTask from permission data; findRecordingApp uses it to decide how wide
	 * to search and whether to drop its own result.
	 */
	private String primaryPackage = null;
	/**
	 * Set when a microphone detection was logged, so logRecordingStopped logs a stop only after a
	 * logged start.
	 */
	private boolean recordingLogged = false;
	/**
	 * State for checkAudioSession: the last session id seen, whether a jump is waiting to be
	 * confirmed, and how many probes followed it.
	 */
	private int lastAudioSessionId = 0;
	private boolean audioSessionPending = false;
	private int sessionRepeatCount = 0;
	private String currentProcessName;
	int foundProcessCount = 0;
	
	/**
	 * Posted 4 s and 10 s after a call is answered; the first run that finds the microphone busy
	 * sets recordingOngoing, so checkOngoingCall runs at most once per call.
	 */
	Runnable recordingCheckRunnable = new Runnable() {
	      public void run() {
	    	 if (isRecordingActive() && callAnswered && !recordingOngoing) {
	    		 recordingOngoing = true;
    			checkOngoingCall();
	    	 }
	      }
	};

	/**
	 * Posted by RootCheckTask when no root was found, so the toasts run on the handler thread.
	 */
	Runnable rootNoticeRunnable = new Runnable() {
		public void run() {
			showToastCenter("PLEASE NOTE:\n\nYour Phone is NOT ROOTED!");
			showToastCenter("You should DISABLE the Detection of Stealth SMSs (on WireTap Removal Settings page)");
		}
	};

	/**
	 * Lets readProcessOutput, which runs on the root-check thread, hand the warning to the handler
	 * thread.
	 */
	Runnable stealthSmsRunnable = new Runnable() {
		public void run() {
			handleStealthSms();
		}
	};

	/**
	 * Reschedules itself every checkPeriod seconds (for example 30 gives 30000 ms) and broadcasts
	 * the tick that timerReceiver handles; a period of 0 stops the chain because nothing is
	 * reposted.
	 */
	Runnable periodicCheckRunnable = new Runnable() {
		public void run() {
			int checkPeriod = Prefs.getPeriodicMicCheck(getApplicationContext());
			if (checkPeriod != 0) {
				// The tick is skipped, but the reschedule still happens, while a previous tick or
				// scan is still busy.
				if (!receiverBusy && !scanRunning) {
					Intent intent = new Intent("WIRE_TAP_REMOVAL_CHECK_PERIOD");
					sendBroadcast(intent);
				}
				{
					try {
						// Removing any pending copy before reposting keeps this runnable from
						// stacking itself.
						handler.removeCallbacks(periodicCheckRunnable);
					} catch (Exception e) {
					}
					int period = checkPeriod * 1000;
					handler.postDelayed(periodicCheckRunnable, period);
				}
			}
		}
	};

	/**
	 * Runs after the screen-on delay: if screenOn is still true the user is marked present,
	 * otherwise (the screen went off meanwhile) marked absent.
	 */
	Runnable screenOnRunnable = new Runnable() {
		public void run() {
			if (screenOn) {
				Prefs.setScreenOnUserPresent(getApplicationContext(), true);
				screenOn = false;
			} else {
				Prefs.setScreenOnUserPresent(getApplicationContext(), false);
			}
		}
	};
	
	/**
	 * Posted by the microphone scan when no stronger warning was shown; from Marshmallow on the
	 * text leaves out the detection claim.
	 */
	Runnable periodicWarningRunnable = new Runnable() {
	      public void run() {
	    	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		    	  showToastBottom("WireTap Removal Periodic Check:\nRecording DETECTED!");	  
	    	  } else {
		    	  showToastBottom("WireTap Removal Periodic Check.");	    		  
	    	  }
	      }
	};
	
	/**
	 * Sets the flag that MainActivity reads to show its warning screen; NEW_TASK is needed to
	 * start an activity from a service context.
	 */
	Runnable openAppRunnable = new Runnable() {
	      public void run() {
				Prefs.setShowWarningScreen(getApplicationContext(), true);
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
	      }
	};
	
	/**
	 * Hint shown while usage access is missing; ScanTask posts it several times so the long toasts
	 * queue up.
	 */
	Runnable usageAccessRunnable = new Runnable() {
	      public void run() {
	    	  showToastBottom("For this app to work, you need to:\n\n1. Click on WireTap and Spy Removal, and\n\n2. Set Permit usage access to On.");
	      }
	};

	{
		new Runnable() {
			public void run() {
				showToastBottom("Number Of Processes Found;\n\n" + foundProcessCount);
			}
		};
		new Runnable() {
			public void run() {
				showDialog("PLEASE NOTE:", "In order for this app to work, you need to:\n\n1. Click on WireTap and Spy Removal, and\n\n2. Set Permit usage access to On.");
			}
		};
	}
	
	/**
	 * decodeString maps each character's position in alphabetCipher to the character at the same
	 * position here, so the two strings must stay the same length and hold each character only
	 * once.
	 */
	static String alphabetPlain = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 abcdefghijklmnopqrstuvwxyz-':*";
	
	static String alphabetCipher = "tQ9sbrA8*nhZeWoSiu7-XEDpaC6RFVT:v5GjBwfY4qgcHNU' x3J2ykzdMIl1KOm0LP";

	/**
	 * On Oreo and later, ScanTask reads usage stats instead of running services, and
	 * findRecordingApp and markProcessChecked return at once; onCreate sets it again.
	 */
	boolean usageStatsMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

	
	/**
	 * Synchronized so two scans cannot release and replace the shared player at the same time; any
	 * exception, such as a failed create, leaves no sound.
	 */
	private synchronized void playWarningSound() {
    	try{
    		warningPlayer.release();
			warningPlayer = MediaPlayer.create(getApplicationContext(), R.raw.warning);
        	warningPlayer.start();
    	} catch (Exception e) {
    	}
	}

	/**
	 * Before KitKat mode stays MODE_ALLOWED, so the method returns true; later the app-op check
	 * decides.
	 */
	private boolean hasUsageStatsPermission() {
		int myUid = android.os.Process.myUid();
		String packageName = getApplicationContext().getPackageName();
		int mode = AppOpsManager.MODE_ALLOWED;
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
             AppOpsManager appOpsManager = (AppOpsManager) getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
             mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, myUid, packageName);	
       }
       return (mode == AppOpsManager.MODE_ALLOWED);
	}

	/**
	 * Builds the dialog on the application context rather than an activity.
	 */
	private void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	/**
	 * Binder for in-process clients; getService hands out this service instance.
	 */
	public class LocalBinder extends Binder {
		WireTapRemovalService getService() {
			return WireTapRemovalService.this;
		}
	}

	public String getLastDetectedLabel() {
		return lastDetectedLabel;
	}

	/**
	 * Posts the first tick after checkPeriod seconds and marks the service as monitoring; a period
	 * of 0 cancels instead.
	 */
	public void scheduleCheckPeriod(Context context) {
		int checkPeriod = Prefs.getPeriodicMicCheck(context);
		if (checkPeriod != 0) {
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("WIRE_TAP_REMOVAL_CHECK_PERIOD");
			alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			handler.postDelayed(periodicCheckRunnable, checkPeriod * 1000);
			monitoring = true;
			receiverBusy = false;
		} else {
			cancelPeriodicCheck();
		}
	}
	
	/**
	 * Toasts appear only while the screen is on and the user is marked present.
	 */
	public void showToastBottom(CharSequence text) {
		if (Prefs.isScreenOnUserPresent(getApplicationContext())) {
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}

	public String getLastDetectedPackage() {
		return lastDetectedPackage;
	}
	
	/**
	 * Same rule as showToastBottom, centred on screen.
	 */
	public void showToastCenter(CharSequence text) {
		if (Prefs.isScreenOnUserPresent(getApplicationContext())) {
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public int getLastDetectionType() {
		return lastDetectionType;
	}

	public boolean isMonitoring() {
		return monitoring;
	}

	/**
	 * Chooses the texts and icon from the enabled preference, then picks a builder by version: a
	 * channel on Oreo and later, the legacy getNotification below Jelly Bean, build with priority
	 * otherwise. Each path calls startForeground with id 1, so a later call replaces the
	 * notification.
	 */
	public void showNotification() {
		String contentTitle, contentText, ticker;
		Intent intent;
		int icon;
		Context context = getApplicationContext();
		PendingIntent pIntent;
		if (Prefs.isWiretapRemovalEnabled(getApplicationContext())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				icon = R.drawable.icon_bw_24;
			} else {
				icon = R.drawable.icon_24;
			}
			intent = new Intent(context, MainActivity.class);
			pIntent = PendingIntent.getActivity(context, 0, intent, 0);
			contentTitle = "WireTap Removal Enabled";
			contentText = "Tap to Disable or Configure.";
			ticker = "WireTap Removal Enabled";
		} else {
			intent = new Intent(context, MainActivity.class);
			pIntent = PendingIntent.getActivity(context, 0, intent, 0);
			contentTitle = "WireTap Removal Disabled";
			contentText = "Tap to Enable.";
			icon = R.drawable.icon_unprotected_24;
			ticker = "WireTap Removal Disabled";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			buildChannelNotification(contentTitle, contentText, ticker, icon, pIntent);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			buildLegacyNotification(contentTitle, contentText, ticker, icon, pIntent);
		} else {
			buildNotification(contentTitle, contentText, ticker, icon, pIntent);
		}
	}

	private void buildNotification(CharSequence contentTitle, CharSequence contentText, CharSequence ticker, int icon, PendingIntent pIntent) {
			  Context context = getApplicationContext();
			  Notification notification = new Notification.Builder(context)
			  .setContentTitle(contentTitle)
			  .setContentText(contentText)
			  .setSmallIcon(icon)
			  .setContentIntent(pIntent)
			  .setTicker(ticker)
			  .setPriority(Notification.PRIORITY_DEFAULT)
			  .build();
			  startForeground(1, notification);
		
	}

	private void buildLegacyNotification(CharSequence contentTitle, CharSequence contentText, CharSequence ticker, int icon, PendingIntent pIntent) {
		Context context = getApplicationContext();
		  Notification notification = new Notification.Builder(context)
		  .setContentTitle(contentTitle)
		  .setContentText(contentText)
		  .setSmallIcon(icon)
		  .setContentIntent(pIntent)
		  .setTicker(ticker)
		  .getNotification();
		  startForeground(1, notification);	
	}

	/**
	 * The channel is created before the notification because from Oreo on a notification must name
	 * an existing channel.
	 */
	private void buildChannelNotification(CharSequence contentTitle, CharSequence contentText, CharSequence ticker, int icon, PendingIntent pIntent) {
		Context context = getApplicationContext();
		
		NotificationChannel mChannel = new NotificationChannel("Wiretap_Removal_Channel_1", "Wiretap_Removal_Channel", NotificationManager.IMPORTANCE_HIGH);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(mChannel);

		
		Notification notification = new Notification.Builder(context, "Wiretap_Removal_Channel_1")
		  .setContentTitle(contentTitle)
		  .setContentText(contentText)
		  .setSmallIcon(icon)
		  .setContentIntent(pIntent)
		  .setTicker(ticker)
		  .setOngoing(true)
		  .setPriority(Notification.PRIORITY_DEFAULT)
		  .setOnlyAlertOnce(true)
		  .build();

		startForeground(1, notification);
	}

	/**
	 * Passing true also removes the notification.
	 */
	public void removeNotification() {
		stopForeground(true);
	}

	/**
	 * Removes the notification, stops the timer, then stops the service.
	 */
	public void shutdown() {
			removeNotification();
			cancelPeriodicCheck();
			stopSelf();
	}

	/**
	 * alarmManager and alarmIntent stay null until scheduleCheckPeriod has run; the catch absorbs
	 * that case so the handler callbacks are still removed.
	 */
	public void cancelPeriodicCheck() {
		try {
		alarmManager.cancel(alarmIntent);
	} catch (Exception e){
	}
		try {
			handler.removeCallbacks(periodicCheckRunnable);
		} catch (Exception e) {
		}
		monitoring = false;
	}

	/**
	 * All three permissions must be granted; otherwise the method shows a notice and shuts the
	 * service down, and its callers return.
	 */
	private boolean hasRequiredPermissions() {
		if ((ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) 
				&& (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) 
				&& (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			return true;
		} else {
			showToastCenter("PLEASE NOTE:\n\nThis App cannot run without Permissions to check the Mic, Location and Phone State.\n\nSo please Restart/Disable the App, and do Grant the requested Permission(s).");
			shutdown();
			return false;
		}
	}

	/**
	 * Requires permissions and an active timer; checkType is a shared field that ScanTask reads
	 * once its thread runs, and a scan that is already running makes this call do nothing.
	 */
	private void startScan(int scanType) {
		if (!hasRequiredPermissions()) {
			return;
		}
		if (!monitoring) {
			return;
		}
		if (!scanRunning) {
			checkType = scanType;
			(new Thread(new ScanTask())).start();
		}
	}

	/**
	 * Local binding only; see LocalBinder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Registers the tick and start/stop receivers as not exported, so only broadcasts from this
	 * app reach them; screen events are registered at runtime because the platform delivers screen
	 * on and off only to receivers registered this way.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		started = false;
		appContext = this;
		recorder = null;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		handler = new Handler();
		IntentFilter checkPeriodFilter = new IntentFilter();
		checkPeriodFilter.addAction("WIRE_TAP_REMOVAL_CHECK_PERIOD");
        ContextCompat.registerReceiver(this, timerReceiver, checkPeriodFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		IntentFilter startStopFilter = new IntentFilter();
		startStopFilter.addAction("WIRE_TAP_REMOVAL_START_OR_STOP_TIMER");
        ContextCompat.registerReceiver(this, startStopReceiver, startStopFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);
		callReceiver = new CallEventReceiver();
		IntentFilter callFilter = new IntentFilter();
		callFilter.addAction(Intent.ACTION_CALL);
		callFilter.addAction("android.intent.action.CALL_PRIVILEGED");
		callFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		callFilter.addAction(Intent.ACTION_USER_PRESENT);
	    registerReceiver(callReceiver, callFilter);
	    warningPlayer = new MediaPlayer();
	    logWriter = new SharedStringList(this);
		callAnswered = false;
		ringerWasSilent = false;
		ringerNeedsRestore = false;
	    
		// Records the present screen state before any tick depends on it.
		updateScreenState();
		
		// When isMainProcess returns true the check preference is cleared, which makes
		// timerReceiver and ScanTask return early; otherwise it is set.
		if (isMainProcess(WireTapRemovalService.this)) {
			Prefs.setCheck(WireTapRemovalService.this, false);
		} else {
			Prefs.setCheck(WireTapRemovalService.this, true);
		}
		// Version checks for the root test and the scan mode are fixed here for the life of the
		// service.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		receiverBusy = false;
		rootCheckEnabled = Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN;
		firstGpsCheck = true;
		firstNetworkCheck = true;
		recordingLogged = false;
	    usageStatsMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * Screen off marks the user absent at once; screen on waits sensibility seconds before
	 * screenOnRunnable decides, so a brief wake does not count as presence (sensibility 3 gives
	 * 3000 ms).
	 */
	public BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Prefs.setScreenOnUserPresent(context, false);
				screenOn = false;
				Prefs.setScreenOnUserPresent(context, false);
			}
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				screenOn = true;
				int delay = 1000 * Prefs.getHiddenCallDetectionSensibility(context);
				handler.postDelayed(screenOnRunnable, delay);
			}
		}
	};


	/**
	 * Releases the receivers, player and timer; the call receiver is unregistered separately.
	 */
	@Override
	public void onDestroy() {
		 super.onDestroy();
		 releaseResources();
		 try {
			 unregisterReceiver(callReceiver);
		 } catch (Exception e) {
		 }
	 }

	 /**
	  * Each unregister is wrapped because unregisterReceiver throws IllegalArgumentException for a
	  * receiver that is not registered.
	  */
	 private void releaseResources() {
	    	try {
	    		unregisterReceiver(screenReceiver);
	    	} catch (Exception e) {
	    	}
	    	try {
	    		unregisterReceiver(timerReceiver);
	    	} catch (Exception e) {
	    	}
	    	try {
	    		unregisterReceiver(startStopReceiver);
	    	} catch (Exception e) {
	    	}
	    	warningPlayer.release();
	    	cancelPeriodicCheck();
	 }

	/**
	 * Handles one timer tick: probes the microphone, finds start and stop edges, shows the
	 * periodic toast, starts a scan on a new recording, logs a stop, then checks location and
	 * stealth SMS if enabled.
	 */
	public BroadcastReceiver timerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateScreenState();

			if (intent == null) {
				return;
			}
			if (!hasRequiredPermissions()) {
				return;
			}
			if (!Prefs.isCheck(context)) {
				return;
			}
			if (receiverBusy) {
				return;
			}
			
            // Held until the end of the tick so a second tick cannot interleave with this one.
            receiverBusy = true;
			locationCheckPending = false;
			try {
				recorder.release();
			} catch (Exception e) {
				// the recorder may not have been created yet
			}
			recordingStarted = false;
			recordingEnded = false;

			int checkPeriod = Prefs.getPeriodicMicCheck(context);
			// With both microphone and location detection off, or a period of 0, the tick cancels
			// the timer instead.
			if (checkPeriod != 0 && (Prefs.isMicRecordingDetectionEnabled(context) || Prefs.isLocationDetectionEnabled(context))) {
				if (Prefs.isMicRecordingDetectionEnabled(context)) {
					boolean isRecordingActive = isRecordingActive();
					if (isRecordingActive) {
						// A new detection counts only outside an answered call and when not
						// already flagged as a call recording; those cases go through
						// recordingCheckRunnable instead.
						if (!recordingDetected && !callAnswered && !recordingOngoing) {
							recordingStarted = true; // remember recordingStarted for later
							recordingDetected = true;
						}
					} else {
						if (recordingDetected) {
							recordingEnded = true;
							recordingDetected = false;
						}
					}
					// From Marshmallow on, every branch shows the neutral text; older versions
					// tell apart new, ongoing and ended recordings, and call recordings.
					if (Prefs.isShowMicCheckNotifications(context)) {
						if (recordingDetected) {
							if (recordingStarted) {
								if (!Prefs.isMicRecordingVisualWarningEnabled(context)) {
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
										showToastBottom("WireTap Removal Periodic Check:\nRecording DETECTED!.");  
									} else {
										showToastBottom("WireTap Removal Periodic Check.");
									}
								}
							} else {
								if (recordingOngoing) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										showToastBottom("WireTap Removal Periodic Check.");
									} else {
										showToastBottom("WireTap Removal Periodic Check:\nA Phone Call Recording is Detected.");
									}  
								} else {
									showToastBottom("WireTap Removal Periodic Check:\nRecording still Ongoing.");
								}  
							}
						} else {
							if (recordingEnded) {
								if (!Prefs.isMicRecordingVisualWarningEnabled(context)) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										showToastBottom("WireTap Removal Periodic Check.");
									} else {
										showToastBottom("WireTap Removal Periodic Check:\nNO Ongoing Recording Detected.");
									}
								}
							} else {
								if (recordingOngoing) {
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
										showToastBottom("WireTap Removal Periodic Check:\nA Phone Call Recording is Detected.");  
									} else {
										showToastBottom("WireTap Removal Periodic Check.");
									}
								} else {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										showToastBottom("WireTap Removal Periodic Check.");
									} else {
										showToastBottom("WireTap Removal Periodic Check:\nNO Ongoing Recording Detected.");
									}  
								}
							}
						}
					}
					// A scan starts only on the rising edge; on the falling edge
					// logRecordingStopped runs, so each recording gives at most one start and one
					// stop.
					if (recordingStarted) {
						checkAudioRecording();
						recordingStarted = false;
					}
					if (recordingEnded) {
						logRecordingStopped();
						recordingEnded = false;
					}
                }
				// Runs after the microphone part so that locationCheckPending set by
				// checkAudioRecording is already in place.
				if (Prefs.isLocationDetectionEnabled(context))
					checkLocation();
				if (Prefs.isStealthSmsDetectionEnabled(context))
					startRootCheck();
            } else {
            	cancelPeriodicCheck();
            }
			receiverBusy = false;
		}
	};

	/**
	 * Any broadcast to this receiver re-reads the preferences and starts or cancels the timer.
	 */
	public BroadcastReceiver startStopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startPeriodicCheck(context);
		}	  
	};

	/**
	 * The timer runs only with a non-zero period and microphone or location detection enabled.
	 */
	private void startPeriodicCheck(Context context) {
        int checkPeriod = Prefs.getPeriodicMicCheck(context);
        if (checkPeriod != 0 && (Prefs.isMicRecordingDetectionEnabled(context) || Prefs.isLocationDetectionEnabled(context))) {
        	scheduleCheckPeriod(context);
        } else {
            cancelPeriodicCheck();
        }
	}

	/**
	 * Replaces the present-user flag with the current screen state.
	 */
	private void updateScreenState() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean on = powerManager.isScreenOn();
		if (on) {
			Prefs.setScreenOnUserPresent(getApplicationContext(), true);
		} else {
			Prefs.setScreenOnUserPresent(getApplicationContext(), false);
		}
	}

	/**
	 * Before Nougat the microphone counts as busy when a MediaRecorder writing to /dev/null fails
	 * to prepare or start; on Marshmallow a successful start is checked again through the audio
	 * session id. From Nougat on, isRecordingActiveApi24 decides.
	 */
	@SuppressLint("NewApi") 
	private synchronized boolean isRecordingActive() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			recorder.setOutputFile(new File("/dev/null").toString());
			// the microphone counts as busy when it cannot be started
			boolean exception = false;
			// The recorder is released whether or not start failed, so the probe does not keep the
			// microphone.
			try {
				recorder.prepare();
				recorder.start();
			} catch (Exception e) {
				exception = true;
			}
			try {
				recorder.release();
			} catch (Exception e) {
			}
			// Opening an AudioRecord only to read its session id feeds checkAudioSession; the
			// record itself is released at once.
			if (!exception && Build.VERSION.SDK_INT  == Build.VERSION_CODES.M) {
			int samplingRate = 8000;
				int channelConfig = AudioFormat.CHANNEL_IN_MONO;
				int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				int bufferSize = 2048;
				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate, channelConfig, audioFormat, bufferSize);
				int sessionId = audioRecord.getAudioSessionId();
				try {
					audioRecord.release();
				} catch (Exception e) {
				}	
				if (checkAudioSession(sessionId)) {
					exception = true;
				}
			}
			return exception;
			} else {
				return isRecordingActiveApi24();
			}
		}

	/**
	 * Any active recording configuration counts as a recording in progress.
	 */
	private boolean isRecordingActiveApi24() {
			List<AudioRecordingConfiguration> activeRecordingConfigs = audioManager.getActiveRecordingConfigurations();
			return (activeRecordingConfigs != null) && (activeRecordingConfigs.size()>0);
	}

	// a jump of the audio session id by 9 or more counts as another app recording in between
	private boolean checkAudioSession(int sessionId) {
		// The first call only stores a baseline and returns false. Later, a jump of 9 or more
		// flags this probe and sets pending; the next probe clears pending and returns false.
		// Example: last id 100, new 112, difference 12, so true; the following probe returns
		// false.
		boolean sessionIdExceptional = false;
		if (lastAudioSessionId > 0) {
			if (audioSessionPending) {
				sessionRepeatCount++;
				if (sessionRepeatCount == 1) {
					audioSessionPending = false;
					sessionRepeatCount = 0;
				} else {
					sessionIdExceptional = true; 
				}
			} else {
				if (sessionId - lastAudioSessionId >= 9) {
					audioSessionPending = true;
					sessionRepeatCount = 0;
					sessionIdExceptional = true;
				} 
			}
		} else {
			audioSessionPending = false;
			lastAudioSessionId = sessionId;
			sessionRepeatCount = 0;
		} 
		lastAudioSessionId = sessionId;
		return sessionIdExceptional;
	}

	/**
	 * Incoming calls scan as type 3 and outgoing as type 2; with neither flag set nothing is
	 * scanned.
	 */
	private void checkOngoingCall() {
	    if (Prefs.isPhoneRecordingDetectionEnabled(getApplicationContext())) {
	    	int callType = 0;
	    	if (ringing) {	
	    		callType = 3;
	    	} else {
	    		if (outgoing) {
	    			callType = 2;
	    		} else {
	    			return;
	    		}
	    	}
	    	startScan(callType);
	    }
	}

	/**
	 * Both the general and the incoming-specific preference must be on.
	 */
	private void checkHiddenIncomingCall() {
		Context context = getApplicationContext();
	    if (Prefs.isHiddenCallDetectionEnabled(context) && Prefs.isHiddenIncomingCallDetectionEnabled(context)) {
	    	startScan(5);
	    }
	}

	private void checkHiddenOutgoingCall() {
		Context context = getApplicationContext();
	    if (Prefs.isHiddenCallDetectionEnabled(context) && Prefs.isHiddenOutgoingCallDetectionEnabled(context)) {
	    	startScan(4);
	    }
	}

	/**
	 * Sets locationCheckPending before the scan so the location check in the same tick does not
	 * ask for a scan of its own.
	 */
	private void checkAudioRecording() {
		Context context = getApplicationContext();		
		if (Prefs.isMicRecordingDetectionEnabled(context)) {
			locationCheckPending = true;
	    	startScan(1);
	    }
	}

	/**
	 * Logs only when a start was logged before, and only before Marshmallow; recordingLogged is
	 * cleared either way.
	 */
	private void logRecordingStopped() {
		if (Prefs.isMicRecordingDetectionEnabled(getApplicationContext())) {
			Context context = getApplicationContext();
			if (recordingLogged) {
				if (Prefs.isMicRecordingVisualWarningEnabled(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					showToastCenter("## WireTap Removal ##\n\nFor Your INFO!\n\nRecording was Stopped.\n\n#####################");
				}
				if (Prefs.isLogEntries(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					logWriter.addString(getTimestamp() + ":\nThe Recording was Stopped.\n");
				}
				recordingLogged = false;
			}
		}
	}
	
	/**
	 * A fix counts only when it is under 900000 ms (15 minutes) old and its coordinates differ
	 * from the last stored ones. GPS comes first; the network provider is read only if GPS gave no
	 * change. Example: a GPS fix 10 minutes old at new coordinates stores them and requests scan
	 * 7.
	 */
	private void checkLocation() {
		Location location;
		long lastLocTime;
		boolean locationChanged = false, gpsRead = false, networkRead = true;
		long timeInMillis = Calendar.getInstance().getTimeInMillis();
		try {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			lastLocTime = location != null ? location.getTime() : 0;
			if (location != null && timeInMillis - lastLocTime < 900000) {
				double newLatitude = location.getLatitude();
				double newLongitude = location.getLongitude();
				if (newLatitude != gpsLatitude || newLongitude != gpsLongitude) {
					gpsLatitude = newLatitude;
					gpsLongitude = newLongitude;
					requestCheckIfEnabled(7);
					locationChanged = true;
				}
			}
			gpsRead = true;
		} catch (Exception e) {
		}
		if (!locationChanged) {
			try {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				lastLocTime = location != null ? location.getTime() : 0;
				if (location != null && timeInMillis - lastLocTime < 900000) {
					double newLatitude = location.getLatitude();
					double newLongitude = location.getLongitude();
					if (newLatitude != networkLatitude || newLongitude != networkLongitude) {
						networkLatitude = newLatitude;
						networkLongitude = newLongitude;
						requestCheckIfEnabled(8);
						locationChanged = true;
					}
				}
			} catch (Exception e) {
				networkRead = false;
			}
		}
		// With no change, no microphone scan pending and at least one provider read without error,
		// a type 9 scan refreshes the location baselines.
		if (!locationChanged && !locationCheckPending && (gpsRead || networkRead)) {
			startScan(9);	// no new location
		}
	}

	/**
	 * Any type other than 7 is scanned as 8.
	 */
	private void requestCheckIfEnabled(int scanType) {
		if (Prefs.isLocationDetectionEnabled(getApplicationContext())) {
			if (scanType == 7) {
				startScan(7);
			} else {
				startScan(8);
			}
		}
	}

	/**
	 * Only one root check thread runs at a time.
	 */
	private void startRootCheck() {
		if (!rootCheckRunning) {
			(new Thread(new RootCheckTask())).start();
		}
	}
	
	/**
	 * A build signed with test keys counts as rooted.
	 */
	private boolean hasTestKeys() {
		String str = Build.TAGS;
		if ((str != null) && (str.contains("test-keys"))) {
			return true;
		}
		return false;
	}

	/**
	 * The first existing path in the list is enough.
	 */
	private boolean hasSuBinaryFile() {
		String[] suPaths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
		boolean found = false;
		for (String path : suPaths) {
			File file = new File(path);
			if (file.exists()) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Any output line from which su counts as su being on the path; any failure returns false, and
	 * the process is destroyed in every case.
	 */
	private boolean hasSuInPath() {
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(new String[]{ "/system/xbin/which", "su" });
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			if (in.readLine() != null) {
				return true;
			}
		} catch (Throwable t) {
		} finally {
			if (proc != null)  {
				proc.destroy();
			}
		}
		return false;
	}

	/**
	 * Any one of the three checks is enough.
	 */
	private boolean isRooted() {
        return (hasTestKeys() || hasSuBinaryFile() || hasSuInPath());
	}

	/**
	 * Looper.prepare lets this worker thread create handler-bound objects. If no root is found,
	 * the notice is posted; when root is found and su starts, or when the root test is disabled, a
	 * command from decodeString runs and its output goes to readProcessOutput.
	 */
	class RootCheckTask implements Runnable {
		public void run() {
			rootCheckRunning = true;
			Looper.prepare();
				if (!rooted && rootCheckEnabled) {
					rooted = isRooted();
					if (rooted) {
						try {
							Runtime.getRuntime().exec("su");
						} catch (Exception e) {
							// If su cannot be started, the device is treated as not rooted.
							rooted = false;
						}
					}
				}
				if (!rooted && rootCheckEnabled) {
					handler.post(rootNoticeRunnable);
				} else {
				String pcs = decodeString(" JcYwdBm4BmfBkw4NJBmIBdNxqBA7eLEBPL7");
				try {
					Process process = Runtime.getRuntime().exec(pcs);
					readProcessOutput(process);
				} catch (Exception e) {
				}
			}
			rootCheckRunning = false;
		}
	}

	/**
	 * Reads the command output line by line; a line holding either of two decoded markers flags a
	 * stealth SMS, which is reported once per run through stealthSmsRunnable with an unknown
	 * sender. A third decoded command runs after reading, even when nothing was found.
	 */
	private void readProcessOutput(Process process) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		boolean found = false;
    	String s1 = decodeString("zHJkdBxqzzwcqBdK2qB6");
    	String s2 = decodeString("sJ30dB4Nz2 wKBJkBzdJkq");
    	String s3 = decodeString(" JcYwdBmYBmfBkw4NJ");
    	String s;
		try {
			while ((s = reader.readLine()) != null) { 
				if (!s.contains("WireTapRemoval"))
				if (!s.contains("onSignal"))
				if (!s.contains("onData"))
				if (!s.contains("goData")) {}
				if ((s.contains(s1)) || (s.contains(s2)))
					found = true;
			}
		} catch (Exception e) {
		}
		if (found) {
			callerName = "Unknown";
			handler.post(stealthSmsRunnable); 
		}
		try {
			reader.close();
			Runtime.getRuntime().exec(s3);
		} catch (Exception e){
		}
	}

	/**
	 * Each of the visual, audible and log outputs has its own preference, under the general
	 * stealth SMS switch.
	 */
	private void handleStealthSms() {
		Context context = getApplicationContext();
		if (Prefs.isStealthSmsDetectionEnabled(context)) {
			if (Prefs.isStealthSmsVisualWarningEnabled(context)) {
				showToastCenter("************************************\n\nWARNING!\n\nA Stealth SMS (type 0) was Detected.\n\n************************************");
			}
			if (Prefs.isStealthSmsAudibleWarningEnabled(context)) {
				playWarningSound();
			}
			if (Prefs.isStealthSmsLogEntryEnabled(context)) {
				logWriter.addString(getTimestamp() + ":\nA Stealth SMS (type 0) from " + callerName + " was Detected.\n");
			}
			
		}
	}

	
	/**
	 * Simple substitution: each character is looked up in alphabetCipher and replaced by the one
	 * at the same index in alphabetPlain. A character missing from alphabetCipher gives index -1,
	 * and charAt then throws StringIndexOutOfBoundsException.
	 */
	public static String decodeString(String encoded) {
		char[] dCode = new char[encoded.length()];
		for (int i = 0; i < encoded.length(); i++) {
			char elem = encoded.charAt(i);
			int pos = alphabetCipher.indexOf(elem);
			dCode[i] = alphabetPlain.charAt(pos);
		}
		String out = new String(dCode);
		return out;
	}
	
	/**
	 * Uses the default locale; a new formatter is made each call because SimpleDateFormat is not
	 * thread-safe.
	 */
	private synchronized String getTimestamp() {
        DateFormat dateFormat = new SimpleDateFormat("EEE, MMM d yyyy HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        return dateFormat.format(calendar.getTime());
	}


	/**
	 * START_STICKY lets the system restart the service with a null intent, which the last branch
	 * treats as an overload restart. The extra StartedByActivity chooses the event: 3 start with
	 * notification, 4 screen or user event, 6 outgoing call, 7 ringing, 8 answered, 9 call ended,
	 * 10 stealth SMS; other values start the timer.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		int result = START_STICKY;

		if (!hasRequiredPermissions()) {
			return result;
		}
	
		if (intent != null) {
			int startMode = intent.getIntExtra("StartedByActivity",  0);
			
			callNumber = intent.getStringExtra("CallNumber");
			if (callNumber == null) callNumber = "Unknown?";
			// Mode 3 also falls through to the final else below, which starts the timer only if
			// still needed and refreshes the screen state, so the notification is shown twice.
			if (startMode == 3) {
				if (!monitoring) {
					startPeriodicCheck(WireTapRemovalService.this);
				}
	           	showNotification();
			}
			if (startMode == 4) {
				if (!monitoring) {
					startPeriodicCheck(WireTapRemovalService.this);
				}
				// After 1 s screenOnRunnable marks the user present unless the screen went off
				// meanwhile.
				screenOn = true;
				handler.postDelayed(screenOnRunnable, 1000);
			} else {
				if (startMode == 6) {
					outgoing = true;
					callNumber = intent.getStringExtra("CallNumber");
					if (callNumber == null) callNumber = "Unknown?";
					outgoingNumber = callNumber;
					// An outgoing call that starts while the user is absent may be hidden, so it
					// is scanned at once.
					if (!Prefs.isScreenOnUserPresent(getApplicationContext())) {
						checkHiddenOutgoingCall();
					}
					// Modes 6 and 7 return before showNotification.
					return result;
				}
				if (startMode == 7) {
					ringing = true;
					callNumber = intent.getStringExtra("CallNumber");
					if (callNumber == null) callNumber = "Unknown?";
					callerName = callNumber;
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					ringerMode = audioManager.getRingerMode();
					// A call ringing silently with nobody at the screen is remembered for the
					// check at call end.
					if (ringerMode == AudioManager.RINGER_MODE_SILENT && !Prefs.isScreenOnUserPresent(this)) {
						ringerWasSilent = true;
					}
					return result;
				}
				if (startMode == 8) {
					callAnswered = true;
					// An answered call with no ringing seen before is treated as outgoing to an
					// unknown number.
					if (!ringing && !outgoing) {
						outgoing = true;
						callNumber = "Unknown?";
						outgoingNumber = callNumber;
						if (!Prefs.isScreenOnUserPresent(getApplicationContext())) {
							checkHiddenOutgoingCall();
						}
					}
                   	// Two delayed probes; recordingOngoing makes only the first that finds the
                   	// microphone busy start a scan.
                   	handler.postDelayed(recordingCheckRunnable, 4000);
                   	handler.postDelayed(recordingCheckRunnable, 10000);
					if (ringerWasSilent) {
						ringerNeedsRestore = true;
						ringerWasSilent = false;
					}
				} else if (startMode == 9) {
					if (ringerNeedsRestore) {
						ringerNeedsRestore = false;
						audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						ringerMode = audioManager.getRingerMode();
						// The hidden incoming scan runs if the ringer is now normal or vibrate, or
						// the user is still absent.
						if (ringerMode == AudioManager.RINGER_MODE_NORMAL || ringerMode == AudioManager.RINGER_MODE_VIBRATE || !Prefs.isScreenOnUserPresent(this)) {
							checkHiddenIncomingCall();
						}
					}
					// Clearing the call flags makes later ticks treat microphone use as ordinary
					// recording again.
					ringing = false;
					outgoing = false;
					recordingOngoing = false;
					callAnswered = false;
				} else if (startMode == 10) {
					callNumber = intent.getStringExtra("CallNumber");
					if (callNumber == null) callNumber = "Unknown?";
					callerName = callNumber;
					handleStealthSms();
				} else {
					if (!monitoring) {
						startPeriodicCheck(WireTapRemovalService.this);
					}
				   	updateScreenState();
				}
			}
			showNotification();
		} else {
			startPeriodicCheck(WireTapRemovalService.this);
			updateScreenState();
			showNotification();
			// After an unexpected restart, hidden call detection is switched off when the
			// auto-disable preference is set; the log records either outcome.
			if (Prefs.isAutoDisableHiddenCallsOnOverload(this)) {
				Prefs.setHiddenCallDetectionEnabled(this, false);
				logWriter.addString(getTimestamp() + ":\nSystem Overload: Service Unexpectedly Restarted.\nDetection of Hidden Calls Disabled.\n");
			} else {
				logWriter.addString(getTimestamp() + ":\nSystem Overload: Service Unexpectedly Restarted.\nMay cause False Detection of Hidden Calls.\n");
			}
		}
		return result;
	}

	/**
	 * Compared in isMainProcess with the hash of the current process name saved by
	 * getCurrentProcessName.
	 */
	private int expectedProcessHash = 787155372;
	
	int processHash = 0;
	
	/**
	 * Also turns on the auto-disable preference on each call. A missing or empty process name
	 * returns true, and a name whose hash equals expectedProcessHash returns false; any exception
	 * releases the receivers and returns false.
	 */
	private boolean isMainProcess(Context context) {
		String currentProcess = getCurrentProcessName(context);
		Prefs.setAutoDisableHiddenCallsOnOverload(context, true);
			if (currentProcess == null) {
				return true;
			}
			try {
				if (currentProcess.isEmpty()) {
					return true;
				} else if (processHash == expectedProcessHash) {
					return false;
				} else { 
					if (currentProcessName.length() > 5) {
						return true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				releaseResources();
			}
		return false;
	}

	/**
	 * Finds this process by its pid among the running app processes and stores the hash of its
	 * name in processHash; returns null when no entry matches.
	 */
	private String getCurrentProcessName(Context context) {
		int pid = android.os.Process.myPid();
	    String processName = null;
		ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses() ;
		if (runningProcesses != null) {
	    	for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
	    		if (processInfo.pid == pid) {
	    			processName = processInfo.processName;
	    			processHash = processName.hashCode();
	    			return processName;
	    		}
	    	}
		}
		return null;
	}

	/**
	 * Marks every index whose process name equals the package; in usage-stats mode the array
	 * follows usage-stats entries, not processes, so nothing is marked.
	 */
	private synchronized void markProcessChecked(String packageName) {
		if (usageStatsMode) {
			return;
		}
		for (int i = 0; i < processCount; i++) {
			String processName = runningProcesses.get(i).processName;
			if (processName != null && processName.equals(packageName)) {
				processChecked[i] = true;
			}
		}
	}

	/**
	 * Fixed list of packages that ScanTask never gives permission flags, so they cannot become
	 * candidates.
	 */
	private boolean isWhitelistedPackage(String packageName) {
		if (packageName == null) return false;
		if (packageName.equals("com.braroto.wiretapremoval"))
			return true;
		if (packageName.equals("com.koebenapps.wiretapdetection"))
			return true;
		if (packageName.equals("com.google.android.gsf.login"))
			return true;
		if (packageName.equals("com.android.phone"))
			return true;
		if (packageName.equals("com.android.vending"))
			return true;
		if (packageName.equals("com.wssyncmldm"))
			return true;
		if (packageName.equals("com.google.android.googlequicksearchbox"))
			return true;
		return false;
	}

	/**
	 * Fixed set of names and prefixes; location scans keep the since-based candidate instead of
	 * switching to a package from this set.
	 */
	private boolean isSecurityApp(String packageName) {
		if (packageName == null) return false;
		if (packageName.equals("com.avast.android.mobilesecurity") || packageName.contains("com.kms.") || packageName.contains("com.antivirus") || packageName.equals("com.sophos.smsec"))
			return true;
		return false;
	}

	/**
	 * Applies only on Marshmallow or in usage-stats mode; elsewhere nothing is ignored. Entries
	 * that use contains match anywhere in the name, so any package containing ".inputmethod" is
	 * ignored.
	 */
	private boolean isIgnoredPackage(String packageName) {
		boolean filterOn = (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) || usageStatsMode;
		if ((packageName == null) || !filterOn) return false;
		if (packageName.equals("kik.android"))
			return true;
		if (packageName.contains("com.google.android."))
			return true;
		if (packageName.equals("com.android.chrome"))
			return true;
		if (packageName.contains("org.mozilla"))
			return true;
		if (packageName.contains("com.facebook."))
			return true;
		if (packageName.contains("com.qihoo."))
			return true;
		if (packageName.contains("org.thoughtcrime."))
			return true;
		if (packageName.equals("com.android.incallui"))
			return true;
		if (packageName.equals("com.sec.imsservice"))
			return true;
		if (packageName.contains("com.verizon."))
			return true;
		if (packageName.contains("com.amazon."))
			return true;
		if (packageName.contains("com.ws.dm."))
			return true;
		if (packageName.contains(".swype."))
			return true;
		if (packageName.contains(".notepad"))
			return true;
		if (packageName.contains("sppabiks.morf.deipoc."))
			return true;
		if (packageName.contains(".samsung.voice"))
			return true;
		if (packageName.equals("com.android.mms"))
			return true;
		if (packageName.contains("com.coremobility."))
			return true;
		if (packageName.contains("com.tmobile."))
			return true;
		if (packageName.contains("android.inputmethod"))
			return true;
		if (packageName.contains("com.vz"))
			return true;
		if (packageName.contains("sppabiks.morf.deipoc"))
			return true;
		if (packageName.contains("com.android.dialer"))
			return true;
		if (packageName.contains("com.android.browser"))
			return true;
		if (packageName.contains("com.google.android.calendar"))
			return true;
		if (packageName.contains("com.google.android.talk"))
			return true;
		if (packageName.contains("com.sec.android.app.sbrowser"))
			return true;
		if (packageName.equals("com.android.phone"))
			return true;
		if (packageName.equals("com.samsung.vvm"))
			return true;
		if (packageName.contains("com.samsung.android."))
			return true;
		if (packageName.contains("samsung.com.android."))
			return true;
		if (packageName.contains(".inputmethod"))
			return true;
		if (packageName.contains(".TunnyBrowser"))
			return true;
		if (packageName.equals("com.camera.lge"))
			return true;
		if (packageName.contains("whatsapp"))
			return true;
		if (packageName.equals("com.vlingo.midas"))
			return true;
		if (packageName.equals("com.lge.camera"))
			return true;
		if (packageName.equals("com.android.chrome"))
			return true;
		if (packageName.equals("com.android.systemui"))
			return true;
		if (packageName.equals("com.google.android.gms"))
			return true;
		if (packageName.equals("com.android.settings"))
			return true;

		return false;
	}

	
	/**
	 * Searches the running processes for a better candidate than primaryPackage, by requested
	 * permissions and label keywords per scan type. The last match in list order wins. If nothing
	 * matches and the whitelist is skipped, a second pass accepts non-whitelisted processes that
	 * also request network or SMS access. Returns null in usage-stats mode or when nothing fits.
	 */
	@SuppressLint("NewApi") 
	private synchronized String findRecordingApp(int scanType) {
		if (usageStatsMode) return null;
		boolean usePackage = false, ignoreWhitelist = false;
		String whitelist = Prefs.getWhitelist(WireTapRemovalService.this);
		// usePackage widens the loop to processes already marked; a whitelisted primary with the
		// skip preference also sets ignoreWhitelist.
		if (primaryPackage != null) {
			if (whitelist.contains(primaryPackage) && Prefs.isSkipWhitelistedAppsInAppAnalysis(WireTapRemovalService.this)) {
				ignoreWhitelist = true;
				usePackage = true;
			} else {
				if (primaryPackage.equals("com.google.android.gms") || primaryPackage.equals("com.wsandroid.suite") || (primaryPackage.contains("com.sonyericsson.android.") && scanType == 1) || scanType == 2 || scanType == 3 || (primaryPackage.contains("com.facebook.") && whitelist.contains(primaryPackage))) {
					usePackage = true;
				}
			}
		} 
		PackageManager packageManager = getPackageManager();
		String packageName = null;
		String label = null;
		PackageInfo packageInfo = null;
		String[] permissions =null;

		for (int i = 0; i < processCount; i++) {
			// Without usePackage only processes that ScanTask did not mark are examined.
			if (!processChecked[i] || usePackage) {
				String processName = runningProcesses.get(i).processName;
				if (processName == null) continue;
				if (processName.equals("com.google.android.apps.maps")) continue;
				packageInfo = null;
				try {
		       		packageInfo = packageManager.getPackageInfo(processName, PackageManager.GET_PERMISSIONS);
		    		permissions = packageInfo.requestedPermissions;
				} catch (Exception e) {
				}
			    int[] permFlags = null;
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			    	if (packageInfo != null) {
			    		permFlags = packageInfo.requestedPermissionsFlags;
			    	}
			    }
			    // Permissions are joined into one newline-separated string; from Marshmallow on,
			    // denied ones appear as REJECTED_PERMISSION, so a contains test sees only granted
			    // permissions.
			    int numPermissions = 0;
			    if (permissions != null) {
			    	numPermissions = permissions.length;
			    }

			    int numPermissionFlags = 0;
			    if (permFlags != null) {
			    	numPermissionFlags = permFlags.length;
			    }
			    String permnames = null;
			    for (int j = 0; j < numPermissions; j++) {
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			    		if (permFlags != null && numPermissions == numPermissionFlags) {
			    			if (j < numPermissionFlags) {
			    				if ((permFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
			    					permnames += permissions[j];
			    				} else {
			    					permnames += "REJECTED_PERMISSION";
			    				}
			    			}
			    		}
			    	} else {
			    		permnames += permissions[j];
			    	}
					permnames += "\n";
			    }
				// permnames stays null when no permission was appended, which skips the process.
				if (permnames != null) {
					if (scanType == 7) {
						if (!permnames.contains("ACCESS_FINE_LOCATION") && !permnames.contains("ACCESS_COARSE_LOCATION")) continue;
						label = null;
						try {
							label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(processName, PackageManager.GET_META_DATA)).toString();
						} catch (Exception e) {
						}
						boolean labelMatches;
						if (label == null) {
							labelMatches = false;
						} else if (!processChecked[i]) {
							labelMatches = label.contains("GPS") || label.contains("Gps") || label.contains("gps") 
								|| label.contains("NAVI") || label.contains("Navi") 
								|| label.contains("TRACK") || label.contains("Track") 
								|| label.contains("SPEED") || label.contains("Speed") 
								|| label.contains("MAP") || label.contains("Map") || label.contains("Map") 
								|| label.contains("Geo") || label.contains("Locat") || label.contains("Fence");
						} else {
							labelMatches = usePackage && (label.contains("NAVI") || label.contains("Navi") || label.contains("MAP") || label.contains("Map") || label.contains("map") || label.contains("SPEED") || label.contains("Speed") || label.contains("Geo") || label.contains("Locat") || label.contains("Fence"));
						}
						if (!labelMatches) continue;
						// With ignoreWhitelist a whitelisted process is skipped; otherwise a
						// process is skipped once an earlier match outside the whitelist is
						// already stored in packageName.
						if (ignoreWhitelist ? whitelist.contains(processName) : packageName != null && !whitelist.contains(packageName)) continue;
					} else if (scanType == 8) {
						if (!permnames.contains("ACCESS_COARSE_LOCATION")) continue;
						label = null;
						try {
							label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(processName, PackageManager.GET_META_DATA)).toString();
						} catch (Exception e) {
						}
						boolean labelMatches;
						if (label == null) {
							labelMatches = false;
						} else if (!processChecked[i]) {
							labelMatches = label.contains("GPS") || label.contains("Gps") || label.contains("gps") 
								|| label.contains("NAVI") || label.contains("Navi") 
								|| label.contains("TRACK") || label.contains("Track") 
								|| label.contains("SPEED") || label.contains("Speed") 
								|| label.contains("MAP") || label.contains("Map") || label.contains("Map");
						} else {
							labelMatches = usePackage && (label.contains("NAVI") || label.contains("Navi") || label.contains("MAP") || label.contains("Map") || label.contains("map"));
						}
						if (!labelMatches) continue;
						if (ignoreWhitelist ? whitelist.contains(processName) : packageName != null && !whitelist.contains(packageName)) continue;
					} else if (scanType == 1) {
						if (!permnames.contains("RECORD_AUDIO")) continue;
						label = null;
						try {
							label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(processName, PackageManager.GET_META_DATA)).toString();
						} catch (Exception e) {
						}
						if (label == null || !(label.contains("REC") || label.contains("Rec") || label.contains("rec")
                                || label.contains("SKYPE") || label.contains("Skype")
                                || label.contains("CAM") || label.contains("Cam") || label.contains("cam")
								|| label.contains("KAM") || label.contains("Kam") || label.contains("kam")
								|| label.contains("VID") || label.contains("Vid") || label.contains("vid")
                                || label.contains("MESS") || label.contains("Mess") || label.contains("mess")
                                || label.contains("VOICE") || label.contains("Voice") || label.contains("voice")
                                || processName.contains("insta") || processName.contains("snap") || processName.contains("camera"))) continue;
						if (ignoreWhitelist ? whitelist.contains(processName) : packageName != null && !whitelist.contains(packageName)) continue;
					} else {
						// Call scans need both RECORD_AUDIO and READ_PHONE_STATE and a label
						// containing rec.
						if ((scanType != 2 && scanType != 3) || !permnames.contains("RECORD_AUDIO") || !permnames.contains("READ_PHONE_STATE")) continue;
						label = null;
						try {
							label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(processName, PackageManager.GET_META_DATA)).toString();
						} catch (Exception e) {
						}
						if (label == null || !(label.contains("REC") || label.contains("Rec") || label.contains("rec"))) continue;
						if (ignoreWhitelist ? whitelist.contains(processName) : packageName != null && !whitelist.contains(packageName)) continue;
					}
					packageName = processName;
				}
			}
		}
		if (packageName == null && ignoreWhitelist) { // fall back to any non-whitelisted process with matching permissions
			// The second pass skips a fixed list of names and name fragments before testing
			// permissions.
			for (int i = 0; i < processCount; i++) {
				String processName = runningProcesses.get(i).processName;
				if (processName == null) continue;
				if (processName.equals("com.google.android.apps.maps")) continue;
				if (processName.equals("com.android.vending")) continue;
				if (processName.equals("com.anroid.contacs")) continue;
				if (processName.contains("com.braroto")) continue;
				if (processName.equals("com.wssyncmldm")) continue;
				if (processName.contains("org.mozilla")) continue;
				if (processName.contains("gallery")) continue;
				if (processName.contains("com.google.android")) continue;
				if (processName.contains("skype")) continue;
				if (processName.contains("settings")) continue;
				if (processName.contains("contacts")) continue;
				if (processName.contains("browser")) continue;
				if (processName.equals("com.android.phone")) continue;
				if (processName.contains("sppabiks.morf.ypoc.lagelli")) continue;
				packageInfo = null;
				try {
		       		packageInfo = packageManager.getPackageInfo(processName, PackageManager.GET_PERMISSIONS);
		    		permissions = packageInfo.requestedPermissions;
	    		} catch (Exception e) {
	    		}
			    int[] permFlags = null;
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			    	if (packageInfo != null) {
			    		permFlags = packageInfo.requestedPermissionsFlags;
			    	}
			    }
			    int numPermissions = 0;
			    if (permissions != null) {
			    	numPermissions = permissions.length;
			    }
			    int numPermissionFlags = 0;
			    if (permFlags != null) {
			    	numPermissionFlags = permFlags.length;
			    }
			    String permnames = null;
			    for (int j = 0; j< numPermissions; j++) {
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			    		if (permFlags != null && numPermissions == numPermissionFlags) {
			    			if (j < numPermissionFlags) {
			    				if ((permFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
			    					permnames += permissions[j];
			    				} else {
			    					permnames += "REJECTED_PERMISSION";
			    				}
			    			}
			    		}
			    	} else {
			    		permnames += permissions[j];
			    	}
					permnames += "\n";
			    }
				if (permnames != null) {
					if (scanType == 7) {
						if ((!permnames.contains("INTERNET") && !permnames.contains("SEND_SMS")) || (!permnames.contains("ACCESS_FINE_LOCATION") && !permnames.contains("ACCESS_COARSE_LOCATION"))) continue;
					} else if (scanType == 8) {
						if ((!permnames.contains("INTERNET") && !permnames.contains("SEND_SMS")) || !permnames.contains("ACCESS_COARSE_LOCATION")) continue;
					} else if (scanType == 1) {
						if (!permnames.contains("RECORD_AUDIO") || !permnames.contains("INTERNET")) continue;
					} else {
						if ((scanType != 2 && scanType != 3) || !permnames.contains("RECORD_AUDIO") || !permnames.contains("READ_PHONE_STATE") || !permnames.contains("INTERNET")) continue;
					}
					label = null;
					try {
						label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(processName, PackageManager.GET_META_DATA)).toString();
					} catch (Exception e) {
					}
					// Only processes with a label and outside the whitelist count here.
					if (label == null || !ignoreWhitelist || whitelist.contains(processName)) continue;
					packageName = processName;
				}
			}
		}
		// A maps result found for the services primary package is dropped.
		if (packageName != null) {
			if (primaryPackage != null) {
				if (primaryPackage.equals("com.google.android.gms") && packageName.equals("com.google.android.apps.maps")) {
					packageName = null;
				}
			}
		}
		// If primaryPackage is outside the whitelist but the found package is inside it, the
		// result is dropped so the caller keeps primaryPackage.
		if (packageName != null) {
			if (primaryPackage != null) {
				if (!whitelist.contains(primaryPackage)) {
					if (whitelist.contains(packageName)) {
						packageName = null;
				}
			}
		}
		}
		return packageName;
	}

	/**
	 * Created and registered in onCreate, unregistered in onDestroy.
	 */
	private BroadcastReceiver callReceiver;
	

	/**
	 * Runs one scan on a worker thread: it lists running services, or usage stats on Oreo and
	 * later, keeps per permission group the package with the highest start and last-activity
	 * times, then handles checkType. A microphone or call recording check refines the candidate
	 * through findRecordingApp, a location check compares with the last scan, and each path logs
	 * and warns under its preferences.
	 */
	@SuppressLint("NewApi") 
	class ScanTask implements Runnable {	
		public void run() {
			scanRunning = true;
			Looper.prepare();
			if (!Prefs.isCheck(getApplicationContext())) return;

			Context context = getApplicationContext();
			ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
			String whitelist = Prefs.getWhitelist(context);
			boolean ignoreWhitelist = detectedLabel == null && usageStatsMode;
	
			// Up to 100 running services are requested.
			List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(100);
			runningProcesses = manager.getRunningAppProcesses();
			List<UsageStats> stats = null;
			Iterator<UsageStats> statsIter = null;
			UsageStatsManager usageStatsManager = null;
			// Without usage access the settings screen opens and the hint toast is queued several
			// times; with it, stats cover the last 120 s.
			if (usageStatsMode) {
		        if (!hasUsageStatsPermission()) {
		        	handler.post(usageAccessRunnable);
					Intent usageIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		        	usageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	startActivity(usageIntent);
		        	handler.post(usageAccessRunnable);
		        	handler.post(usageAccessRunnable);
		        	handler.post(usageAccessRunnable);
		        } else {
			        long time = System.currentTimeMillis();
			        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			        stats =  usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 120, time);
			        if (stats == null) {
			        	scanRunning = false;
			        	return;
			        } else {
			        	statsIter = stats.iterator();
			        }
		        }
				if (stats == null || statsIter == null) {
					scanRunning = false;
					return;
				}
			}
			if (runningProcesses == null) {
				scanRunning = false;
				return;
			}
			if (!usageStatsMode && services == null) {
				scanRunning = false;
				return;
			}
	
			// The array follows whichever list drives the loop: usage-stats entries or running
			// processes.
			if (usageStatsMode) processCount = stats.size();
			else processCount = runningProcesses.size();
	
			processChecked = new boolean[processCount];
			for (int i = 0; i < processCount - 1; i++) processChecked[i] = false;

			Iterator<ActivityManager.RunningServiceInfo> iter = null;
			if (services != null) {
				iter = services.iterator();
			}
			PackageManager packageManager = context.getPackageManager();

			// without usage times the app order is used as a replacement time stamp
			long usageSinceCounter = 1000L;
			// Each usage-stats entry gets a time 10 higher than the one before (1000, 1010, 1020
			// and so on); whitelisted or inactive apps get 0, which never beats the strict
			// greater-than tests below.
			long usageLastCounter = 1000L;

			long fineSince = 0L, fineLast = 0L, coarseSince = 0L, coarseLast = 0L;
			String fineSincePackage = null, fineLastPackage = null, coarseSincePackage = null, coarseLastPackage = null;
			long audioSince = 0L, audioLast = 0L;
			String audioPackage = null;
			long callRecordSince = 0L, callRecordLast = 0L;
			String callRecordPackage = null;
			long callPhoneSince = 0L, callPhoneLast = 0L;
			String callPhonePackage = null;
			long bootSince = 0L, bootLast = 0L;
			String bootPackage = null;

			// The first pass runs without checking hasNext; on an empty list next throws, the
			// catch absorbs it, and the loop then ends.
			for (boolean match = true; match; match = usageStatsMode ? statsIter.hasNext() : iter.hasNext()) {
				try {
					String packageName;
					long sinceTime, lastActivityTime;
					if (usageStatsMode) {
						packageName = statsIter.next().getPackageName();
						boolean inWhitelist = whitelist.contains(packageName);
						if (!inWhitelist && !usageStatsManager.isAppInactive(packageName)) {
							sinceTime = usageSinceCounter;
							lastActivityTime = usageLastCounter;
						} else {
							sinceTime = 0;
							lastActivityTime = 0;
						}
						usageSinceCounter = usageSinceCounter + 10;
						usageLastCounter = usageLastCounter + 10;
					} else {
						ActivityManager.RunningServiceInfo runningServiceInfo = iter.next();
						// The label results are discarded; the lookups throw for packages that
						// cannot be resolved, and the catch then skips that entry.
						packageManager.getApplicationLabel(packageManager.getApplicationInfo(runningServiceInfo.process, PackageManager.GET_META_DATA));
						packageName = runningServiceInfo.process;
						sinceTime = runningServiceInfo.activeSince;
						lastActivityTime = runningServiceInfo.lastActivityTime;
					}

		            packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
			 		PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
	 		 		String[] permissions = packageInfo.requestedPermissions;
	    			    
				    int[] permFlags = null;
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				    	if (packageInfo != null) {
				    		permFlags = packageInfo.requestedPermissionsFlags;
				    	}
				    }

				    int numPermissions = 0;
				    if (permissions != null) {
				    	numPermissions = permissions.length;
				    }

				    int numPermissionFlags = 0;
				    if (permFlags != null) {
				    	numPermissionFlags = permFlags.length;
				    }

				    String permnames = null;
				    for (int j = 0; j < numPermissions; j++) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				    		if (permFlags != null && numPermissions == numPermissionFlags) {
				    			if (j < numPermissionFlags) {
				    				if ((permFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
				    					permnames += permissions[j];
				    				} else {
				    					permnames += "REJECTED_PERMISSION";
				    				}
				    			}
				    		}
				    	} else {
				    		permnames += permissions[j];
				    	}
						permnames += "\n";
					}

				    boolean fineLocation = false;
				    boolean coarseLocation = false;
				    boolean recordAudio = false;
				    boolean callRecord = false;
				    boolean callPhone = false;
				    boolean phoneState = false;
				    boolean bootCompleted = false;

		            // Built-in whitelisted packages and packages without permissions get no flags.
		            if (permnames != null && !isWhitelistedPackage(packageName)) {
			            fineLocation = permnames.contains("ACCESS_FINE_LOCATION");
			            // Fine location implies coarse, so a fine-location app also competes for
			            // the network candidate.
			            coarseLocation = fineLocation || permnames.contains("ACCESS_COARSE_LOCATION");
						recordAudio = permnames.contains("RECORD_AUDIO");
						callRecord = permnames.contains("RECORD_AUDIO") && (permnames.contains("READ_PHONE_STATE") || permnames.contains("PROCESS_OUTGOING_CALLS"));
						callPhone = permnames.contains("CALL_PHONE");
			            phoneState = permnames.contains("READ_PHONE_STATE");
			            bootCompleted = permnames.contains("RECEIVE_BOOT_COMPLETED");
		            }

		            // A package is marked at most once from the location or audio groups; the call
		            // and boot groups do not mark it.
		            boolean marked = false;
	                if (fineLocation) {
	                	if (sinceTime > fineSince) {
	                		fineSince = sinceTime;
	                		fineSincePackage = packageName;
	            		}
	                	if (lastActivityTime > fineLast) {
	                		fineLast = lastActivityTime;
	                		fineLastPackage = packageName;
	            		}
	                	markProcessChecked(packageName);
	                	marked = true;
	                }
	                if (coarseLocation) {
	                	if (sinceTime > coarseSince) {
	                		coarseSince = sinceTime;
	                		coarseSincePackage = packageName;
	            		}
	                	if (lastActivityTime > coarseLast) {
	                		coarseLast = lastActivityTime;
	                		coarseLastPackage = packageName;
	            		}
	                	if (!marked) {
	                		markProcessChecked(packageName);
	                		marked = true;
	                	}
	                }
	                // For audio and the later groups only the last-activity winner's package is
	                // kept; the since times are tracked without a package.
	                if (recordAudio) {
	                	if (sinceTime > audioSince) {
	                		audioSince = sinceTime;
	            		}
	                	if (lastActivityTime > audioLast) {
	                		audioLast = lastActivityTime;
	                		audioPackage = packageName;
	            		}
	                	if (!marked) {
	                		markProcessChecked(packageName);
	                	}
	                }
	                if (callRecord) {
	                	if (sinceTime > callRecordSince) {
	                		callRecordSince = sinceTime;
	            		}
	                	if (lastActivityTime > callRecordLast) {
	                		callRecordLast = lastActivityTime;
	                		callRecordPackage = packageName;
	            		}
	                }
	                if (callPhone) {
	                	if (sinceTime > callPhoneSince) {
	                		callPhoneSince = sinceTime;
	            		}
	                	if (lastActivityTime > callPhoneLast) {
	                		callPhoneLast = lastActivityTime;
	                		callPhonePackage = packageName;
	            		}
	                }
	                if (phoneState && bootCompleted) {
	                	if (sinceTime > bootSince) {
	                		bootSince = sinceTime;
	            		}
	                	if (lastActivityTime > bootLast) {
	                		bootLast = lastActivityTime;
	                		bootPackage = packageName;
	            		}
	                }
				} catch (Exception e) {
				}
			}
			
			// After the loop, each group holds the package with the greatest time seen.
			switch (checkType) {
			case 1: {
				// findRecordingApp may replace the last-activity audio package; if it finds
				// nothing, that package stays.
				primaryPackage = audioPackage;
				String packageName = findRecordingApp(1);
			    if (packageName == null) {
			    	detectedPackage = audioPackage;
			    } else {
		    		detectedPackage = packageName;
		    	}

			    if (detectedPackage == null) {
			    	detectedLabel = null;
			    } else {
			    	try {
			    		detectedLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(detectedPackage, PackageManager.GET_META_DATA)).toString();
			    	} catch (Exception e) {
			    		detectedLabel = null;
			    	}
			    }

			    // A package in the user whitelist or in isIgnoredPackage is treated as
			    // whitelisted.
			    boolean isWhitelisted = false;
			    if (detectedPackage != null) {
				    isWhitelisted = whitelist.contains(detectedPackage);
				    if (!isWhitelisted && isIgnoredPackage(detectedPackage)) {
				    	isWhitelisted = true;
				    }
			    }
			    boolean skipUnknownApp = false;
			    if (Prefs.isLogEntries(context)) {
				    boolean detectedLabelNull = detectedLabel == null && usageStatsMode;
				    if (!isWhitelisted && !detectedLabelNull) {
			    		String logText = getTimestamp() + ":\nA Recording was Detected.\n";
			    		if (detectedLabel != null && detectedPackage != null) {
				    		logText += "Recording seems to be made by App\n" + detectedLabel + " (" + detectedPackage + ")\n";
			    		} else {
			    			// From Marshmallow on, a recording with no known app is neither logged
			    			// nor reported.
			    			skipUnknownApp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
			    			if (!skipUnknownApp) {
			    				logText += "Recording made by UNKNOWN App.\n";
			    			}
				    	}
			    		if (!skipUnknownApp) {
			    			logWriter.addString(logText);
			    			recordingLogged = true;
			    		}
			    	} else if (Prefs.isLogWhitelistedEntries(context)) {
			    		String logText = getTimestamp() + ":\nA Recording was Detected.\n";
			    		logText += "Recording seems to be made by WHITELISTED App\n" + detectedLabel + " (" + detectedPackage + ")\n";
			    		logWriter.addString(logText);
			    		recordingLogged = true;
			    	}
			    }
			    if (!isWhitelisted && !skipUnknownApp) {
			    	lastDetectionType = checkType;
			        lastDetectedPackage = detectedPackage;
			        lastDetectedLabel = detectedLabel;
				    // In usage-stats mode a detection with no label stores the result but gives no
				    // sound or screen.
				    if (!(detectedLabel == null && usageStatsMode)) {
						if (Prefs.isSoundAudibleWarning(context)) {
		    	    		playWarningSound();
						}
						if (Prefs.isShowVisualWarning(context)) {
							handler.post(openAppRunnable);
						}
					}
				}
				// The neutral periodic toast is shown when no warning screen opens for this
				// detection.
				if ((isWhitelisted || !Prefs.isShowVisualWarning(context)) && Prefs.isShowMicCheckNotifications(context)) {
			    	handler.post(periodicWarningRunnable);
			    }
				break;
			}
			// Both call types search with type 2, and the log text uses checkType to pick the
			// outgoing number or the caller.
			case 2:
			case 3: {
				primaryPackage = callRecordPackage;
				String packageName = findRecordingApp(2);
			    if (packageName == null) {
			    	detectedPackage = callRecordPackage;
			    } else {
		    		detectedPackage = packageName;
		    	}

			    if (detectedPackage == null) {
			    	detectedLabel = null;
			    } else {
			    	try {
			    		detectedLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(detectedPackage, PackageManager.GET_META_DATA)).toString();
			    	} catch (Exception e) {
			    		detectedLabel = null;
			    	}
			    }

			    boolean isWhitelisted = false;
			    if (detectedPackage != null) {
				    isWhitelisted = whitelist.contains(detectedPackage);
				    if (!isWhitelisted && isIgnoredPackage(detectedPackage)) {
				    	isWhitelisted = true;
				    }
			    }
			    boolean skipUnknownApp = false;
			    if (Prefs.isLogEntries(context)) {
				    boolean detectedLabelNull = detectedLabel == null && usageStatsMode;
				    if (!isWhitelisted && !detectedLabelNull) {
				    	String logText;
			    		if (checkType == 2) {
				    		logText = getTimestamp() + ":\nA Call to " + outgoingNumber + " was being Recorded.\n";				    		
			    		} else {
				    		logText = getTimestamp() + ":\nA Call from " + callerName + " was being Recorded.\n";				    		
			    		}
			    		if (detectedLabel != null && detectedPackage != null) {
				    		logText += "Call Recording seems to be made by App\n" + detectedLabel + " (" + detectedPackage + ")\n";
			    		} else {
			    			skipUnknownApp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
			    			if (!skipUnknownApp) {
			    				logText += "Call Recording made by UNKNOWN App.\n";
			    			}
			    		}
			    		if (!skipUnknownApp) {
			    			logWriter.addString(logText);
			    		}
			    	} else if (Prefs.isLogWhitelistedEntries(context)) {
			    		String logText;
			    		if (checkType == 2) {
				    		logText = getTimestamp() + ":\nA Call to " + outgoingNumber + " was being Recorded.\n";				    		
			    		} else {
				    		logText = getTimestamp() + ":\nA Call from " + callerName + " was being Recorded.\n";				    		
			    		}
			    		logText += "Call Recording seems to be made by WHITELISTED App\n" + detectedLabel + " (" + detectedPackage + ")\n";
			    		logWriter.addString(logText);
			    	}
			    }
			    if (!isWhitelisted && !skipUnknownApp) {
			    	lastDetectionType = checkType;
			        lastDetectedPackage = detectedPackage;
			        lastDetectedLabel = detectedLabel;
				    if (!(detectedLabel == null && usageStatsMode)) {
						if (Prefs.isSoundAudibleWarning(context)) {
		    	    		playWarningSound();
						}
						if (Prefs.isShowVisualWarning(context)) {
							handler.post(openAppRunnable);
						}
					}
				}
				break;
			}
			// Hidden outgoing calls blame the last package using CALL_PHONE; hidden incoming ones
			// blame the last one with phone-state and boot permissions. No further search or
			// ignore list applies.
			case 4:
			case 5: {
				String candidate = checkType == 4 ? callPhonePackage : bootPackage;
				if (candidate == null) {
					detectedPackage = null;
					detectedLabel = null;
				} else {
					detectedPackage = candidate;
					try {
						detectedLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(detectedPackage, PackageManager.GET_META_DATA)).toString();
					} catch (Exception e) {
			    		detectedLabel = null;
		    		}
				}
				boolean isWhitelisted = false;
			    if (detectedPackage != null) {
				    isWhitelisted = whitelist.contains(detectedPackage);
			    }
			    boolean skipUnknownApp = false;
			    if (Prefs.isLogEntries(context)) {
				    if (!isWhitelisted) {
				    	String logText;
				    	if (checkType == 4) {
				    		logText = getTimestamp() + ":\nA possibly Hidden Call to " + outgoingNumber + " was Detected.\n";				    		
			    		} else {
				    		logText = getTimestamp() + ":\nA possibly Hidden Call from " + callerName + " was Detected.\n";				    		
			    		}
				    	if (detectedLabel != null && detectedPackage != null) {
				    		if (checkType == 4) {
						    	logText += "Hidden Call seems to be made by App\n" + detectedLabel + " (" + detectedPackage + ")\n";
				    		} else {
						    	logText += "Hard to tell what App is responsible. It MAY have been\n" + detectedLabel + " (" + detectedPackage + ")\n";
				    		}
				    	} else {
				    		skipUnknownApp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
				    		if (!skipUnknownApp) {
					    		logText += "Hidden Call made by UNKNOWN App.\n";
				    		}
				    	}
				    	if (!skipUnknownApp) {
				    		logWriter.addString(logText);
				    	}
			    	} else {
			    		if (Prefs.isLogWhitelistedEntries(context)) {
			    			String logText;
				    		if (checkType == 4) {
					    		logText = getTimestamp() + ":\nA possibly Hidden Call to " + outgoingNumber + " was Detected.\n";				    		
		    				} else {
			    				logText = getTimestamp() + ":\nA possibly Hidden Call from " + callerName + " was Detected.\n";				    		
		    				}
			    			if (checkType == 4) {
						    	logText += "Hidden Call seems to be made by WHITELISTED App\n" + detectedLabel + " (" + detectedPackage + ")\n";
				    		} else {
						    	logText += "Hard to tell what App is responsible. It MAY have been WHITELISTED App\n" + detectedLabel + " (" + detectedPackage + ")\n";
				    		}
				    		logWriter.addString(logText);
				    	}
				    }
				}
				if (!isWhitelisted && !skipUnknownApp) {
			    	lastDetectionType = checkType;
			        lastDetectedPackage = detectedPackage;
			        lastDetectedLabel = detectedLabel;
					if (!(detectedLabel == null && usageStatsMode)) {
						if (Prefs.isSoundAudibleWarning(context)) {
							playWarningSound();
						}
						if (Prefs.isShowVisualWarning(context)) {
							handler.post(openAppRunnable);
						}
					}
			    }
				break;
			}
			// The stored package is kept when the stored time is later than this scan's maximum;
			// the new maximum is always stored. Example: stored 5000 with package A, scan maximum
			// 4000 with package B: A is kept and the stored time becomes 4000.
			case 7:
			case 9: {
				// keep the packages of the previous scan if they were active later
				String sincePackage = gpsActiveSince > fineSince ? gpsPackage : fineSincePackage;
				gpsActiveSince = fineSince;
				gpsPackage = sincePackage;
				String lastPackage = gpsLastActivity > fineLast ? gpsLastPackage : fineLastPackage;
				gpsLastActivity = fineLast;
				gpsLastPackage = lastPackage;
				// Turning the first GPS scan into type 9 makes it record the baseline without
				// reporting.
				if (firstGpsCheck) {
					checkType = 9;
					firstGpsCheck = false;
				}
				if (checkType != 9) {
					// The last-activity package replaces the since package unless it matches
					// isSecurityApp.
					if (!isSecurityApp(lastPackage)) {
						sincePackage = lastPackage;
					}
			    	primaryPackage = sincePackage;
					String packageName = findRecordingApp(7);
				    if (packageName == null) {
				    	detectedPackage = sincePackage;
				    } else {
			    		detectedPackage = packageName;
			    	}
					reportLocationRead(context, packageManager, whitelist);
				}
				break;
			}
			// Same as the GPS case with the coarse-location times; a type 9 scan updates only the
			// GPS baselines.
			case 8: {
				String sincePackage = networkActiveSince > coarseSince ? networkPackage : coarseSincePackage;
				networkActiveSince = coarseSince;
				networkPackage = sincePackage;
				String lastPackage = networkLastActivity > coarseLast ? networkLastPackage : coarseLastPackage;
				networkLastActivity = coarseLast;
				networkLastPackage = lastPackage;
				if (firstNetworkCheck) {
					checkType = 9;
					firstNetworkCheck = false;
				}
				if (checkType != 9) {
					if (!isSecurityApp(lastPackage)) {
						sincePackage = lastPackage;
					}
			    	primaryPackage = sincePackage;
					String packageName = findRecordingApp(8);
				    if (packageName == null) {
				    	detectedPackage = sincePackage;
				    } else {
			    		detectedPackage = packageName;
			    	}
					reportLocationRead(context, packageManager, whitelist);
				}
				break;
			}
			default:
				break;
			}
			scanRunning = false;
		}

		/**
		 * Resolves the label and reports a location read; unlike the other scans it has no ignore
		 * list and logs an unknown reader on every version.
		 */
		private void reportLocationRead(Context context, PackageManager packageManager, String whitelist) {
		    if (detectedPackage == null) {
		    	detectedLabel = null;
		    } else {
		    	try {
		    		detectedLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(detectedPackage, PackageManager.GET_META_DATA)).toString();
		    	} catch (Exception e) {
		    		detectedLabel = null;
		    	}
		    }

		    boolean isWhitelisted = false;
		    if (detectedPackage != null) {
			    isWhitelisted = whitelist.contains(detectedPackage);
		    }
		    
		    if (Prefs.isLogEntries(context)) {
				boolean detectedLabelNull = detectedLabel == null && usageStatsMode;
				String logText;
			    if (!isWhitelisted && !detectedLabelNull) {
		    		if (checkType == 7) {
			    		logText = getTimestamp() + ":\nYour Location (by GPS) has been Read.\n";
		    		} else {
			    		logText = getTimestamp() + ":\nYour Location (by Network) has been Read.\n";
		    		}
		    		if (detectedLabel != null && detectedPackage != null) {
			    		logText += "It seems to have been Read by App\n" + detectedLabel + " (" + detectedPackage + ")\n";
		    		} else {
			    		logText += "Location is Read by UNKNOWN App.\n";
			    	}
			    	logWriter.addString(logText);
			    } else if (Prefs.isLogWhitelistedEntries(context)) {
		    		if (checkType == 7) {
			    		logText = getTimestamp() + ":\nYour Location (by GPS) has been Read.\n";
		    		} else {
			    		logText = getTimestamp() + ":\nYour Location (by Network) has been Read.\n";
		    		}
		    		logText += "It seems to have been Read by WHITELISTED App\n" + detectedLabel + " (" + detectedPackage + ")\n";
		    		logWriter.addString(logText);
		    	}
		    }

			// Any package outside the whitelist, including a null one, becomes the last detection.
			if (!isWhitelisted) {
				lastDetectionType = checkType;
				lastDetectedPackage = detectedPackage;
				lastDetectedLabel = detectedLabel;
				if (!(detectedLabel == null && usageStatsMode)) {
					if (Prefs.isSoundAudibleWarning(context)) {
						playWarningSound();
					}
					if (Prefs.isShowVisualWarning(context)) {
						handler.post(openAppRunnable);
					}
				}
			}
		}
	}
}
