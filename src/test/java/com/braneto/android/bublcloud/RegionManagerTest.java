/*
 * Checks that a cloud address saved through RegionManager's preference-backed setter is returned
 * by the lookup even after the in-memory copy is cleared.
 */
package com.braneto.android.bublcloud;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class RegionManagerTest {

    @Test
    public void storedRegionAddressIsUsedWithoutLookUpAndSurvivesARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RegionManager.INSTANCE.setBublCloudUrl(context, "http://127.0.0.1:9");
        // Clearing the in-memory address, as a new process would, makes the lookup read the stored
        // preference.
        RegionManager.INSTANCE.setBublCloudUrl(null);

        URL url = RegionManager.getBublCloudUrl(context).getResult();

        assertEquals(new URL("http://127.0.0.1:9"), url);
    }
}
