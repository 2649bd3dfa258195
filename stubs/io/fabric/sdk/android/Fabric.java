/*
 * Stand-in for Fabric (io.fabric.sdk.android), the start-up of Crashlytics, which no registry here
 * serves: it keeps the kits that the app starts and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static List<Object> kits;

    public static void with(Context context, Object... kits) {
        Fabric.kits = Arrays.asList(kits);
    }
}
