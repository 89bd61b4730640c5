/*
 * Checks that the help and privacy screens each load a bundled asset into their WebView, and that
 * each asset opens from the app's assets and holds HTML markup.
 */
package com.braroto.wiretapremoval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HtmlPagesTest {
    private static void assertLoadsAsset(Activity activity, int webViewId, String asset) throws Exception {
        WebView webView = activity.findViewById(webViewId);
        assertEquals("file:///android_asset/" + asset, shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open(asset)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html>"));
        }
    }

    @Test
    public void helpAndPrivacyPagesLoadFromTheAssets() throws Exception {
        assertLoadsAsset(Robolectric.buildActivity(HelpHtml.class).setup().get(), R.id.html_help_text, "WireTapRemovalHelpText.htm");
        assertLoadsAsset(Robolectric.buildActivity(PrivacyPolicyHtml.class).setup().get(), R.id.html_privacy_policy_text, "PrivacyPolicyOfBraroto.htm");
    }
}
