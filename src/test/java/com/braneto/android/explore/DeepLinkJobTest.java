/*
 * Each test starts a local cloud server and seeds it with one account and a profile. It adds a
 * photo, a video, a photo whose bytes are no image, and an album holding all three, and stops the
 * server afterwards. The open helper builds a browsable VIEW intent for a web path, checks that
 * the package manager resolves it to DeepLinkActivity, and starts that activity; Launch.follow
 * then yields the screen it forwards to. The tests check that experience links land on the feed or
 * the media viewer, and that the album page lists, filters, offers buying and returns to the
 * launcher.
 */
package com.braneto.android.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.braneto.android.R;
import com.braneto.android.Launch;
import com.braneto.android.TestCloud;
import com.braneto.android.main.DeepLinkActivity;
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
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.Color;

import cloud.CloudServer;

/**
 * S5 and X2: links opened from outside the app (VIEW intents) and the album page, against the
 * cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {
    /**
     * The three strings are the ids the server returned when the items were added; the tests build
     * link paths from them.
     */
    private CloudServer server;
    private String photo, video, album;

    @Before
    public void setUp() throws Exception {
        server = TestCloud.start(RuntimeEnvironment.getApplication());
        server.addAccount("ann@example.com", "password1");
        server.setProfile("ann@example.com", "Ann Smith", TestCloud.jpeg(Color.PINK));
        photo = server.addMedia("ann@example.com", "photo", "Beach", TestCloud.jpeg(Color.YELLOW));
        video = server.addMedia("ann@example.com", "video", "Waves", TestCloud.mp4());
        // Three bytes decode to no image. The album page below lists two entries, and the photo
        // filter leaves only "Beach", so this entry is the one left out.
        String broken = server.addMedia("ann@example.com", "photo", "Broken", new byte[]{1, 2, 3});
        album = server.createAlbum("ann@example.com", photo, video, broken);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void experienceLinksOpenTheFeedOrTheMedium() throws Exception {
        // Only the photo is published before its experience link is opened. The album link to the
        // video later opens it without any publishing.
        server.publish(photo);
        Activity feed = Launch.follow(open("/app/experiences"));
        assertEquals(MainActivity.class, feed.getClass());

        // A link naming one medium still lands on MainActivity, which then starts the viewer with
        // the medium packed into its extras.
        Activity main = Launch.follow(open("/app/experiences/" + photo));
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), viewer.getComponent().getClassName());
        Media media = BublProviderUtils.getMediaFromBundle(viewer.getExtras());
        assertEquals("Beach", media.getTitle());

        main = Launch.follow(open("/app/albums/" + album + "/media/" + video));
        viewer = shadowOf(main).getNextStartedActivity();
        assertEquals("Waves", BublProviderUtils.getMediaFromBundle(viewer.getExtras()).getTitle());
    }

    @Test
    public void albumLinkShowsTheAlbumFiltersItAndLeaves() throws Exception {
        AlbumActivity page = (AlbumActivity) Launch.follow(open("/app/albums/" + album));
        FeedFragment feed = (FeedFragment) page.getFragmentManager().findFragmentById(R.id.feed_fragment);
        TextView label = page.getActionBar().getCustomView().findViewById(R.id.filter_label);
        // Two entries rather than three, since the undecodable photo is absent; the filter label
        // shows the owner's profile name.
        assertEquals(2, feed.items.size());
        assertEquals("Ann Smith", label.getText().toString());

        page.getActionBar().getCustomView().findViewById(R.id.filter_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the photos item, as a tap on that menu row
        // would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.photos));
        Launch.settle();
        assertEquals(1, feed.items.size());
        assertEquals("Beach", feed.items.get(0).getTitle());

        page.getActionBar().getCustomView().findViewById(R.id.buy_button).performClick();
        // The buy button starts a screen whose URL extra is the server's buy page.
        assertEquals(server.baseUrl() + "/braneto-buy-now", shadowOf(page).getNextStartedActivity().getStringExtra("com.braneto.EXTRA_URL"));
        Launch.settle();

        // Done leaves the album for the launcher's main screen.
        page.getActionBar().getCustomView().findViewById(R.id.done_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** The activity that the system picks for a VIEW intent of a link on the web client, started with it. */
    private Activity open(String path) throws Exception {
        // The browsable category matches a link tapped in a browser, so resolveActivity finds a
        // handler only if the manifest's filter for DeepLinkActivity accepts such links.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + path)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertNotNull(handler);
        assertEquals(DeepLinkActivity.class.getName(), handler.activityInfo.name);
        // Robolectric records started intents instead of launching them, so the resolved activity
        // is started here by hand with the same intent.
        return Launch.open(DeepLinkActivity.class, link);
    }
}
