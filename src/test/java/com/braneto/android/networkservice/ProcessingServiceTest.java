/*
 * Drives ProcessingService's polling against a local cloud server from TestCloud. Three media are
 * first seeded in Realm as PROCESSING transfer records. Each one is then passed to
 * monitorProcessing twice, and a listener collects every UUID whose poll reaches complete, error
 * or cancel. The test waits for all three polls to end and checks that the service stopped itself
 * only after that. Finally each record's status string is compared with what the cloud made of
 * that medium.
 */
package com.braneto.android.networkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.braneto.android.Launch;
import com.braneto.android.TestCloud;
import com.braneto.android.model.TransferInProgress;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.Media;

import cloud.CloudServer;
import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** ProcessingService's poll: a medium's status in the cloud becomes its transfer record's, and every poll ends. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingServiceTest {
    /**
     * Set inside the test and shared with tearDown, which stops the server after each run.
     */
    private CloudServer cloud;

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void pollEndsWhenReadyFailedOrTheRequestFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start(app);
        cloud.addAccount("ann@example.com", "secret12");
        // Clearing the singleton makes BublStorage build a new instance against this test's
        // Application instead of reusing one left over from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(BublStorage.class, "sharedInstance", null);
        BublStorage.sharedInstance(app);
        CloudProvider.getProvider(app).login("ann@example.com", "secret12").waitForCompletion();
        // The first medium carries a real JPEG image. The second carries three bytes that form no
        // image, so the cloud should end it FAILED.
        UUID ready = UUID.fromString(cloud.addMedia("ann@example.com", "photo", "sky", TestCloud.jpeg(Color.CYAN)));
        UUID failed = UUID.fromString(cloud.addMedia("ann@example.com", "photo", "broken", new byte[]{1, 2, 3}));
        // This id is never registered with the cloud, so polling it fails at the request itself.
        UUID unknown = UUID.randomUUID();
        // A concurrent set because callbacks may arrive off the test thread. Repeated callbacks
        // for one id count once, so a size of 3 means each medium ended.
        Set<UUID> ended = ConcurrentHashMap.newKeySet();
        ProcessingService service = Launch.service(ProcessingService.class);
        service.addTaskStatusListener(new TaskStatusListener() {
            public void onProgressChange(UUID uuid, int progress) { }
            public void onComplete(UUID uuid) { ended.add(uuid); }
            public void onError(UUID uuid, Exception error) { ended.add(uuid); }
            public void onCancel(UUID uuid) { ended.add(uuid); }
        });
        for (UUID uuid : new UUID[]{ready, failed, unknown}) {
            // Seeds the record first, because the poll writes its result into an existing record.
            processing(uuid);
            Media media = new Media(CloudProvider.getProvider(app));
            media.setUUID(uuid);
            ProcessingService.monitorProcessing(app, media);
            // A second start for the same medium while its poll runs leaves the service running.
            ProcessingService.monitorProcessing(app, media);
        }
        Launch.runServices();
        // Right after the services run, the polls are still pending, so the service must not have
        // stopped.
        assertFalse(shadowOf(service).isStoppedBySelf());

        assertTrue(Launch.until(() -> ended.size() == 3, 20));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("READY", status(ready));
        assertEquals("FAILED", status(failed));
        // The failed request ends this poll without writing a new status, so the seeded value
        // remains.
        assertEquals("PROCESSING", status(unknown));
    }

    /**
     * Writes a record with only uuid and status set. Realm requires createObject to sit between
     * beginTransaction and commitTransaction.
     */
    private static void processing(UUID uuid) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        TransferInProgress record = realm.createObject(TransferInProgress.class);
        record.setUuid(uuid.toString());
        record.setStatusString("PROCESSING");
        realm.commitTransaction();
    }

    /**
     * findFirst yields null when nothing matches, so this throws for an id that was never seeded.
     */
    private static String status(UUID uuid) {
        return Realm.getDefaultInstance().where(TransferInProgress.class).equalTo("uuid", uuid.toString()).findFirst().getStatusString();
    }
}
