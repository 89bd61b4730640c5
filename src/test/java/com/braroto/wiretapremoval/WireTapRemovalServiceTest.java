/*
 * Runs WireTapRemovalService under Robolectric from the broadcasts and start intents that reach
 * it. It checks what the service logs, which app it names, and the warning it leaves for
 * MainActivity. Each broadcast goes through the app's receivers, and the start it causes is handed
 * to one controller, so one service instance keeps its state across a test. Detections that name
 * an app finish on a scan thread, which the test waits for through the scanRunning field before
 * idling the main looper. Installed apps with granted permissions and recent usage, active
 * recordings, call state, last known locations and screen state are all set through Robolectric
 * shadows.
 */
package com.braroto.wiretapremoval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WireTapRemovalServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Built by the first startService and reused after that, so each later start reaches
     * onStartCommand of the same instance, as repeated starts do on Android.
     */
    private ServiceController<WireTapRemovalService> controller;
    private WireTapRemovalService service;
    /**
     * Reads the log the service writes, for checks on entry text and counts.
     */
    private final SharedStringList log = new SharedStringList(RuntimeEnvironment.getApplication());

    /**
     * Runs before every test. Tests that need protection off or a permission missing change this
     * afterwards.
     */
    @Before
    public void grantPermissions() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        Prefs.setWiretapRemovalEnabled(context, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a broadcast as the system would and returns the service start it led to, if any. */
    private Intent broadcast(Intent intent) {
        context.sendBroadcast(intent);
        idle();
        // Null when the broadcast started no service.
        return shadowOf(context).getNextStartedService();
    }

    /** Creates the service the first time, then hands it each start intent, as Android does. */
    private void startService(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(WireTapRemovalService.class, intent).create();
            service = controller.get();
        }
        // startCommand runs onStartCommand with this intent, and the idle then runs whatever it
        // posted to the main looper.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void bootWithScreen(boolean screenOn) {
        // The screen state is set before the boot start, so the service's first start runs with
        // it.
        shadowOf(context.getSystemService(PowerManager.class)).setIsScreenOn(screenOn);
        startService(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    /** An installed app with its permissions granted, used within the last two minutes. */
    private void installUsedApp(String packageName, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = permissions;
        // Every requested permission is flagged as granted. Usage stats put the first use 60000 ms
        // before now and the last use at now.
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(context.getPackageManager()).installPackage(info);
        long now = System.currentTimeMillis();
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(now - 60000).setLastTimeStamp(now).build());
    }

    /** Waits for the scan thread that the last step started, then runs what it posted. */
    private void awaitScan() throws InterruptedException {
        // Polls up to 300 times, 10 ms apart (about 3 s). It stops once the scan has been seen
        // running and has then ended, or after 150 polls if it was never seen running, since a
        // scan may finish before the first poll or never start. The final idle runs what the scan
        // thread posted.
        boolean seen = false;
        for (int i = 0; i < 300; i++) {
            boolean running = ReflectionHelpers.getField(service, "scanRunning");
            if (running) seen = true;
            else if (seen || i > 150) break;
            Thread.sleep(10);
        }
        idle();
    }

    private String lastLogEntry() {
        // Takes the entry at the end of the stored list, or null when the log is empty.
        return log.size() == 0 ? null : log.getString(log.size() - 1);
    }

    /**
     * Every line must appear in the same newest entry. The entry itself is the failure message, so
     * a failure prints it.
     */
    private void assertLogged(String... lines) {
        String entry = lastLogEntry();
        for (String line : lines) {
            assertTrue(entry, entry != null && entry.contains(line));
        }
    }

    /**
     * A pending warning has three parts: the stored flag, the package and type readable from the
     * service, and MainActivity started to show it.
     */
    private void assertWarningPendingFor(String packageName, int type) {
        assertTrue(Prefs.isShowWarningScreen(context));
        assertEquals(packageName, service.getLastDetectedPackage());
        assertEquals(type, service.getLastDetectionType());
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Boolean values are stored as booleans and all others as strings.
     */
    private void setPref(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    private void tick() {
        // Calls the service's timer receiver directly with the check-period action, so each call
        // acts as one periodic check with no schedule to wait for.
        service.timerReceiver.onReceive(service, new Intent("WIRE_TAP_REMOVAL_CHECK_PERIOD"));
    }

    private void setRecording(boolean active) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Sets the active recording list to one microphone recording, or to none.
        shadowOf(audio).setActiveRecordingConfigurations(active
                ? Collections.singletonList(shadowOf(audio).createActiveRecordingConfiguration(
                        1, MediaRecorder.AudioSource.MIC, "com.example.rec"))
                : Collections.emptyList(), false);
    }

    private static String notificationTitle(WireTapRemovalService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void bootStartsTheServiceOnlyWithProtectionOn() {
        // Both boot actions start the service with StartedByActivity 3. With protection off, the
        // boot broadcast starts nothing.
        Intent started = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(3, started.getIntExtra("StartedByActivity", 0));
        assertEquals(3, broadcast(new Intent("android.intent.action.QUICKBOOT_POWERON")).getIntExtra("StartedByActivity", 0));
        Prefs.setWiretapRemovalEnabled(context, false);
        assertNull(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    @Test
    public void startShowsTheNotificationSchedulesTheCheckAndShutdownEndsIt() {
        bootWithScreen(true);
        assertEquals("WireTap Removal Enabled", notificationTitle(service));
        assertTrue(service.isMonitoring());
        // shutdown takes the service out of the foreground, stops it and ends monitoring.
        service.shutdown();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.isMonitoring());

        Prefs.setWiretapRemovalEnabled(context, false);
        // A start with StartedByActivity 2 and protection off still goes to the foreground, but
        // with the disabled title.
        WireTapRemovalService disabled = Robolectric.buildService(WireTapRemovalService.class,
                new Intent().putExtra("StartedByActivity", 2)).create().startCommand(0, 1).get();
        assertEquals("WireTap Removal Disabled", notificationTitle(disabled));
    }

    @Test
    public void startWithoutPermissionsWarnsAndStops() {
        // Denying just one of the three permissions gives the toast, a self-stop and no foreground
        // notification.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WireTapRemovalService stopped = Robolectric.buildService(WireTapRemovalService.class,
                new Intent().putExtra("StartedByActivity", 1)).create().startCommand(0, 1).get();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("This App cannot run without Permissions"));
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        assertNull(shadowOf(stopped).getLastForegroundNotification());
    }

    @Test
    public void hiddenOutgoingCallWithTheScreenOffNamesTheCallingApp() throws Exception {
        installUsedApp("com.example.dialspy", "Dialer Spy", Manifest.permission.CALL_PHONE, Manifest.permission.INTERNET);
        installUsedApp("com.example.known", "Known Dialer", Manifest.permission.CALL_PHONE);
        // Two recently used apps can place calls. The whitelisted one is passed over, so the other
        // one is named.
        Prefs.setWhitelist(context, "Known Dialer (com.example.known),");
        bootWithScreen(false);
        Intent started = broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
        // An outgoing call start carries StartedByActivity 6, and its number appears in the log
        // line.
        assertEquals(6, started.getIntExtra("StartedByActivity", 0));
        startService(started);
        awaitScan();
        assertLogged("A possibly Hidden Call to 5550100 was Detected.\n",
                "Hidden Call seems to be made by App\nDialer Spy (com.example.dialspy)\n");
        // With the screen off, the outgoing call gives a type 4 warning for the calling app.
        assertWarningPendingFor("com.example.dialspy", 4);
    }

    @Test
    public void outgoingCallsOfWhitelistedAppsOrWithTheScreenOnGiveNoWarning() throws Exception {
        installUsedApp("com.example.known", "Known Dialer", Manifest.permission.CALL_PHONE);
        Prefs.setWhitelist(context, "Known Dialer (com.example.known),");
        bootWithScreen(false);
        // First call: the screen is off, but the only recent calling app is whitelisted, so
        // nothing is logged.
        startService(broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100")));
        awaitScan();
        Prefs.setWhitelist(context, "");
        // Second call: the whitelist is empty but the user is marked present, and still no entry
        // or warning results.
        Prefs.setScreenOnUserPresent(context, true);
        startService(broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550101")));
        awaitScan();
        assertNull(lastLogEntry());
        assertFalse(Prefs.isShowWarningScreen(context));
    }

    /** Sends PHONE_STATE for a call state to the receiver the service registered, and hands on its start. */
    private int phoneState(int state, String number) {
        // The shadow call state is set before the broadcast. The start the broadcast causes is
        // then run, so it must not be null.
        shadowOf(context.getSystemService(TelephonyManager.class)).setCallState(state, number);
        Intent started = broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        startService(started);
        return started.getIntExtra("StartedByActivity", 0);
    }

    @Test
    public void screenOffAfterTheUserWasPresentLeavesTheScreenOff() {
        bootWithScreen(true);
        startService(broadcast(new Intent(Intent.ACTION_USER_PRESENT)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(context.getSystemService(PowerManager.class)).setIsScreenOn(false);
        // Picks the registered receiver whose filter has USER_PRESENT and calls it directly with
        // SCREEN_OFF, with the screen already set off.
        BroadcastReceiver callReceiver = shadowOf(context).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_USER_PRESENT)).findFirst().get().broadcastReceiver;
        callReceiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_OFF));
        // The start caused by the screen-off is run. Two seconds later, the user-present flag must
        // be cleared.
        startService(shadowOf(context).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(Prefs.isScreenOnUserPresent(context));
    }

    @Test
    public void callRungSilentlyWithTheScreenOffIsScannedAsHidden() throws Exception {
        installUsedApp("com.example.boot", "Boot Helper", Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
        bootWithScreen(false);
        // With a silent ringer and the screen off, ringing, off-hook and idle give starts 7, 8 and
        // 9. After idle, the scan names the app with phone-state permission as a possible source,
        // with type 5.
        context.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(7, phoneState(TelephonyManager.CALL_STATE_RINGING, "5550199"));
        assertEquals(8, phoneState(TelephonyManager.CALL_STATE_OFFHOOK, null));
        assertEquals(9, phoneState(TelephonyManager.CALL_STATE_IDLE, null));
        awaitScan();
        assertLogged("A possibly Hidden Call from 5550199 was Detected.\n",
                "Hard to tell what App is responsible. It MAY have been\nBoot Helper (com.example.boot)\n");
        assertWarningPendingFor("com.example.boot", 5);
    }

    @Test
    public void recordedCallsNameTheRecordingApp() throws Exception {
        installUsedApp("com.example.callrec", "Call Rec", Manifest.permission.RECORD_AUDIO,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        bootWithScreen(true);
        // An active recording during an incoming call gives type 3 for the recording app. The test
        // waits 4 s before the scan.
        setRecording(true);
        phoneState(TelephonyManager.CALL_STATE_RINGING, "5550142");
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        awaitScan();
        assertLogged("A Call from 5550142 was being Recorded.\n",
                "Call Recording seems to be made by App\nCall Rec (com.example.callrec)\n");
        assertWarningPendingFor("com.example.callrec", 3);
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);

        // An outgoing call to a new number with the same recording, followed by a 10 s wait, logs
        // a recorded outgoing call and leaves type 2.
        startService(broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550143")));
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitScan();
        assertLogged("A Call to 5550143 was being Recorded.\n", "Call Rec (com.example.callrec)");
        assertEquals(2, service.getLastDetectionType());
    }

    @Test
    public void micRecordingOnATimerTickNamesTheRecordingAppOncePerRecording() throws Exception {
        installUsedApp("com.example.voice", "Voice Memo", Manifest.permission.RECORD_AUDIO);
        bootWithScreen(true);
        setRecording(true);
        // The first tick with a recording logs it and warns with type 1. A second tick during the
        // same recording adds no entry. A tick with no recording lets the next recording be logged
        // again, which brings the count to 2.
        tick();
        awaitScan();
        assertLogged("A Recording was Detected.\n", "Recording seems to be made by App\nVoice Memo (com.example.voice)\n");
        assertWarningPendingFor("com.example.voice", 1);
        tick();
        awaitScan();
        assertEquals(1, log.size());
        setRecording(false);
        tick();
        awaitScan();
        setRecording(true);
        tick();
        awaitScan();
        assertEquals(2, log.size());
    }

    @Test
    public void micRecordingByAWhitelistedOrIgnoredAppGivesNoWarning() throws Exception {
        installUsedApp("com.whatsapp", "WhatsApp", Manifest.permission.RECORD_AUDIO);
        installUsedApp("com.example.voice", "Voice Memo", Manifest.permission.RECORD_AUDIO);
        Prefs.setWhitelist(context, "Voice Memo (com.example.voice),");
        bootWithScreen(true);
        setRecording(true);
        // Neither recent recording-capable app gives a warning: one is whitelisted and the other
        // is passed over. The tick only shows the periodic-check toast.
        tick();
        awaitScan();
        assertNull(lastLogEntry());
        assertFalse(Prefs.isShowWarningScreen(context));
        assertEquals("WireTap Removal Periodic Check.", ShadowToast.getTextOfLatestToast());
    }

    private void setLastKnownLocation(String provider, double latitude) {
        // The longitude is fixed at 10.0, so only the latitude changes between calls, and the time
        // is now.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(10.0);
        location.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(provider, location);
    }

    @Test
    public void aChangedLocationAfterTheBaselineNamesTheReadingApp() throws Exception {
        installUsedApp("com.example.tracker", "Family Tracker", Manifest.permission.ACCESS_FINE_LOCATION);
        bootWithScreen(true);
        // The first location seen is a baseline, so two ticks at 50.0 log nothing. Only the move
        // to 50.1 is logged as a read, named after the app with fine location, with type 7.
        setLastKnownLocation(LocationManager.GPS_PROVIDER, 50.0);
        tick();
        awaitScan();
        tick();
        awaitScan();
        assertNull(lastLogEntry());
        setLastKnownLocation(LocationManager.GPS_PROVIDER, 50.1);
        tick();
        awaitScan();
        assertLogged("Your Location (by GPS) has been Read.\n",
                "It seems to have been Read by App\nFamily Tracker (com.example.tracker)\n");
        assertWarningPendingFor("com.example.tracker", 7);
    }

    @Test
    public void aChangedNetworkLocationNamesTheAppWithCoarseLocation() throws Exception {
        installUsedApp("com.example.weather", "Weather Now", Manifest.permission.ACCESS_COARSE_LOCATION);
        bootWithScreen(true);
        // A network location moving from 40.0 to 40.2 is logged as a read by the app with coarse
        // location, with type 8.
        setLastKnownLocation(LocationManager.NETWORK_PROVIDER, 40.0);
        tick();
        awaitScan();
        setLastKnownLocation(LocationManager.NETWORK_PROVIDER, 40.2);
        tick();
        awaitScan();
        assertLogged("Your Location (by Network) has been Read.\n", "Weather Now (com.example.weather)");
        assertEquals(8, service.getLastDetectionType());
    }

    @Test
    public void rootCheckOnAPhoneThatIsNotRootedSaysSo() throws Exception {
        // With release-keys build tags, a tick that follows enabling stealth-SMS detection leads
        // to the not-rooted toast. The toast is shown off the first idle, so the loop polls up to
        // 300 times, 10 ms apart, idling each time.
        ShadowBuild.setTags("release-keys");
        bootWithScreen(true);
        setPref("stealth_sms_detection_enabled", true);
        tick();
        for (int i = 0; i < 300 && !ShadowToast.showedToast("PLEASE NOTE:\n\nYour Phone is NOT ROOTED!"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(ShadowToast.showedToast("PLEASE NOTE:\n\nYour Phone is NOT ROOTED!"));
    }

    @Test
    public void startStopBroadcastSchedulesOrCancelsTheCheck() {
        bootWithScreen(true);
        // A period of 0 cancels monitoring. A period of 30 schedules it, and after 30 s a
        // check-period broadcast has been sent. Turning off both mic and location detection
        // cancels it again, even with a period set.
        setPref("periodic_mic_check", "0");
        service.startStopReceiver.onReceive(service, new Intent("WIRE_TAP_REMOVAL_START_OR_STOP_TIMER"));
        assertFalse(service.isMonitoring());
        setPref("periodic_mic_check", "30");
        service.startStopReceiver.onReceive(service, new Intent("WIRE_TAP_REMOVAL_START_OR_STOP_TIMER"));
        assertTrue(service.isMonitoring());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(i -> "WIRE_TAP_REMOVAL_CHECK_PERIOD".equals(i.getAction())));
        setPref("mic_recording_detection_enabled", false);
        setPref("location_detection_enabled", false);
        service.startStopReceiver.onReceive(service, new Intent("WIRE_TAP_REMOVAL_START_OR_STOP_TIMER"));
        assertFalse(service.isMonitoring());
    }

    @Test
    public void restartBySystemLogsTheOverloadAndFollowsTheAutoDisableSetting() {
        WireTapRemovalService restarted = Robolectric.buildService(WireTapRemovalService.class).create().get();
        // onStartCommand with a null intent runs the restart path. With auto-disable left as
        // stored, it logs the overload and turns hidden-call detection off. With auto-disable off,
        // it logs only the false-detection note and keeps detection on.
        restarted.onStartCommand(null, 0, 1);
        assertLogged("System Overload: Service Unexpectedly Restarted.\nDetection of Hidden Calls Disabled.\n");
        assertFalse(Prefs.isHiddenCallDetectionEnabled(context));

        Prefs.setHiddenCallDetectionEnabled(context, true);
        Prefs.setAutoDisableHiddenCallsOnOverload(context, false);
        restarted.onStartCommand(null, 0, 2);
        assertLogged("May cause False Detection of Hidden Calls.\n");
        assertTrue(Prefs.isHiddenCallDetectionEnabled(context));
    }

    @Test
    public void scanWithoutUsageAccessOpensItsSettings() throws Exception {
        // With usage access at its default, the scan after a tick opens the usage access settings
        // and toasts the steps to enable it.
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_DEFAULT);
        bootWithScreen(true);
        setRecording(true);
        tick();
        awaitScan();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());
        assertEquals("For this app to work, you need to:\n\n1. Click on WireTap and Spy Removal, and\n\n2. Set Permit usage access to On.",
                ShadowToast.getTextOfLatestToast());
    }
}
