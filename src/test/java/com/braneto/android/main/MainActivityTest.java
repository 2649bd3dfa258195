/*
 * Runs the app's start-up and the main screen under Robolectric. appStart seeds Realm with one
 * TransferInProgress for each TransferStatus and calls BublApplication.onCreate again, then checks
 * which statuses remain, the tracker, the watchdog thread and that the tutorial is launched only
 * once. home goes through the explore and files containers and their action bars: filter popups,
 * tapping the files tab twice, select mode left with close and with back, then settings and buy.
 * The pick helper answers the popup menu shown last, so it must follow the tap that opened that
 * menu.
 */
package com.braneto.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.braneto.android.Launch;
import com.braneto.android.R;
import com.braneto.android.base.BublApplication;
import com.braneto.android.bublcloud.MediaType;
import com.braneto.android.login.WebViewActivity;
import com.braneto.android.model.TransferInProgress;
import com.braneto.android.model.TransferStatus;
import com.braneto.android.onboarding.TutorialActivity;
import com.braneto.android.ui.SettingsActivity;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** S1: the app starts again over transfers left by a run; the launcher opens the tutorial once. */
    @Test
    public void appStart() throws Exception {
        BublApplication app = (BublApplication) RuntimeEnvironment.getApplication();
        Realm realm = Realm.getDefaultInstance();
        // One row per status, committed before onCreate so that start-up finds every status value
        // left behind.
        realm.beginTransaction();
        for (TransferStatus status : TransferStatus.values()) {
            realm.createObject(TransferInProgress.class).setStatusString(status.name());
        }
        realm.commitTransaction();

        // Robolectric has already created the application, so this second onCreate meets the rows
        // above as leftovers from an earlier run.
        app.onCreate();

        Set<String> left = new TreeSet<>();
        for (TransferInProgress transfer : Realm.getDefaultInstance().where(TransferInProgress.class).findAll()) {
            left.add(transfer.getStatusString());
        }
        // left collapses duplicate statuses, so this checks which statuses survive start-up, not
        // how many rows: only PROCESSING and READY.
        assertEquals(new TreeSet<>(Set.of("PROCESSING", "READY")), left);
        assertNotNull(app.getDefaultTracker());
        // Start-up must leave a live thread whose name contains ANR-WatchDog.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains("ANR-WatchDog")));

        MainActivity main = Launch.main();
        assertSame(main, app.getCurrentActivity());
        // The first launch starts TutorialActivity; a second Launch.main starts nothing, so the
        // tutorial is shown once only.
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(Launch.main()).getNextStartedActivity());
    }

    /** S2: tabs, tap again, filter popups, select mode with close and back, settings and buy. */
    @Test
    public void home() throws Exception {
        String web = Launch.cloud();
        MainActivity main = Launch.main();
        // Drains the tutorial's intent so that later getNextStartedActivity calls see only what
        // the taps start.
        shadowOf(main).getNextStartedActivity();
        // Kept so the test can check that the same bar comes back after the files tab is left.
        View exploreBar = main.getActionBar().getCustomView();

        Launch.tap(exploreBar.findViewById(R.id.filter_button));
        pick(R.id.video);
        assertEquals(main.getString(R.string.videos), ((TextView) exploreBar.findViewById(R.id.filter_label)).getText());

        // Two taps on the files button: the second, on the tab already shown, must still leave the
        // files container visible.
        Launch.tap(main.findViewById(R.id.files_button));
        Launch.tap(main.findViewById(R.id.files_button));
        assertEquals(View.GONE, main.exploreContainer.getVisibility());
        assertEquals(View.VISIBLE, main.filesContainer.getVisibility());
        View filesBar = main.getActionBar().getCustomView();
        Launch.tap(filesBar.findViewById(R.id.filter_button));
        pick(R.id.photos);
        assertEquals(MediaType.PHOTO, main.manageMediaFragment.getFilter());

        Launch.tap(filesBar.findViewById(R.id.select_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.manageMediaFragment.isSelectMode());
        // After a second of the looper, the files bottom bar has moved up by its own height; 0.1
        // is the float tolerance.
        assertEquals(-main.filesBottomBar.getHeight(), main.filesBottomBar.getTranslationY(), 0.1);
        Launch.tap(filesBar.findViewById(R.id.close_button));
        assertFalse(main.manageMediaFragment.isSelectMode());
        Launch.tap(filesBar.findViewById(R.id.select_button));
        // With select mode on, the first back only leaves select mode; the second back returns to
        // the explore container and its bar.
        main.onBackPressed();
        assertFalse(main.manageMediaFragment.isSelectMode());
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.exploreContainer.getVisibility());
        assertSame(exploreBar, main.getActionBar().getCustomView());

        Launch.tap(exploreBar.findViewById(R.id.settings_button));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Launch.tap(exploreBar.findViewById(R.id.buy_button));
        Intent buy = shadowOf(main).getNextStartedActivity();
        // Without a locale qualifier the buy address has no language suffix, unlike the zh-rCN
        // case in WebViewActivityTest.
        assertEquals(web + "/braneto-buy-now", buy.getStringExtra(WebViewActivity.EXTRA_URL));
        assertEquals(main.getString(R.string.buy_a_braneto), buy.getStringExtra(Intent.EXTRA_TITLE));
    }

    /**
     * Calls the click listener of the latest popup menu directly with the item of that id, rather
     * than going through the popup's views.
     */
    private static void pick(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }
}
