/*
 * Checks the main screen's wiring. The WebView opens cloud_url and the reload button calls
 * WebView.reload once. After the fragment commits, the pairing button shows EasyLinkFrame and
 * hides the reload button, and EasylinkBackButton reverses both.
 */
package com.midenia.oasiscloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheCloudSiteReloadsAndOpensThePairingScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View reloadButton = activity.findViewById(R.id.reloadButton);
        View frame = activity.findViewById(R.id.EasyLinkFrame);
        assertEquals(activity.getString(R.string.cloud_url), shadowOf(activity.webView).getLastLoadedUrl());
        // The frame starts out GONE; only the pairing button makes it visible.
        assertEquals(View.GONE, frame.getVisibility());

        reloadButton.performClick();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        activity.findViewById(R.id.EasyLinkButton).performClick();
        // The fragment transaction commits on the main looper, so the back button and the reload
        // button's new visibility exist only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.INVISIBLE, reloadButton.getVisibility());

        activity.findViewById(R.id.EasylinkBackButton).performClick();
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(View.VISIBLE, reloadButton.getVisibility());
    }
}
