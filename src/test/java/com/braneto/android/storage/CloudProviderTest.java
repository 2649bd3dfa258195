/*
 * Runs CloudProvider against the in-process cloud server from TestCloud, which is started anew for
 * each test and stopped after it. The tests add an account and media on the server, log in through
 * the provider, then follow a paged media list and read back saved media. Each provider task is
 * waited on before its result is checked.
 */
package com.braneto.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import bolts.Task;

import com.braneto.android.TestCloud;
import com.braneto.android.bublcloud.MediaType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.util.UUID;

import cloud.CloudServer;

/**
 * CloudProvider against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudProviderTest {
    private CloudServer server;
    private CloudProvider provider;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = TestCloud.start(context);
        // A bare storage singleton: settings are kept without the app's providers and renderer.
        BublStorage.sharedInstance = new BublStorage();
        provider = new CloudProvider(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mediaListFollowsTheLinkHeaderUntilTheLastPage() throws Exception {
        server.addAccount("ann@example.com", "secret12");
        byte[] photo = TestCloud.jpeg(Color.BLUE);
        // 27 items make one full page of 25 and a second page of 2, so both a continuation that is
        // followed and the final one are checked.
        for (int i = 0; i < 27; i++) {
            server.addMedia("ann@example.com", "photo", "photo " + i, photo);
        }
        finish(provider.login("ann@example.com", "secret12"));

        Task<MediaList<Media>> first = finish(provider.getMediaList(MediaType.ALL));
        assertEquals(25, first.getResult().getMedia().size());
        assertNotNull(first.getResult().getContinuation());

        Task<MediaList<Media>> second = finish(provider.getMediaList(first.getResult().getContinuation()));
        assertEquals(2, second.getResult().getMedia().size());
        // A null continuation on the second page marks it as the last; 25 plus 2 covers all 27
        // items.
        assertNull(second.getResult().getContinuation());
    }

    @Test
    public void savedMediaIsReadBackFromItsCloudUuidUnderItsLocalUuid() throws Exception {
        server.addAccount("ann@example.com", "secret12");
        finish(provider.login("ann@example.com", "secret12"));
        Media local = new Media(null);
        local.setUUID(UUID.randomUUID());
        local.setMediaType(Media.TypePhoto);

        finish(provider.saveMedia(local));
        Task<Media> fromCloud = finish(provider.getMediaFromCloud(local));

        // The item read back from the cloud carries the local uuid set above, with the status
        // uploading.
        assertEquals(local.getUUID(), fromCloud.getResult().getUUID());
        assertEquals("uploading", fromCloud.getResult().getStatus());
    }

    private static <T> Task<T> finish(Task<T> task) throws InterruptedException {
        // The task itself is returned, so the caller can check its result or error after the wait.
        task.waitForCompletion();
        return task;
    }
}
