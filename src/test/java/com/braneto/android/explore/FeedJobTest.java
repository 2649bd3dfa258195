package com.braneto.android.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.braneto.android.R;
import com.braneto.android.Launch;
import com.braneto.android.TestCloud;
import com.braneto.android.login.LoginActivity;
import com.braneto.android.main.MainActivity;
import com.braneto.android.mediaviewer.MediaActivity;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.Media;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.lang.reflect.Field;

import cloud.CloudServer;

/**
 * X1: the explore feed of the launcher's home screen, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = TestCloud.start(RuntimeEnvironment.getApplication());
        server.addAccount("ann@example.com", "secret12");
        for (int i = 0; i < 28; i++) {
            server.publish(server.addMedia("ann@example.com", "photo", "photo " + i, TestCloud.jpeg(Color.ORANGE)));
        }
        for (int i = 0; i < 2; i++) {
            server.publish(server.addMedia("ann@example.com", "video", "video " + i, TestCloud.mp4()));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedPagesRefreshesFiltersAndKeepsItsListWhenAFetchFails() throws Exception {
        MainActivity main = Launch.main();
        FeedFragment feed = (FeedFragment) main.getFragmentManager().findFragmentById(R.id.explore_fragment);
        assertEquals(25, feed.items.size());

        feed.getListView().setSelection(24);
        Launch.settle();
        assertEquals(30, feed.items.size());

        server.publish(server.addMedia("ann@example.com", "video", "new video", TestCloud.mp4()));
        feed.getListView().setSelection(0);
        Launch.settle();
        pullToRefresh(feed.refreshLayout);
        assertEquals(25, feed.items.size());
        assertEquals("new video", feed.items.get(0).getTitle());

        main.getActionBar().getCustomView().findViewById(R.id.filter_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.video));
        Launch.settle();
        assertEquals(3, feed.items.size());
        for (Media media : feed.items) {
            assertEquals(2, media.getMediaType());
        }

        server.stop();
        pullToRefresh(feed.refreshLayout);
        assertFalse(feed.refreshLayout.isRefreshing());
        assertEquals(3, feed.items.size());
    }

    @Test
    public void feedItemOpensSharesAndReportsOnceSignedIn() throws Exception {
        MainActivity main = Launch.main();
        shadowOf(main).getNextStartedActivity();
        FeedFragment feed = (FeedFragment) main.getFragmentManager().findFragmentById(R.id.explore_fragment);
        FeedItem first = (FeedItem) feed.getListView().getChildAt(0);
        Media media = feed.items.get(0);

        first.findViewById(R.id.open_media_button).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(media.getUUID(), BublProviderUtils.getMediaFromBundle(open.getExtras()).getUUID());
        Launch.settle();

        first.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.baseUrl() + "/app/experiences/" + media.getUUID()));
        Launch.settle();

        report(first);
        Activity login = Launch.follow(main);
        assertTrue(login instanceof LoginActivity);
        login.findViewById(R.id.login_tab).performClick();
        Launch.settle();
        View form = login.findViewById(R.id.login_fragment);
        ((EditText) form.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.password)).setText("secret12");
        form.findViewById(R.id.action_button).performClick();
        Launch.settle();
        assertTrue(login.isFinishing());

        report(first);
        assertEquals(main.getString(R.string.content_reported), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.reports().size());
        assertEquals(media.getUUID() + " ann@example.com", server.reports().get(0));
    }

    private static void report(FeedItem item) throws InterruptedException {
        item.findViewById(R.id.more_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.settle();
    }

    /** A downward drag on the list's top, as a finger would make it. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 800; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_UP, x, 800, 0));
        assertTrue(layout.isRefreshing());
        // The drag started the refresh animation; Robolectric draws no frames, so its end, which
        // hands the refresh to the listener, is played here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        Launch.settle();
    }
}
