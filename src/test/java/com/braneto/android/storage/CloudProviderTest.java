package com.braneto.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import bolts.Task;

import com.braneto.android.bublcloud.MediaType;
import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.bublcloud.UnconfirmedException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

/**
 * CloudProvider against a small server that answers as the protocol in BublCloudAPI says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudProviderTest {
    private static final String CLOUD_UUID = "7d444840-9dc0-11d1-b245-5ffdce74fad2";

    private HttpServer server;
    private String base;
    private CloudProvider provider;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/auth/login", exchange -> {
            if (read(exchange).contains("unconfirmed@")) {
                reply(exchange, 403, "{\"errors\":[{\"code\":\"unconfirmed\",\"detail\":\"Confirm your email\"}]}", null);
            } else {
                reply(exchange, 200, "{\"type\":\"JWT\",\"token\":\"t0k\"}", null);
            }
        });
        server.createContext("/api/v1/users/me", exchange -> reply(exchange, 200, "{\"name\":\"Ann\",\"username\":\"ann\",\"email\":\"ann@example.com\"}", null));
        server.createContext("/api/v1/media", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!"JWT t0k".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{}", null);
            } else if (exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 201, "{\"uuid\":\"" + CLOUD_UUID + "\",\"share_url\":\"http://share/1\"}", null);
            } else if (path.equals("/api/v1/media/" + CLOUD_UUID + ".json")) {
                reply(exchange, 200, media(CLOUD_UUID), null);
            } else if (exchange.getRequestURI().getQuery().contains("page=2")) {
                reply(exchange, 200, "[" + media(UUID.randomUUID().toString()) + "]", null);
            } else {
                reply(exchange, 200, "[" + media(UUID.randomUUID().toString()) + "," + media(UUID.randomUUID().toString()) + "]",
                        "<" + base + "/api/v1/media?media_status=all&page=2>; rel=\"next\"");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        Context context = RuntimeEnvironment.getApplication();
        RegionManager.setBublCloudUrl(context, base);
        // A bare storage singleton: settings are kept without the app's providers and renderer.
        BublStorage.sharedInstance = new BublStorage();
        provider = new CloudProvider(context);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void mediaListFollowsTheLinkHeaderUntilTheLastPage() throws Exception {
        finish(provider.login("ann@example.com", "secret"));

        Task<MediaList<Media>> first = finish(provider.getMediaList(MediaType.ALL));
        assertEquals(2, first.getResult().getMedia().size());
        assertNotNull(first.getResult().getContinuation());

        Task<MediaList<Media>> second = finish(provider.getMediaList(first.getResult().getContinuation()));
        assertEquals(1, second.getResult().getMedia().size());
        assertNull(second.getResult().getContinuation());
    }

    @Test
    public void unconfirmedAccountFailsLoginWithUnconfirmedException() throws Exception {
        Task<?> login = finish(provider.login("unconfirmed@example.com", "secret"));

        assertTrue(login.getError() instanceof UnconfirmedException);
        assertFalse(provider.isAuthorized());
    }

    @Test
    public void savedMediaIsReadBackFromItsCloudUuidUnderItsLocalUuid() throws Exception {
        finish(provider.login("ann@example.com", "secret"));
        Media local = new Media(null);
        local.setUUID(UUID.randomUUID());
        local.setMediaType(Media.TypePhoto);

        finish(provider.saveMedia(local));
        Task<Media> fromCloud = finish(provider.getMediaFromCloud(local));

        assertEquals(local.getUUID(), fromCloud.getResult().getUUID());
        assertEquals("ready", fromCloud.getResult().getStatus());
    }

    private static <T> Task<T> finish(Task<T> task) throws InterruptedException {
        task.waitForCompletion();
        return task;
    }

    private static String media(String uuid) {
        return "{\"uuid\":\"" + uuid + "\",\"created_at\":1500000000,\"media_type\":\"photo\",\"status\":\"ready\","
                + "\"previews\":[],\"author\":{\"name\":\"Ann\"}}";
    }

    private static String read(HttpExchange exchange) {
        return new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
    }

    private static void reply(HttpExchange exchange, int code, String body, String link) throws IOException {
        if (link != null) {
            exchange.getResponseHeaders().add("Link", link);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
