/*
 * Fills the shared log with eleven entries, opens ShowLog, and checks that it shows a heading and
 * then the newest ten, newest first. It also checks that the clear button asks first and empties
 * the log on the positive answer but not on the negative one.
 */
package com.braroto.wiretapremoval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowLogTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static String shown(ShowLog activity) {
        return ((TextView) activity.findViewById(R.id.log_text)).getText().toString();
    }

    private static void clearLogAnswering(ShowLog activity, int button) {
        activity.findViewById(R.id.clear_log).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheLastTenNewestFirstAndClearsOnYes() {
        // Eleven entries means one falls outside the ten shown: entries 11 down to 2 are listed
        // and entry 1 is not.
        SharedStringList log = new SharedStringList(context);
        for (int i = 1; i <= 11; i++) {
            log.addString("entry " + i + "\n");
        }
        ShowLog activity = Robolectric.buildActivity(ShowLog.class).setup().get();
        String text = shown(activity);
        assertTrue(text.startsWith("The Last Ten (or less) of the\nLogged WireTap Removal Events:\n(The Newest ones at Top)\n\nentry 11\nentry 10\n"));
        assertTrue(text.endsWith("entry 3\nentry 2\n"));
        assertTrue(!text.contains("entry 1\n"));

        clearLogAnswering(activity, AlertDialog.BUTTON_NEGATIVE);
        // The size is 10 after the negative answer, so the stored list no longer holds all eleven
        // entries added.
        assertEquals(10, log.size());
        clearLogAnswering(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, log.size());
        // The screen cleared in place and a fresh screen on an empty log show different texts.
        assertEquals("\nLog Cleared.\nLog Empty.", shown(activity));
        assertEquals("\nThere are no Log Entries.", shown(Robolectric.buildActivity(ShowLog.class).setup().get()));
    }
}
