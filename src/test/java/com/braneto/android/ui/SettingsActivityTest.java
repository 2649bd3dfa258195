/*
 * Robolectric tests that drive the settings screen and the about screen by tapping their views and
 * checking what each tap starts. The first test reaches settings through the home screen's action
 * bar button. It then checks some rows only by the intent they leave on the activity's shadow, and
 * others through the activity that Launch.follow hands back. The badge test shows that an update
 * event posted on another thread only reaches the view once the main looper runs. The web page
 * checks compare each WebView's last loaded URL with the address Launch.cloud() gave at the start.
 */
package com.braneto.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.braneto.android.Launch;
import com.braneto.android.R;
import com.braneto.android.calibration.activity.CalibrationInstructionsExplanationActivity;
import com.braneto.android.camera.CameraDiscoveryService;
import com.braneto.android.camera.UpdateAvailableEvent;
import com.braneto.android.cameraConnection.CameraDetailActivity;
import com.braneto.android.cameraConnection.CameraUpdateActivity;
import com.braneto.android.login.LoginActivity;
import com.braneto.android.login.WebViewActivity;
import com.braneto.android.main.MainActivity;
import com.braneto.android.onboarding.TutorialActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** M1: from the home screen's settings button, every row opens its screen or sends its intent. */
    @Test
    public void everyRow() throws Exception {
        String web = Launch.cloud();
        MainActivity main = Launch.main();
        // getNextStartedActivity removes the oldest started intent from the shadow's queue. This
        // call discards whatever main started while launching, so the next read is the one the
        // settings tap starts.
        shadowOf(main).getNextStartedActivity();
        Launch.tap(main.getActionBar().getCustomView().findViewById(R.id.settings_button));
        SettingsActivity settings = (SettingsActivity) Launch.follow(main);
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());

        // These three rows are checked only by the target class of the intent they start, and none
        // of these activities is created.
        assertEquals(LoginActivity.class, opened(settings, R.id.account));
        assertEquals(CalibrationInstructionsExplanationActivity.class, opened(settings, R.id.image_realignment));
        assertEquals(CameraUpdateActivity.class, opened(settings, R.id.software_updates));
        Launch.tap(settings.findViewById(R.id.braneto));
        // getBooleanExtra falls back to false, so the assertion below fails both when the extra is
        // missing and when it is false.
        Intent camera = shadowOf(settings).getNextStartedActivity();
        assertEquals(CameraDetailActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("ShouldSkipOpenCaptureAfterConnect", false));

        // Unlike the rows above, these use Launch.follow, and the test asserts the type of the
        // activity it returns.
        Launch.tap(settings.findViewById(R.id.tutorial));
        assertTrue(Launch.follow(settings) instanceof TutorialActivity);
        Launch.tap(settings.findViewById(R.id.about));
        assertTrue(Launch.follow(settings) instanceof AboutActivity);
        Launch.tap(settings.findViewById(R.id.support_center));
        WebViewActivity support = (WebViewActivity) Launch.follow(settings);
        // The support URL is the cloud address from the start of the test plus "/support", as
        // loaded into the web view.
        assertEquals(web + "/support", shadowOf((WebView) support.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The update badge follows update events posted from any thread, on the main thread. */
    @Test
    public void updateBadge() throws Exception {
        SettingsActivity settings = Launch.open(SettingsActivity.class, new Intent());
        View badge = settings.findViewById(R.id.update_available);
        // The event is posted from a separate thread, and join makes sure that post has returned
        // before the badge is read.
        Thread poster = new Thread(() -> EventBus.getDefault().post(
                new UpdateAvailableEvent(new CameraDiscoveryService.Camera("B1", "Braneto_1", "127.0.0.1", 80))));
        poster.start();
        poster.join();
        // The badge is still GONE right after the post: the change to the view does not happen on
        // the posting thread.
        assertEquals(View.GONE, badge.getVisibility());
        // idle() runs the tasks queued on the main looper, and only then is the badge VISIBLE.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    /** M2: about's privacy and terms open their web pages under their titles. */
    @Test
    public void about() throws Exception {
        String web = Launch.cloud();
        AboutActivity about = Launch.open(AboutActivity.class, new Intent());
        Launch.tap(about.findViewById(R.id.privacy_policy));
        WebViewActivity privacy = (WebViewActivity) Launch.follow(about);
        // Each web screen takes its title from the string resource of the row that opened it.
        assertEquals(about.getString(R.string.privacy_policy), privacy.getTitle());
        assertEquals(web + "/privacy", shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
        Launch.tap(about.findViewById(R.id.terms_of_use));
        WebViewActivity terms = (WebViewActivity) Launch.follow(about);
        assertEquals(about.getString(R.string.terms_and_conditions), terms.getTitle());
        assertEquals(web + "/terms", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Taps one row and loads the class named by the started intent's component. If the tap started
     * nothing, getNextStartedActivity gives null and the call throws, failing the test.
     */
    private static Class<?> opened(Activity from, int row) throws Exception {
        Launch.tap(from.findViewById(row));
        return Class.forName(shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
