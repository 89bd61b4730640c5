package com.braroto.wiretapremoval;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchWithProtectionOffShowsTheDisabledLook() {
        MainActivity activity = launch();
        assertEquals(context.getString(R.string.wiretap_removal_is_disabled), text(activity, R.id.singleLineTextView));
        assertEquals("ENABLE", text(activity, R.id.left_button));
        assertEquals("WHITELIST", text(activity, R.id.middle_button));
        assertEquals("SETTINGS", text(activity, R.id.right_button));
    }
}
