/*
 * Tests the connection layer directly, without screens, against a StandInCamera started before
 * each test and stopped after it. Setup sends the cloud probe to a closed port and creates the
 * network monitor and the discovery singleton. The tests cover the serial check on connect,
 * removing all media over paging and on failure, and another client's session blocking the preview
 * until it expires. Bolts tasks finish through callbacks on the main looper, so await pumps that
 * looper while polling.
 */
package com.braneto.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import bolts.Task;

import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.scarlet.Osc;
import com.braneto.android.scarlet.OscClient;
import com.braneto.android.scarlet.OscClientManager;
import com.braneto.android.util.NetworkConnectionMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import camera.StandInCamera;

/**
 * The camera's connection rules against the stand-in camera: the serial check and who owns the
 * session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraProviderTest {
    private StandInCamera camera;
    private Context context;

    @Before
    public void setUp() throws Exception {
        camera = new StandInCamera("0a1b2c3d4e5f");
        camera.start();
        context = RuntimeEnvironment.getApplication();
        // The internet probe goes to a closed port; discovery needs the monitor set up.
        RegionManager.setBublCloudUrl(context, "http://127.0.0.1:1");
        NetworkConnectionMonitor.initializeMonitor(context, null);
        // Creates the discovery singleton once per test, after the monitor it needs.
        CameraDiscoveryService.sharedInstance(context);
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    /** Retrofit answers on the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // A 10 s limit. await does not report whether the condition held, so each test asserts
        // afterwards.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs callbacks already posted to the main looper; the sleep gives network threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void onlyTheCameraOfTheJoinedAccessPointConnects() throws Exception {
        // Given a serial that is not the camera's, so its connect should be refused.
        CameraProvider other = new CameraProvider(context, "\"Braneto_other\"", "ffeeddccbbaa");
        // Both connects start before any waiting, so they run against the camera at the same time.
        Task<?> refused = other.connect(camera.getHost(), camera.getPort());
        CameraProvider joined = new CameraProvider(context, "\"Braneto_360\"", camera.getSerial());
        Task<?> accepted = joined.connect(camera.getHost(), camera.getPort());
        // Also waits for the accepted provider's first state, which ownsSession reads below.
        await(() -> refused.isCompleted() && accepted.isCompleted() && joined.getCameraManager().getState() != null);

        assertEquals("_cameraProvider.serial", ((Osc.Error) refused.getError()).getCode());
        assertFalse(other.getCameraManager().isConnected());
        // A successful connect completes with the provider itself.
        assertEquals(joined, accepted.getResult());
        assertTrue(joined.getCameraManager().isConnected());
        // Connecting set the camera's clock, in a session of its own.
        assertTrue(joined.getCameraManager().ownsSession());
        // Ends the connection before tearDown stops the camera.
        joined.disconnect();
    }

    /** Removing all media ends: over more than one page of the camera's list, and with the camera gone. */
    @Test
    public void removingAllMediaEnds() throws Exception {
        // 65 captures, meant to span more than one page of the camera's media list.
        for (int i = 0; i < 65; i++) {
            camera.pressShutter();
        }
        CameraProvider joined = new CameraProvider(context, "\"Braneto_360\"", camera.getSerial());
        joined.connectHint(camera.getHost(), camera.getPort());
        Task<?> removed = joined.removeAllMedia();
        await(removed::isCompleted);
        assertTrue(removed.isCompleted() && !removed.isFaulted());

        // Port 1 has no listener, so every request fails and removeAllMedia must fault rather than
        // hang.
        joined.connectHint(camera.getHost(), 1);
        Task<?> unreachable = joined.removeAllMedia();
        await(unreachable::isCompleted);
        assertTrue(unreachable.isFaulted());
        // a thumbnail that the provider can't ask for fails too
        Task<?> thumbnail = new CameraProvider(context, "\"Braneto_360\"", camera.getSerial()).getThumbnail(joined.createMedia("/media/B0000001.jpg"));
        await(thumbnail::isCompleted);
        assertTrue(thumbnail.isFaulted());
    }

    @Test
    public void thePreviewWaitsForAnotherClientsSessionToEnd() throws Exception {
        OscClient otherClient = new OscClient(camera.getHost(), camera.getPort());
        // The other client's session lasts 1, which the later comment gives as one second.
        Task<?> otherSession = otherClient.startSession(1);
        await(otherSession::isCompleted);
        OscClientManager manager = new OscClientManager(new OscClient(camera.getHost(), camera.getPort()));
        // Polling keeps the manager's state current; here it shows whose session is active.
        Task<Osc.State> polling = manager.pollState("", null);
        await(() -> manager.getState() != null);

        // While the other session is live, this manager does not own the camera's session.
        assertFalse(manager.ownsSession());
        Task<?> refused = manager.stream(null, null);
        await(refused::isCompleted);
        assertEquals("camera already in use", refused.getError().getMessage());

        // The other session expires after its second; the camera is free again.
        await(() -> manager.getState().getSessionId().isEmpty());
        assertTrue(manager.ownsSession());
        String[] endpoint = new String[1];
        // The callback stores the stream endpoint from progress; the one-element array lets the
        // lambda write it.
        manager.stream(null, progress -> endpoint[0] = progress.getBublStreamEndpoint());
        await(() -> endpoint[0] != null);
        assertTrue(endpoint[0].startsWith("live/"));
        // Polling kept running through the refusal and the expiry without faulting.
        assertFalse(polling.isFaulted());
    }
}
