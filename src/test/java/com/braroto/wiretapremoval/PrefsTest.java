/*
 * Opens the Prefs settings activity under Robolectric and checks five things: every listed key is
 * on screen, the static getters read back what the widgets store, three entries open their
 * screens, the prompt shown depends on the stored opening count, and leaving after a change sends
 * the timer broadcast. Tests either change a widget after open() and read the value through a
 * static Prefs getter on the application context, or store a value through a static setter before
 * open().
 */
package com.braroto.wiretapremoval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Each key must resolve with findPreference. A key renamed in the preference screen but not
     * here fails the first test, with that key as the failure message.
     */
    private static final String[] SETTINGS = {"mic_recording_detection_enabled", "periodic_mic_check",
            "show_mic_check_notifications", "mic_recording_visual_warning_enabled", "phone_recording_detection_enabled",
            "hidden_call_detection_enabled", "hidden_incoming_call_detection_enabled", "hidden_outgoing_call_detection_enabled",
            "hidden_call_detection_sensibility", "auto_disable_detection_of_hidden_calls_at_overload",
            "location_detection_enabled", "stealth_sms_detection_enabled", "stealth_sms_visual_warning_enabled",
            "stealth_sms_audible_warning_enabled", "stealth_sms_log_entry_enabled", "show_visual_warning",
            "sound_audible_warning", "log_entries", "log_whitelisted_entries", "skip_whitelisted_apps_in_app_analysis"};

    /**
     * The idle runs the prompt dialogs that opening may post, so tests can read them straight
     * away.
     */
    private static Prefs open() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return prefs;
    }

    private static String startedClass(Prefs prefs) {
        return shadowOf(prefs).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Picks out only the start-or-stop-timer broadcasts from everything the application has sent,
     * so other broadcasts do not change the counts.
     */
    private List<Intent> timerBroadcasts() {
        return shadowOf(context).getBroadcastIntents().stream()
                .filter(i -> "WIRE_TAP_REMOVAL_START_OR_STOP_TIMER".equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void everySettingIsShownAndReadBackByTheGetters() {
        Prefs prefs = open();
        for (String key : SETTINGS) {
            assertNotNull(key, prefs.findPreference(key));
        }
        // In this test environment the entry is disabled and its summary says it is unavailable
        // from Android 6 on.
        Preference logWhitelisted = prefs.findPreference("log_whitelisted_entries");
        assertFalse(logWhitelisted.isEnabled());
        assertEquals("(Unavailable for Android 6 and Higher)", logWhitelisted.getSummary());

        ((CheckBoxPreference) prefs.findPreference("stealth_sms_detection_enabled")).setChecked(true);
        assertTrue(Prefs.isStealthSmsDetectionEnabled(context));
        EditTextPreference period = (EditTextPreference) prefs.findPreference("periodic_mic_check");
        // A stored "30" reads back as 30, while "10001" reads back as 60.
        period.setText("30");
        assertEquals(30, Prefs.getPeriodicMicCheck(context));
        period.setText("10001");
        assertEquals(60, Prefs.getPeriodicMicCheck(context));
        EditTextPreference sensibility = (EditTextPreference) prefs.findPreference("hidden_call_detection_sensibility");
        // With nothing stored, the sensibility reads as 4, and a stored "11" reads as 1.
        assertEquals(4, Prefs.getHiddenCallDetectionSensibility(context));
        sensibility.setText("11");
        assertEquals(1, Prefs.getHiddenCallDetectionSensibility(context));
    }

    @Test
    public void entriesOpenTheLogHelpAndPrivacyScreens() {
        Prefs prefs = open();
        PreferenceScreen screen = prefs.getPreferenceScreen();
        String[] titles = {"Show Log", "Help", "Privacy Policy"};
        Class<?>[] screens = {ShowLog.class, HelpHtml.class, PrivacyPolicyHtml.class};
        for (int i = 0; i < titles.length; i++) {
            // Entries are found by the title the user sees, not by key. performClick with the
            // screen fires the entry's intent or click handler, and the activity it starts is
            // checked next.
            Preference entry = find(screen, titles[i]);
            entry.performClick(screen);
            assertEquals(screens[i].getName(), startedClass(prefs));
        }
    }

    /**
     * Depth-first search through nested groups. A match inside an earlier group wins over a later
     * top-level entry. Returns null when no entry has the title, which makes the caller's click
     * throw.
     */
    private static Preference find(android.preference.PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.contentEquals(p.getTitle())) return p;
            if (p instanceof android.preference.PreferenceGroup) {
                Preference found = find((android.preference.PreferenceGroup) p, title);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void promptsFollowTheOpeningCount() {
        // Opening raises the stored counter by one, so 6 becomes 7. That opening shows the rating
        // prompt.
        Prefs.setSettingsCounter(context, 6);
        Prefs prefs = open();
        assertEquals(7, Prefs.getSettingsCounter(context));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PLEASE RATE", shadowOf(rate).getTitle().toString());
        // The positive button starts an ACTION_VIEW intent for this package's store page.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.braroto.wiretapremoval", store.getDataString());

        // A stored 3 gives the spyware-removal invitation. Its neutral button sets the flag that
        // skips that invitation.
        Prefs.setSettingsCounter(context, 3);
        open();
        AlertDialog antiSpy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("IS SOMEONE SPYING ON YOU?", shadowOf(antiSpy).getTitle().toString());
        antiSpy.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.isSkipInvitationToSpywareRemoval(context));

        // A stored 5 gives the prompt about messages being read.
        Prefs.setSettingsCounter(context, 5);
        open();
        assertEquals("IS SOMEONE READING YOUR MESSAGES?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The reset clears earlier dialogs so the null check below means something: a stored 7
        // opens with no prompt at all.
        ShadowAlertDialog.reset();
        Prefs.setSettingsCounter(context, 7);
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingAfterAChangeRestartsTheTimer() {
        // Pausing without a change sends no timer broadcast. A checkbox change adds one, and a new
        // check period adds another, so the count goes 0, 1, 2 across the three activities.
        ActivityController<Prefs> unchanged = Robolectric.buildActivity(Prefs.class).setup();
        unchanged.pause();
        assertTrue(timerBroadcasts().isEmpty());

        ActivityController<Prefs> changed = Robolectric.buildActivity(Prefs.class).setup();
        ((CheckBoxPreference) changed.get().findPreference("mic_recording_detection_enabled")).setChecked(false);
        changed.pause();
        assertEquals(1, timerBroadcasts().size());

        ActivityController<Prefs> period = Robolectric.buildActivity(Prefs.class).setup();
        ((EditTextPreference) period.get().findPreference("periodic_mic_check")).setText("120");
        period.pause();
        assertEquals(2, timerBroadcasts().size());
    }
}
