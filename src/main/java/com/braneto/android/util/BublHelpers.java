package com.braneto.android.util;

import com.braneto.android.BuildConfig;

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
        // BuildConfig fixes the build type as "appStore", so this always returns true.
        String flavor = BuildConfig.BUILD_TYPE.toLowerCase();
        return flavor.contains("appstore");
    }

    /**
     * Check if we are doing a build of the integration Bubl endpoint
     * @return true if this is a build of the integration endpoint, false for all other builds
     **/
    public static boolean isIntegrationBuild() {
        // BuildConfig fixes the flavor as "bublProduction", without "integration", so this always
        // returns false.
        String flavor = BuildConfig.FLAVOR.toLowerCase();
        return flavor.contains("integration");
    }
}
