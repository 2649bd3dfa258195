/*
 * Drives the app's offline handling through the Launch helper: pointing the cloud address at a
 * closed local port takes the internet away, and pointing it back restores it. One test opens a
 * web page from the about screen and checks that its overlay fragment shows and hides with the
 * connection. It also checks that, while offline, another link is refused with a dialog. The other
 * test checks that a signed-in user's cloud tab opens a separate offline screen. Both check that
 * the WiFi button fires the system's WiFi settings action.
 */
package com.braneto.android.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.provider.Settings;

import com.braneto.android.Launch;
import com.braneto.android.R;
import com.braneto.android.controls.TabLayout;
import com.braneto.android.main.MainActivity;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.ui.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import android.content.Intent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NoInternetTest {

    /** A7: a web page is covered while the internet is away, and uncovered when it is back. */
    @Test
    public void overlay() throws Exception {
        // The address in use before the test is kept so that it can be restored at the end.
        String web = Launch.cloud();
        AboutActivity about = Launch.open(AboutActivity.class, new Intent());
        Launch.tap(about.findViewById(R.id.privacy_policy));
        Activity page = Launch.follow(about);
        Fragment overlay = page.getFragmentManager().findFragmentByTag("noInternetFragment");
        assertTrue(overlay.isHidden());

        // The overlay starts hidden and shows as soon as the address points at a port where
        // nothing listens.
        Launch.pointAt(nowhere());
        assertFalse(overlay.isHidden());
        Launch.tap(overlay.getView().findViewById(R.id.openWiFiButton));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        Launch.tap(about.findViewById(R.id.terms_of_use));
        // While offline, the terms link starts nothing and an alert dialog shows instead.
        assertNull(shadowOf(about).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Restoring the working address hides the same overlay instance again, so the fragment is
        // kept and toggled rather than replaced.
        Launch.pointAt(web);
        assertTrue(overlay.isHidden());
    }

    /** A7: signed in and offline, the files tab's cloud tab opens the no-internet screen. */
    @Test
    public void screen() throws Exception {
        Launch.cloud();
        MainActivity main = Launch.main();
        // Consumes the start that the launcher queues when it opens, so the next started activity
        // read is the one under test.
        shadowOf(main).getNextStartedActivity();
        // A stored token makes the provider count as signed in, which this test needs for the
        // cloud tab to reach the offline screen.
        CloudProvider.getProvider(main).getSettings().setData("token", "t0k");
        Launch.pointAt(nowhere());
        Launch.tap(main.findViewById(R.id.files_button));
        TabLayout tabs = main.findViewById(R.id.tab_bar);
        Launch.tap(tabs.getChildAt(1));
        Activity screen = Launch.follow(main);
        assertTrue(screen instanceof NoInternetActivity);
        Launch.tap(screen.findViewById(R.id.openWiFiButton));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    /** An address on this machine where nothing answers. */
    private static String nowhere() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes when the try block ends, so
        // nothing listens at the returned address and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
