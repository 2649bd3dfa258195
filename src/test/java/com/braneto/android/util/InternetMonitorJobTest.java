package com.braneto.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.braneto.android.R;
import com.braneto.android.Launch;
import com.braneto.android.TestCloud;
import com.braneto.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import cloud.CloudServer;

/**
 * A8: the probe of the cloud address follows the stand-in going away and coming back, and the
 * phone's network going away; the home screen's feed shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetMonitorJobTest {

    @Test
    public void probeOfTheCloudAddressReachesTheFeed() throws Exception {
        CloudServer server = TestCloud.start(RuntimeEnvironment.getApplication());
        MainActivity main = Launch.main();
        View noInternet = main.findViewById(R.id.explore_fragment).findViewById(R.id.no_internet_view);
        assertTrue(NetworkConnectionMonitor.isInternetAvailable());
        assertEquals(View.GONE, noInternet.getVisibility());

        server.stop();
        TestCloud.networkChanged();
        assertFalse(NetworkConnectionMonitor.isInternetAvailable());
        assertEquals(View.VISIBLE, noInternet.getVisibility());

        server = CloudServer.start(new URL(server.baseUrl()).getPort(), new URL(server.chinaUrl()).getPort());
        TestCloud.networkChanged();
        assertTrue(NetworkConnectionMonitor.isInternetAvailable());
        assertEquals(View.GONE, noInternet.getVisibility());

        // The phone loses its network: no probe, but the feed learns it all the same.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestCloud.networkChanged();
        assertFalse(NetworkConnectionMonitor.isInternetAvailable());
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        server.stop();
    }
}
