/*
 * Checks WhiteListActivity, which shows the whitelist stored as one comma-terminated string, one
 * item per line, with an arrow on the selected item. Left and middle move the selection up and
 * down, and right deletes the selected item from the stored string and redraws the list.
 */
package com.braroto.wiretapremoval;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WhiteListActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static String shown(WhiteListActivity activity) {
        return ((TextView) activity.findViewById(R.id.whitelist_text)).getText().toString();
    }

    private static void click(WhiteListActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void browsingAndDeletingEntries() {
        Prefs.setWhitelist(context, "App A (a.a),App B (b.b),App C (c.c),");
        WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        assertEquals("\n --> App A (a.a)\n        App B (b.b)\n        App C (c.c)", shown(activity));
        // Left on the first item keeps it selected instead of wrapping round.
        click(activity, R.id.left_whitelist_button);
        assertEquals("\n --> App A (a.a)\n        App B (b.b)\n        App C (c.c)", shown(activity));
        // Three middle clicks from the first of three items end on the last one, so movement stops
        // at the bottom as well.
        click(activity, R.id.middle_whitelist_button);
        click(activity, R.id.middle_whitelist_button);
        click(activity, R.id.middle_whitelist_button);
        assertEquals("\n        App A (a.a)\n        App B (b.b)\n --> App C (c.c)", shown(activity));

        // Deleting the last item moves the selection to the new last item, and the stored string
        // keeps its trailing comma.
        click(activity, R.id.right_whitelist_button);
        assertEquals("DELETED OK", ShadowToast.getTextOfLatestToast());
        assertEquals("App A (a.a),App B (b.b),", Prefs.getWhitelist(context));
        assertEquals("\n        App A (a.a)\n --> App B (b.b)", shown(activity));
        // Left from B selects A, and deleting A leaves B as the only item, selected.
        click(activity, R.id.left_whitelist_button);
        click(activity, R.id.right_whitelist_button);
        assertEquals("\n --> App B (b.b)", shown(activity));
        // Deleting the only item stores an empty string and shows the empty-list text. A further
        // delete only shows a toast.
        click(activity, R.id.right_whitelist_button);
        assertEquals("", Prefs.getWhitelist(context));
        assertEquals("\nThe Whitelist is Empty.", shown(activity));
        click(activity, R.id.right_whitelist_button);
        assertEquals("No Apps to Delete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyWhitelistSaysSo() {
        // With no whitelist ever stored, the screen reads the same as after everything has been
        // deleted.
        WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        assertEquals("\nThe Whitelist is Empty.", shown(activity));
        click(activity, R.id.right_whitelist_button);
        assertEquals("No Apps to Delete", ShadowToast.getTextOfLatestToast());
    }
}
