package com.braneto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.braneto.android.main.MainActivity;
import com.braneto.android.util.Preferences;

import camera.StandInCamera;
import cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-ins on 127.0.0.1, points the app's settings at them,
 * launches MainActivity from the launcher intent under Robolectric with BublApplication, follows the
 * screens that open (the tutorial on a first run, then the home screen with its explore and files
 * tabs), prints the texts each one shows and writes a PNG of each under target/screens/.
 * Not named *Test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application: " + app.getClass().getName());
        startStandIns(app);

        MainActivity main = Launch.main();
        // A first run opens the tutorial over the home screen: each page, then get started.
        Activity tutorial = Launch.follow(main);
        if (tutorial != null) {
            ViewPager pager = tutorial.findViewById(R.id.viewPager);
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                pager.setCurrentItem(i, false);
                Launch.settle();
                show("tutorial-" + (i + 1), tutorial);
            }
            tutorial.findViewById(R.id.skipButton).performClick();
            Launch.settle();
        }

        show("home-explore", main);
        main.findViewById(R.id.files_button).performClick();
        Launch.settle();
        show("home-files", main);
    }

    /**
     * The stand-ins, each started here on 127.0.0.1 and its address written where the app reads it,
     * in SharedPreferences "BublPreferences":
     * - the cloud (stubs/cloud, with the web client pages): "region-api.bubl.io" and
     *   "region-webclient.bubl.io";
     * - the camera (stubs/camera): "camera-address"; the phone has joined the camera's Wi-Fi.
     */
    static void startStandIns(Application app) throws Exception {
        CloudServer cloud = CloudServer.start();
        Preferences.saveString(app, "region-api.bubl.io", cloud.baseUrl());
        Preferences.saveString(app, "region-webclient.bubl.io", cloud.baseUrl());
        System.out.println("== cloud and web client: " + cloud.baseUrl());

        StandInCamera camera = new StandInCamera("0a1b2c3d4e5f");
        camera.start();
        Preferences.saveString(app, "camera-address", camera.getAddress());
        joinWifi(app, "\"Braneto_360\"", camera.getBssid());
        System.out.println("== camera: " + camera.getAddress() + " on the Wi-Fi network Braneto_360");
    }

    /** The phone's Wi-Fi is connected to the network ssid of the access point bssid. */
    static void joinWifi(Application app, String ssid, String bssid) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** Prints the texts the activity's window shows, action bar included, and writes its PNG. */
    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + name + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + file.getPath() + ")");
    }

    /** Prints the texts of the views that are shown on the screen, in layout order. */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
