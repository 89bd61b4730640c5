/*
 * Drives MainActivity under Robolectric from a launcher intent and checks its three looks
 * (disabled, enabled and warning), what each button does, and the dialogs that stop appearing once
 * dismissed. Each test stores its state before launch: granted permissions, the usage-stats app-op
 * mode, Prefs flags and, for warnings, a real WireTapRemovalService. That service's detection
 * fields are written by reflection, and its binder is registered so the activity's bindService
 * reaches that instance. The main looper is idled after launch and after each dialog click, so
 * posted work has run before any assertion. Delayed finishes are pinned by advancing the looper
 * clock in two steps around the expected delay.
 */
package com.braroto.wiretapremoval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric gives each test a fresh application, so stored preferences and shadow records
     * written in one test do not reach the next.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Uses the package manager's launch intent so the activity starts as the launcher would start
     * it. setup() runs create, start and resume, and the idle runs the dialogs and service starts
     * those steps posted before the caller asserts.
     */
    private MainActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The background is matched by the drawable resource id Robolectric recorded when the drawable
     * was created. This id, together with the three button captions, tells the yellow, green and
     * red looks apart.
     */
    private static void assertLook(MainActivity activity, int background, String left, String middle, String right) {
        LinearLayout frame = activity.findViewById(R.id.mainInnerFrame);
        assertEquals(background, shadowOf(frame.getBackground()).getCreatedFromResId());
        assertEquals(left, text(activity, R.id.left_button));
        assertEquals(middle, text(activity, R.id.middle_button));
        assertEquals(right, text(activity, R.id.right_button));
    }

    /**
     * Grants the three runtime permissions that tests expecting the service to run rely on. The
     * refusal test leaves them out, so that a click on ENABLE asks for them instead.
     */
    private void grantPermissions() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Sets the usage-stats app-op for this package and uid. The enable test uses MODE_DEFAULT and
     * expects the dialog about the Usage Access Settings screen. The launch test uses MODE_ALLOWED
     * and sees the app-identification note instead.
     */
    private void setUsageAccess(int mode) {
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), mode);
    }

    /** The real service, created by Robolectric, answers bindService with its own binder. */
    private ServiceController<WireTapRemovalService> serviceForBinding() {
        // Only create() runs here, so the binder is registered before the activity binds.
        // onStartCommand waits until a test calls startCommand on the returned controller.
        ServiceController<WireTapRemovalService> controller = Robolectric.buildService(WireTapRemovalService.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, WireTapRemovalService.class), controller.get().onBind(null));
        return controller;
    }

    /**
     * Sets up a detection made before the activity opens. The three field names must match the
     * service's own fields, or setField throws. The same instance's binder is registered for
     * binding, so the activity shows the label and package from that instance. The stored warning
     * flag selects the warning look.
     */
    private WireTapRemovalService pendingWarning(int type, String label, String packageName) {
        WireTapRemovalService service = serviceForBinding().get();
        ReflectionHelpers.setField(service, "lastDetectionType", type);
        ReflectionHelpers.setField(service, "lastDetectedLabel", label);
        ReflectionHelpers.setField(service, "lastDetectedPackage", packageName);
        Prefs.setShowWarningScreen(context, true);
        return service;
    }

    /**
     * Reads the message of the most recent dialog only. If a launch shows several dialogs, the
     * earlier ones are not seen here.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The idle after the click lets the dialog's handler, and anything it posts, run before the
     * next assertion.
     */
    private static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the intent targets WireTapRemovalService. The StartedByActivity extra reads as
     * 0 when absent, so a missing extra shows up as a failed equality check instead of an
     * exception.
     */
    private static int startedBy(Intent intent) {
        assertEquals(WireTapRemovalService.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("StartedByActivity", 0);
    }

    @Test
    public void launchWithProtectionOffShowsTheDisabledLook() {
        // With nothing stored, protection counts as off: yellow look, ENABLE caption, and no
        // service started.
        MainActivity activity = launch();
        assertEquals(context.getString(R.string.wiretap_removal_is_disabled), text(activity, R.id.singleLineTextView));
        assertLook(activity, R.drawable.yellowlinesbackground, "ENABLE", "WHITELIST", "SETTINGS");
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void enableWithoutPermissionsRequestsThemAndARefusalGivesTheToast() {
        MainActivity activity = launch();
        activity.findViewById(R.id.left_button).performClick();
        // The permission request uses code 5. The test replays a result for that code with one
        // denial among three grants.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        assertFalse(Prefs.isWiretapRemovalEnabled(context));
        // A single DENIED among the three results is enough to show the refusal toast and keep
        // protection off.
        activity.onRequestPermissionsResult(5, asked, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("You need to grant these Permissions for the App to be able to Run.", ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.isWiretapRemovalEnabled(context));
        assertLook(activity, R.drawable.yellowlinesbackground, "ENABLE", "WHITELIST", "SETTINGS");
    }

    @Test
    public void enableThenDisableStartsBindsAndShutsDownTheService() {
        grantPermissions();
        // Usage access stays at its default, which is why the enable click also shows the
        // usage-access dialog checked below.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        // Registered before launch so that the bind made by the enable click connects to this
        // controller's service.
        ServiceController<WireTapRemovalService> controller = serviceForBinding();
        MainActivity activity = launch();
        activity.findViewById(R.id.left_button).performClick();
        // Lets the service start, the bind and the dialog posted by the click all happen before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.isWiretapRemovalEnabled(context));
        assertEquals(context.getString(R.string.wiretap_removal_is_enabled), text(activity, R.id.singleLineTextView));
        assertLook(activity, R.drawable.greenlinesbackground, "DISABLE", "WHITELIST", "SETTINGS");
        assertTrue(dialogMessage().contains("the Usage Access Settings Screen will be shown"));
        Intent started = shadowOf(context).getNextStartedService();
        // A start from the enable button carries StartedByActivity 1. A launch that finds
        // protection already on gives 2.
        assertEquals(1, startedBy(started));
        assertEquals(1, shadowOf(context).getBoundServiceConnections().size());
        // Robolectric only records the started intent and does not run the service. The test hands
        // the intent to the controller so onStartCommand runs and posts the foreground
        // notification.
        controller.withIntent(started).startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        // The same left button now disables: the stored flag goes off, the look turns yellow, and
        // the bound service leaves the foreground and stops itself.
        activity.findViewById(R.id.left_button).performClick();
        assertFalse(Prefs.isWiretapRemovalEnabled(context));
        assertLook(activity, R.drawable.yellowlinesbackground, "ENABLE", "WHITELIST", "SETTINGS");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void whitelistSettingsAndTheMenuOpenTheirScreens() {
        MainActivity activity = launch();
        activity.findViewById(R.id.middle_button).performClick();
        assertEquals(WhiteListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.right_button).performClick();
        assertEquals(Prefs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // RoboMenu lets onCreateOptionsMenu inflate the real menu, so the settings item can be
        // found by its id and then selected.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertEquals(Prefs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchWithProtectionOnStartsTheServiceAndShowsTheNoteUntilDnsta() {
        grantPermissions();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        serviceForBinding();
        // With protection already stored as on, launching starts the service with
        // StartedByActivity 2 and no button press.
        Prefs.setWiretapRemovalEnabled(context, true);
        MainActivity activity = launch();
        assertEquals(2, startedBy(shadowOf(context).getNextStartedService()));
        assertLook(activity, R.drawable.greenlinesbackground, "DISABLE", "WHITELIST", "SETTINGS");
        assertTrue(dialogMessage().contains("Even if this App in most cases correctly Identifies"));
        // The negative button clears the app-identification flag. A second launch then shows no
        // new dialog, so the latest dialog is still the same object as before.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Prefs.isShowWarningAboutAppIdentification(context));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        launch();
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pendingWarningShowsTheDetectionAndIgnoreClearsIt() {
        // A type 1 detection with a label and a package gives the recording text, with the app
        // shown as "label (package)".
        pendingWarning(1, "Voice Recorder", "com.example.rec");
        MainActivity activity = launch();
        assertEquals(2, startedBy(shadowOf(context).getNextStartedService()));
        assertEquals(context.getString(R.string.warning), text(activity, R.id.singleLineTextView));
        assertLook(activity, R.drawable.redlinesbackground, "IGNORE", "WHITELIST", "UNINSTALL");
        assertEquals("A Recording has been Detected.\n\nThe App Responsible seems to be:\n\nVoice Recorder (com.example.rec)",
                text(activity, R.id.mainTextView));
        assertTrue(dialogMessage().contains("you should WHITELIST it"));
        // On the whitelist tip, the negative button sets the flag that skips that tip.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Prefs.isSkipTipToWhitelistKnownApps(context));

        // On the warning look the left button reads IGNORE. It clears the warning flag at once and
        // finishes the activity only after a delay.
        activity.findViewById(R.id.left_button).performClick();
        assertEquals("Warning IGNORED", ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.isShowWarningScreen(context));
        // The activity is still open at 1400 ms and finishing by 1600 ms in total. A changed delay
        // has to stay inside that window or these two checks fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        // A fresh launch after IGNORE finds no pending warning and shows the disabled look again.
        assertLook(launch(), R.drawable.yellowlinesbackground, "ENABLE", "WHITELIST", "SETTINGS");
    }

    @Test
    public void warningMessagesFollowTheDetectionType() {
        // Type 5 gives the hidden incoming call text, which names the app only as a possibility.
        pendingWarning(5, "Boot Helper", "com.example.boot");
        assertEquals("A Hidden Incoming Call has been Detected.\n\nIt is Hard to tell what App is Responsible\nIt MAY have been:\n\n"
                + "Boot Helper (com.example.boot)", text(launch(), R.id.mainTextView));
        // Type 7 with no label or package gives the location text, which says no app was found.
        // WHITELIST then only shows a toast: the warning flag stays set, and the activity is not
        // finishing even after five seconds.
        pendingWarning(7, null, null);
        MainActivity activity = launch();
        assertEquals("Your Location (by GPS) has just been Read.\n\nThe App responsible cannot be found.\n\n Please Press IGNORE.",
                text(activity, R.id.mainTextView));
        activity.findViewById(R.id.middle_button).performClick();
        assertEquals("PLEASE NOTE:\n\nThere is No App to Whitelist.\nPress IGNORE to continue.", ShadowToast.getTextOfLatestToast());
        assertTrue(Prefs.isShowWarningScreen(context));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void whitelistOnAWarningAppendsTheAppAndCloses() {
        // The whitelist is one string of "label (package)," items, each ending in a comma. The
        // click appends the detected app in the same form after the existing items.
        Prefs.setWhitelist(context, "Other (com.example.other),");
        pendingWarning(4, "Dialer X", "com.example.dialer");
        MainActivity activity = launch();
        activity.findViewById(R.id.middle_button).performClick();
        assertEquals("Other (com.example.other),Dialer X (com.example.dialer),", Prefs.getWhitelist(context));
        assertFalse(Prefs.isShowWarningScreen(context));
        // After WHITELIST the activity is finishing within 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uninstallOnAWarningAsksToDeleteThePackageAndCloses() {
        pendingWarning(2, "Call Rec", "com.example.callrec");
        MainActivity activity = launch();
        activity.findViewById(R.id.right_button).performClick();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        // The uninstall request is an ACTION_DELETE intent whose data is the package: URI of the
        // detected app.
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.callrec", delete.getDataString());
        assertFalse(Prefs.isShowWarningScreen(context));
        // Here the finish comes between 2900 and 3100 ms, later than after IGNORE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installedSimilarAppsAreNamedUntilDnsta() {
        // The dialog lists only packages it finds installed. The first check finds the one
        // installed here, and the second checks that a name not installed here is absent.
        PackageInfo info = new PackageInfo();
        info.packageName = "cz.auradesign.microphoneguard";
        shadowOf(context.getPackageManager()).installPackage(info);
        launch();
        assertTrue(dialogMessage().contains("Disable the following App(s):\n\nMicophone Guard\n"));
        assertFalse(dialogMessage().contains("MoTel"));
        // The negative button stores the flag that stops this dialog from appearing again.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Prefs.isShowWarningAboutUnwantedSimilarApps(context));
    }
}
