package com.braneto.android.util;

/**
 * Helper for build related stuff
 *
 */
public class BublHelpers {

    /**
     * Check if we are doing an AppStore Build.
     * @return true if this is an AppStore Build, false for all other builds
     **/
    public static boolean isAppStoreBuild() {
        // The flavor is a fixed literal, so this always returns true.
        String flavor = "appStore".toLowerCase();
        return flavor.contains("appstore");
    }

    /**
     * Check if we are doing a build of the integration Bubl endpoint
     * @return true if this is a build of the integration endpoint, false for all other builds
     **/
    public static boolean isIntegrationBuild() {
        // The flavor is a fixed literal without "integration", so this always returns false.
        String flavor = "bublProduction".toLowerCase();
        return flavor.contains("integration");
    }
}
