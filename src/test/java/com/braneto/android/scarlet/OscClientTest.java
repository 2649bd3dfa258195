/*
 * Runs OscClient against a local HTTP server that acts as a camera and answers the execute and
 * _bublPoll endpoints with fixed JSON. takePicture is answered as in progress. Each poll's id and
 * fingerprint are recorded so the test can see which fingerprint the client sent back. Every poll
 * after the first ends the command with the JSON passed to startCamera, and tasks are driven to
 * completion by idling the main looper.
 */
package com.braneto.android.scarlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bolts.Task;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OscClientTest {
    private HttpServer server;
    /**
     * Each entry is the polled command id and the fingerprint that was sent, joined by a colon, in
     * order of arrival.
     */
    private final List<String> polledFingerprints = new ArrayList<>();

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is sent before the body so the response has a fixed size; closing the stream
        // ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * A camera whose takePicture runs exposing, capturing, then ends as "end" says; delete fails.
     */
    private void startCamera(String end) throws IOException {
        // Port 0 lets the system pick a free port; client() reads the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/osc/commands/execute", exchange -> {
            String name = body(exchange).get("name").getAsString();
            if (name.equals("camera.takePicture")) {
                answer(exchange, 200, "{\"name\":\"camera.takePicture\",\"state\":\"inProgress\",\"id\":\"7\","
                        + "\"progress\":{\"_bublCaptureStatus\":\"exposing\",\"_bublCaptureCount\":0}}");
            } else {
                // Any command other than takePicture, which here is delete, fails with HTTP 400
                // and an error body, and the delete test expects that body back as an
                // Osc.Exception.
                answer(exchange, 400, "{\"name\":\"" + name + "\",\"state\":\"error\","
                        + "\"error\":{\"code\":\"invalidParameterValue\",\"message\":\"No such file\"}}");
            }
        });
        server.createContext("/osc/commands/_bublPoll", exchange -> {
            JsonObject poll = body(exchange);
            String fingerprint = poll.get("fingerprint").getAsString();
            polledFingerprints.add(poll.get("id").getAsString() + ":" + fingerprint);
            // An empty fingerprint marks the first poll, which gets the capturing progress and
            // fingerprint 1; any later poll gets fingerprint 2 and the ending command.
            if (fingerprint.isEmpty()) {
                answer(exchange, 200, "{\"fingerprint\":\"1\",\"command\":{\"name\":\"camera.takePicture\",\"state\":\"inProgress\",\"id\":\"7\","
                        + "\"progress\":{\"_bublCaptureStatus\":\"capturing\",\"_bublCaptureCount\":0,\"_bublCaptureTotal\":3}}}");
            } else {
                answer(exchange, 200, "{\"fingerprint\":\"2\",\"command\":" + end + "}");
            }
        });
        server.start();
    }

    @After
    public void stopCamera() {
        server.stop(0);
    }

    private static <T> Task<T> await(Task<T> task) throws InterruptedException {
        // Retrofit hands its answers to the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        // Waits at most ten seconds, idling the main looper every 10 ms; an unfinished task is
        // still returned, so the test's own assertions report the failure.
        while (!task.isCompleted() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task;
    }

    private OscClient client() {
        return new OscClient("127.0.0.1", server.getAddress().getPort());
    }

    @Test
    public void inProgressCommandIsFollowedUntilDone() throws Exception {
        startCamera("{\"name\":\"camera.takePicture\",\"state\":\"done\",\"results\":{}}");
        List<Osc.ProgressState> steps = new ArrayList<>();

        Task<Osc.Response<Osc.MultipleCaptureProgress, Osc.TakePictureResults>> task = await(
                client().takePicture("s1", status -> steps.add(status.getProgress().getBublCaptureStatus())));

        assertTrue(task.isCompleted() && !task.isFaulted());
        assertEquals(Osc.CommandState.Done, task.getResult().getState());
        // Exposing comes from the execute answer and capturing from the first poll; the poll that
        // ends the command adds no step.
        assertEquals(List.of(Osc.ProgressState.Exposing, Osc.ProgressState.Capturing), steps);
        // The first poll sends an empty fingerprint and the second sends the 1 from the first
        // answer, both for command id 7.
        assertEquals(List.of("7:", "7:1"), polledFingerprints);
    }

    @Test
    public void errorStateFaultsWithTheCamerasError() throws Exception {
        startCamera("{\"name\":\"camera.takePicture\",\"state\":\"error\",\"id\":\"7\","
                + "\"error\":{\"code\":\"disabledCommand\",\"message\":\"Card full\"}}");

        Task<?> capture = await(client().takePicture("s1", null));
        Task<?> delete = await(client().delete("/media/B0000001.jpg"));

        // The camera's error code is reached through Osc.Exception.getError, while the exception's
        // own message carries the camera's message.
        assertEquals("disabledCommand", ((Osc.Exception) capture.getError()).getError().getCode());
        assertEquals("Card full", capture.getError().getMessage());
        assertEquals("invalidParameterValue", ((Osc.Exception) delete.getError()).getError().getCode());
        assertEquals("No such file", ((Osc.Exception) delete.getError()).getError().getMessage());
    }
}
