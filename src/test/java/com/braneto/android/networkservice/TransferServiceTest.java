/*
 * Exercises TransferService's admission with a fresh Realm, a logged-in local cloud, and a camera
 * and experiences provider registered on BublStorage before the service launches. Each test seeds
 * TransferInProgress records directly to fill slots or to queue work. It then submits one real
 * transfer through transferMedia and waits on record states. A feed transfer from experiences is
 * awaited until it reaches FAILED, and its ending is what frees a slot and advances the queue.
 */
package com.braneto.android.networkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.braneto.android.Launch;
import com.braneto.android.TestCloud;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.model.TransferInProgress;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.ExperiencesProvider;
import com.braneto.android.storage.InternalProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.storage.Provider;

import camera.StandInCamera;
import cloud.CloudServer;
import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/** TransferService's admission: its queue limits, which source counts where, and the queue's order. */
@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {
    private Application app;
    private CloudServer cloud;
    private CameraProvider camera;
    private ExperiencesProvider experiences;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start(app);
        cloud.addAccount("ann@example.com", "secret12");
        // Same singleton reset as in the processing test, so storage binds to this test's
        // Application.
        ReflectionHelpers.setStaticField(BublStorage.class, "sharedInstance", null);
        BublStorage storage = BublStorage.sharedInstance(app);
        CloudProvider.getProvider(app).login("ann@example.com", "secret12").waitForCompletion();
        // The id string here is the same one later given to StandInCamera in the missing-medium
        // test.
        camera = new CameraProvider(app, "\"Braneto_360\"", "0a1b2c3d4e5f");
        experiences = new ExperiencesProvider(app);
        storage.addProvider(camera);
        storage.addProvider(experiences);
        Launch.services(TransferService.class);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void fiveUploadsAndOneCameraDownloadAtOnceWhileFeedDownloadsAreNotCameraTransfers() throws Exception {
        // Five UPLOADING records from INTERNAL to CLOUD occupy every upload slot. Their dates run
        // from 0 to 4.
        for (int i = 0; i < 5; i++) {
            record(UUID.randomUUID(), "UPLOADING", "INTERNAL", "CLOUD", i);
        }
        // A single DOWNLOADING record from CAMERA occupies the one camera slot.
        record(UUID.randomUUID(), "DOWNLOADING", "CAMERA", "INTERNAL", 5);

        UUID upload = transfer(InternalProvider.getInstance(app), CloudProvider.getProvider(app));
        UUID fromCamera = transfer(camera, InternalProvider.getInstance(app));
        UUID fromFeed = transfer(experiences, InternalProvider.getInstance(app));

        // The feed transfer is not held back by the full camera slot. It is admitted, fails, and
        // is recorded with NONE as its source.
        assertTrue(Launch.until(() -> "FAILED".equals(find(fromFeed).getStatusString()), 10));
        assertEquals("NONE", find(fromFeed).getFromProviderString());
        // Both stay waiting: the upload because five uploads are running, the camera download
        // because one camera download already is.
        assertEquals("WAITING", find(upload).getStatusString());
        assertEquals("WAITING", find(fromCamera).getStatusString());
    }

    @Test
    public void theOldestWaitingTransferStartsFirst() throws Exception {
        UUID newer = UUID.randomUUID();
        UUID older = UUID.randomUUID();
        // The newer record is inserted first, so the expected order can only come from dateCreated
        // (1000 before 2000), not from insertion order.
        record(newer, "WAITING", "CAMERA", "INTERNAL", 2000);
        record(older, "WAITING", "CAMERA", "INTERNAL", 1000);

        // A transfer that ends frees its slot and starts the next waiting one (downloading, or
        // failed once the camera, out of reach here, is found missing).
        UUID fromFeed = transfer(experiences, InternalProvider.getInstance(app));

        assertTrue(Launch.until(() -> "FAILED".equals(find(fromFeed).getStatusString()), 10));
        // Only one slot is freed, so exactly the older record leaves WAITING while the newer one
        // keeps waiting.
        assertNotEquals("WAITING", find(older).getStatusString());
        assertEquals("WAITING", find(newer).getStatusString());
    }

    @Test
    public void aWaitingCameraTransferWhoseMediumIsGoneFails() throws Exception {
        StandInCamera stand = new StandInCamera("0a1b2c3d4e5f");
        stand.start();
        try {
            // Points the provider at the local host and port where StandInCamera listens.
            camera.connectHint(stand.getHost(), stand.getPort());
            UUID gone = UUID.randomUUID();
            record(gone, "WAITING", "CAMERA", "INTERNAL", 1000);

            // Started when the feed transfer ends, it finds nothing of that id on the camera.
            transfer(experiences, InternalProvider.getInstance(app));

            assertTrue(Launch.until(() -> "FAILED".equals(find(gone).getStatusString()), 10));
        } finally {
            // Stopping in finally frees the camera's port even when the wait or assertion throws.
            stand.stop();
        }
    }

    /**
     * Builds a photo Media with a random UUID and submits it with a null last argument. It waits
     * up to 5 for the service to write the record. The result of until is ignored, so callers may
     * later find no record.
     */
    private UUID transfer(Provider from, Provider to) throws Exception {
        Media media = new Media(from);
        media.setUUID(UUID.randomUUID());
        media.setMediaType(Media.TypePhoto);
        TransferService.transferMedia(app, media, to, null);
        Launch.until(() -> find(media.getUUID()) != null, 5);
        return media.getUUID();
    }

    /**
     * date becomes dateCreated, the key that decides which waiting transfer starts first.
     */
    private static void record(UUID uuid, String status, String from, String to, long date) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        TransferInProgress record = realm.createObject(TransferInProgress.class);
        record.setUuid(uuid.toString());
        record.setStatusString(status);
        record.setFromProviderString(from);
        record.setToProviderString(to);
        record.setDateCreated(date);
        realm.commitTransaction();
    }

    /**
     * Returns null while the service has not yet written the record, which is the condition
     * transfer polls on.
     */
    private static TransferInProgress find(UUID uuid) {
        return Realm.getDefaultInstance().where(TransferInProgress.class).equalTo("uuid", uuid.toString()).findFirst();
    }
}
