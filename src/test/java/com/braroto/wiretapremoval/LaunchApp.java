package com.braroto.wiretapremoval;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: launches MainActivity as the launcher does and prints its screen.
 * Not part of the default test run; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("== " + context.getString(R.string.app_name) + " ==");
        for (int id : new int[] {R.id.singleLineTextView, R.id.mainTextView, R.id.left_button, R.id.middle_button, R.id.right_button}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
    }
}
