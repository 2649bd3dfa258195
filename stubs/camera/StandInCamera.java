package camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stand-in for the 360° camera itself (a device: its Wi-Fi access point, its OSC HTTP server and its
 * RTSP live preview), so that the app's camera code runs on this machine. It answers on 127.0.0.1
 * exactly the protocol written at the top of com.braneto.android.scarlet.Osc, and keeps its own
 * state: one session that expires after its timeout, options, battery (one percent a capture),
 * commands that run in steps (takePicture, HDR, timelapse, video, live stream), captures filed as
 * media, the latest capture, log exports and a received firmware file. The checkForUpdates and
 * _bublPoll long polls answer when the state or the command changes, else after waitTimeout.
 *
 * What a device would make and this one can't: photos are small placeholder JPEGs (a 2:1 gradient
 * by capture number), videos are a placeholder MP4 (an ftyp box and an mdat box of filler bytes,
 * sized by the recording's length), and the preview is a small H.264 stream that StandInRtsp makes
 * (I_PCM key frames of a gradient, skipped P frames). Firmware is not installed by itself: a test
 * restarts the camera with installUploadedFirmware(version).
 *
 * Use: new StandInCamera(serial).start() gives the address; getBssid() is the Wi-Fi BSSID that
 * discovery turns into the serial; stop() ends it.
 */
public class StandInCamera {
    /** Length of one capture step (exposing, capturing, saving). */
    static final long STEP_MILLIS = 200;

    private final String serial;
    private String firmwareVersion = "1.0.0";
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService handlers;
    private ScheduledExecutorService clock;
    private StandInRtsp rtsp;
    private boolean stopped;

    // State, guarded by this.
    private long stateVersion = 1;
    private String sessionId = "";
    private long sessionExpiry;
    private int nextSession = 1;
    private int battery = 87;
    private final JsonObject options = new JsonObject();
    private String wifiPassword = "braneto360";
    private final Map<String, Command> commands = new HashMap<>();
    private int nextCommand = 1;
    private final LinkedHashMap<String, Entry> media = new LinkedHashMap<>();
    private int nextMedia = 1;
    private Entry latestCapture;
    private int logExports;
    private byte[] uploadedFirmware;
    private List<Runnable> held;
    private int infoRequests;

    static class Command {
        final String id;
        final String name;
        String state = "inProgress";
        JsonObject progress = new JsonObject();
        JsonObject results = new JsonObject();
        JsonObject error;
        int version = 1;
        long started = System.currentTimeMillis();

        Command(String id, String name) {
            this.id = id;
            this.name = name;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("name", name);
            json.addProperty("state", state);
            json.addProperty("id", id);
            json.add("progress", progress.deepCopy());
            if (state.equals("done")) {
                json.add("results", results.deepCopy());
            }
            if (error != null) {
                json.add("error", error.deepCopy());
            }
            return json;
        }
    }

    static class Entry {
        final String name;
        final String uri;
        final String dateTimeZone;
        final byte[] bytes;
        final byte[] picture;

        Entry(String name, String dateTimeZone, byte[] bytes, byte[] picture) {
            this.name = name;
            this.uri = "/media/" + name;
            this.dateTimeZone = dateTimeZone;
            this.bytes = bytes;
            this.picture = picture;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("name", name);
            json.addProperty("uri", uri);
            json.addProperty("size", bytes.length);
            json.addProperty("dateTimeZone", dateTimeZone);
            return json;
        }
    }

    /** An OSC error, answered as HTTP 400 with the command's name. */
    static class OscError extends Exception {
        final String code;

        OscError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * @param serial the camera's serial number: its Wi-Fi BSSID, 12 lower-case hex digits.
     */
    public StandInCamera(String serial) {
        this.serial = serial;
        options.addProperty("captureMode", "image");
        options.addProperty("dateTimeZone", formatTime(new Date(), "+00:00"));
        JsonObject bracket = new JsonObject();
        bracket.addProperty("autoMode", true);
        options.add("exposureBracket", bracket);
        options.add("_bublVideoFileFormat", fileFormat(1920));
        JsonObject timelapse = new JsonObject();
        timelapse.addProperty("interval", 5);
        options.add("_bublTimelapse", timelapse);
        options.addProperty("_bublCalibration", "");
    }

    /**
     * Starts the HTTP and RTSP servers on 127.0.0.1 (free ports) and gives the HTTP address.
     */
    public synchronized InetSocketAddress start() throws IOException {
        handlers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in camera");
            thread.setDaemon(true);
            return thread;
        });
        clock = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stand-in camera clock");
            thread.setDaemon(true);
            return thread;
        });
        rtsp = new StandInRtsp(this);
        rtsp.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(handlers);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress();
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
        if (server != null) {
            server.stop(0);
            rtsp.stop();
            clock.shutdownNow();
            handlers.shutdownNow();
        }
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** host:port, as the app's "camera-address" preference takes it. */
    public String getAddress() {
        return getHost() + ":" + getPort();
    }

    public String getSerial() {
        return serial;
    }

    /** The access point's BSSID: the serial in pairs, upper case, with colons. */
    public String getBssid() {
        return serial.toUpperCase(Locale.US).replaceAll("(..)(?!$)", "$1:");
    }

    public synchronized String getFirmwareVersion() {
        return firmwareVersion;
    }

    public synchronized void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public synchronized void setBattery(int percent) {
        battery = percent;
        changed();
    }

    public synchronized String getWifiPassword() {
        return wifiPassword;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized JsonObject getOptions() {
        return options.deepCopy();
    }

    /** The names of the media on the card, oldest first. */
    public synchronized List<String> getMediaNames() {
        return new ArrayList<>(media.keySet());
    }

    /** The camera's own shutter button: a photo, filed like any capture. */
    public synchronized String pressShutter() {
        return file(".jpg", picture(), 0).uri;
    }

    /** How often a client asked for /osc/info (the serial check and the firmware check do). */
    public synchronized int getInfoRequests() {
        return infoRequests;
    }

    public synchronized int getLogExports() {
        return logExports;
    }

    /** The last firmware file received, or null. */
    public synchronized byte[] getUploadedFirmware() {
        return uploadedFirmware;
    }

    /**
     * The restart after an update: the received firmware is installed and reports the version
     * given (which only the file's maker knows); sessions and commands end.
     */
    public synchronized void installUploadedFirmware(String version) {
        if (uploadedFirmware == null) {
            throw new IllegalStateException("No firmware was uploaded");
        }
        uploadedFirmware = null;
        firmwareVersion = version;
        sessionId = "";
        for (Command command : commands.values()) {
            if (command.state.equals("inProgress")) {
                finish(command);
            }
        }
        changed();
    }

    /**
     * A busy camera, for a test that looks at the app while it waits: until release(), /osc/info
     * gets no answer and running captures take no further step.
     */
    public synchronized void hold() {
        held = new ArrayList<>();
    }

    public synchronized void release() {
        List<Runnable> steps = held;
        held = null;
        notifyAll();
        if (steps != null) {
            steps.forEach(Runnable::run);
        }
    }

    // *** State

    private void changed() {
        stateVersion++;
        notifyAll();
    }

    private void changed(Command command) {
        command.version++;
        changed();
    }

    private String fingerprint() {
        return "FP_" + stateVersion;
    }

    private synchronized JsonObject state() {
        JsonObject state = new JsonObject();
        state.addProperty("sessionId", sessionId);
        state.addProperty("batteryLevel", battery);
        state.add("_bublCaptureMode", options.get("captureMode"));
        JsonArray running = new JsonArray();
        for (Command command : commands.values()) {
            if (command.state.equals("inProgress")) {
                running.add(command.toJson());
            }
        }
        state.add("_bublCommands", running);
        if (latestCapture != null) {
            state.add("_bublLatestCapture", latestCapture.toJson());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("fingerprint", fingerprint());
        answer.add("state", state);
        return answer;
    }

    /** Waits while unchanged holds, until waitSeconds have passed or the camera stops. */
    private void await(java.util.function.BooleanSupplier unchanged, long waitSeconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitSeconds * 1000;
        long left;
        while (!stopped && unchanged.getAsBoolean() && (left = deadline - System.currentTimeMillis()) > 0) {
            wait(left);
        }
    }

    private synchronized JsonObject checkForUpdates(JsonObject body) throws InterruptedException {
        String sent = body.get("stateFingerprint").getAsString();
        long waitTimeout = body.has("waitTimeout") ? body.get("waitTimeout").getAsLong() : 0;
        await(() -> fingerprint().equals(sent), waitTimeout);
        JsonObject answer = new JsonObject();
        answer.addProperty("stateFingerprint", fingerprint());
        return answer;
    }

    private synchronized JsonObject bublPoll(JsonObject body) throws OscError, InterruptedException {
        Command command = command(body);
        String sent = body.get("fingerprint").getAsString();
        long waitTimeout = body.has("waitTimeout") ? body.get("waitTimeout").getAsLong() : 0;
        await(() -> Integer.toString(command.version).equals(sent), waitTimeout);
        JsonObject answer = new JsonObject();
        answer.addProperty("fingerprint", Integer.toString(command.version));
        answer.add("command", command.toJson());
        return answer;
    }

    private Command command(JsonObject body) throws OscError {
        Command command = body.has("id") ? commands.get(body.get("id").getAsString()) : null;
        if (command == null) {
            throw new OscError("invalidParameterValue", "Unknown command id");
        }
        return command;
    }

    // *** Sessions

    private void checkSession(JsonObject parameters) throws OscError {
        if (sessionId.isEmpty() || !parameters.has("sessionId") || !parameters.get("sessionId").getAsString().equals(sessionId)) {
            throw new OscError("invalidSessionId", "The session is closed or unknown");
        }
    }

    private void keepSession(long timeoutSeconds) {
        sessionExpiry = System.currentTimeMillis() + timeoutSeconds * 1000;
        final String id = sessionId;
        clock.schedule(() -> expire(id), timeoutSeconds * 1000 + 10, TimeUnit.MILLISECONDS);
    }

    private synchronized void expire(String id) {
        if (sessionId.equals(id) && !id.isEmpty() && System.currentTimeMillis() >= sessionExpiry) {
            endSession();
        }
    }

    /** The session ends, and with it the live preview that needs it. */
    private void endSession() {
        sessionId = "";
        for (Command command : commands.values()) {
            if (command.state.equals("inProgress") && command.name.equals("camera._bublStream")) {
                finish(command);
            }
        }
        changed();
    }

    private static long timeout(JsonObject parameters) {
        return parameters.has("timeout") ? parameters.get("timeout").getAsLong() : 180;
    }

    // *** Commands

    private synchronized JsonObject execute(String name, JsonObject parameters) throws OscError {
        switch (name) {
            case "camera.startSession": {
                if (!sessionId.isEmpty()) {
                    throw new OscError("serverBusy", "Another session is open");
                }
                sessionId = "SID_" + (nextSession++);
                keepSession(timeout(parameters));
                changed();
                JsonObject results = new JsonObject();
                results.addProperty("sessionId", sessionId);
                return done(name, results);
            }
            case "camera.updateSession":
                checkSession(parameters);
                keepSession(timeout(parameters));
                return done(name, new JsonObject());
            case "camera.closeSession":
                checkSession(parameters);
                endSession();
                return done(name, new JsonObject());
            case "camera.setOptions":
                checkSession(parameters);
                setOptions(parameters.getAsJsonObject("options"));
                return done(name, new JsonObject());
            case "camera.getOptions": {
                checkSession(parameters);
                JsonObject found = new JsonObject();
                for (JsonElement option : parameters.getAsJsonArray("optionNames")) {
                    if (options.has(option.getAsString())) {
                        found.add(option.getAsString(), options.get(option.getAsString()).deepCopy());
                    }
                }
                JsonObject results = new JsonObject();
                results.add("options", found);
                return done(name, results);
            }
            case "camera.listImages":
                return done(name, listImages(parameters));
            case "camera.delete":
                if (media.remove(entry(parameters).name) == latestCapture) {
                    latestCapture = null;
                    changed();
                }
                return done(name, new JsonObject());
            case "camera.getMetadata":
                // This only checks that fileUri names a filed entry and answers with empty
                // results, unlike the OSC API's camera.getMetadata, which returns the file's exif
                // and xmp metadata.
                entry(parameters);
                return done(name, new JsonObject());
            case "camera.takePicture":
                checkSession(parameters);
                return capture(name, "image", "_bublHdr");
            case "camera._bublTimelapse":
                checkSession(parameters);
                return capture(name, "_bublTimelapse");
            case "camera._bublCaptureVideo":
                checkSession(parameters);
                return capture(name, "_bublVideo");
            case "camera._bublStream":
                checkSession(parameters);
                return stream();
            case "camera._bublLogs":
                logExports++;
                return done(name, new JsonObject());
            case "camera._bublShutdown": {
                checkSession(parameters);
                long delay = parameters.has("shutdownDelay") ? parameters.get("shutdownDelay").getAsLong() : 0;
                Command command = start(name);
                clock.schedule(() -> {
                    synchronized (this) {
                        finish(command);
                    }
                    stop();
                }, delay * 1000 + STEP_MILLIS, TimeUnit.MILLISECONDS);
                return command.toJson();
            }
            default:
                throw new OscError("unknownCommand", "Unknown command " + name);
        }
    }

    private JsonObject done(String name, JsonObject results) {
        Command command = new Command("C_" + (nextCommand++), name);
        command.state = "done";
        command.results = results;
        commands.put(command.id, command);
        return command.toJson();
    }

    private Command start(String name) {
        Command command = new Command("C_" + (nextCommand++), name);
        commands.put(command.id, command);
        changed();
        return command;
    }

    private void finish(Command command) {
        command.state = "done";
        changed(command);
    }

    private void setOptions(JsonObject set) throws OscError {
        if (set.has("captureMode") && !set.get("captureMode").getAsString().matches("image|_bublHdr|_bublTimelapse|_bublVideo")) {
            throw new OscError("invalidParameterValue", "Unknown capture mode");
        }
        if (set.has("wifiPassword") && set.get("wifiPassword").getAsString().length() < 8) {
            throw new OscError("invalidParameterValue", "The Wi-Fi password needs 8 or more characters");
        }
        if (set.has("_bublTimelapse") && set.getAsJsonObject("_bublTimelapse").get("interval").getAsLong() < 5) {
            throw new OscError("invalidParameterValue", "The timelapse interval is at least 5 seconds");
        }
        if (set.has("exposureBracket") && set.getAsJsonObject("exposureBracket").has("increment")) {
            double increment = set.getAsJsonObject("exposureBracket").get("increment").getAsDouble();
            if (increment < 0.5 || increment > 3.0) {
                throw new OscError("invalidParameterValue", "The bracket increment is 0.5 to 3.0");
            }
        }
        if (set.has("_bublVideoFileFormat")) {
            int height = set.getAsJsonObject("_bublVideoFileFormat").get("height").getAsInt();
            if (height != 1920 && height != 1440) {
                throw new OscError("invalidParameterValue", "Unknown video format");
            }
            set.add("_bublVideoFileFormat", fileFormat(height));
        }
        for (Map.Entry<String, JsonElement> option : set.entrySet()) {
            if (option.getKey().equals("wifiPassword")) {
                wifiPassword = option.getValue().getAsString();
            } else {
                options.add(option.getKey(), option.getValue().deepCopy());
            }
        }
        changed();
    }

    private static JsonObject fileFormat(int height) {
        JsonObject format = new JsonObject();
        format.addProperty("type", "mp4");
        format.addProperty("width", height * 2);
        format.addProperty("height", height);
        return format;
    }

    /**
     * This ignores includeThumb and maxSize, so entries never carry a thumbnail, unlike the OSC
     * API's camera.listImages, which includes one when includeThumb is true.
     */
    private JsonObject listImages(JsonObject parameters) throws OscError {
        if (!parameters.has("entryCount")) {
            throw new OscError("missingParameter", "entryCount is required");
        }
        String type = parameters.has("_bublType") ? parameters.get("_bublType").getAsString() : "all";
        List<Entry> listed = new ArrayList<>();
        for (Entry entry : media.values()) {
            if (type.equals("all") || entry.name.endsWith(type.equals("video") ? ".mp4" : ".jpg")) {
                listed.add(0, entry);
            }
        }
        int from = parameters.has("continuationToken") ? Integer.parseInt(parameters.get("continuationToken").getAsString()) : 0;
        int to = Math.min(listed.size(), from + parameters.get("entryCount").getAsInt());
        JsonArray entries = new JsonArray();
        for (Entry entry : listed.subList(Math.min(from, to), to)) {
            entries.add(entry.toJson());
        }
        JsonObject results = new JsonObject();
        results.add("entries", entries);
        results.addProperty("totalEntries", listed.size());
        if (to < listed.size()) {
            results.addProperty("continuationToken", Integer.toString(to));
        }
        return results;
    }

    private Entry entry(JsonObject parameters) throws OscError {
        String uri = parameters.has("fileUri") ? parameters.get("fileUri").getAsString() : "";
        for (Entry entry : media.values()) {
            if (entry.uri.equals(uri)) {
                return entry;
            }
        }
        throw new OscError("invalidParameterValue", "No such file " + uri);
    }

    // *** Captures

    /**
     * Starts a capture when the capture mode is one of modes and nothing else is being captured.
     * A photo runs exposing, capturing, saving for each shot; a timelapse takes a photo every
     * interval until its count or _bublStop; a video records until _bublStop, then saves.
     */
    private JsonObject capture(String name, String... modes) throws OscError {
        String mode = options.get("captureMode").getAsString();
        if (!java.util.Arrays.asList(modes).contains(mode)) {
            throw new OscError("disabledCommand", "Not available in capture mode " + mode);
        }
        for (Command command : commands.values()) {
            if (command.state.equals("inProgress") && !command.name.equals("camera._bublStream")) {
                throw new OscError("serverBusy", "The camera is busy with " + command.name);
            }
        }
        Command command = start(name);
        if (mode.equals("_bublVideo")) {
            command.progress.addProperty("_bublCaptureStatus", "capturing");
            return command.toJson();
        }
        int total;
        if (mode.equals("_bublTimelapse")) {
            JsonObject timelapse = options.getAsJsonObject("_bublTimelapse");
            total = timelapse.has("count") && !timelapse.get("count").isJsonNull() ? timelapse.get("count").getAsInt() : -1;
        } else {
            JsonObject bracket = options.getAsJsonObject("exposureBracket");
            total = mode.equals("_bublHdr") ? (bracket.has("shots") ? bracket.get("shots").getAsInt() : 3) : 1;
        }
        if (total >= 0) {
            command.progress.addProperty("_bublCaptureTotal", total);
        }
        command.progress.addProperty("_bublCaptureCount", 0);
        command.progress.addProperty("_bublCaptureStatus", "exposing");
        clock.schedule(() -> shot(command, mode, 0, total), STEP_MILLIS, TimeUnit.MILLISECONDS);
        return command.toJson();
    }

    /** One step of a photo capture: exposing → capturing (each shot) → saving → done. */
    private synchronized void shot(Command command, String mode, int count, int total) {
        if (!command.state.equals("inProgress") || stopped) {
            return;
        }
        if (held != null) {
            held.add(() -> shot(command, mode, count, total));
            return;
        }
        String status = command.progress.get("_bublCaptureStatus").getAsString();
        command.progress.addProperty("_bublCaptureCount", count);
        if (status.equals("exposing")) {
            command.progress.addProperty("_bublCaptureStatus", "capturing");
            changed(command);
            clock.schedule(() -> shot(command, mode, count, total), STEP_MILLIS, TimeUnit.MILLISECONDS);
        } else if (status.equals("capturing") && mode.equals("_bublHdr") && count + 1 < total) {
            command.progress.addProperty("_bublCaptureCount", count + 1);
            changed(command);
            clock.schedule(() -> shot(command, mode, count + 1, total), STEP_MILLIS, TimeUnit.MILLISECONDS);
        } else if (status.equals("capturing")) {
            command.progress.addProperty("_bublCaptureStatus", "saving");
            changed(command);
            clock.schedule(() -> shot(command, mode, count, total), STEP_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            Entry entry = file(".jpg", picture(), 0);
            command.results.addProperty("fileUri", entry.uri);
            if (mode.equals("_bublTimelapse") && (total < 0 || count + 1 < total)) {
                long interval = options.getAsJsonObject("_bublTimelapse").get("interval").getAsLong();
                command.progress.addProperty("_bublCaptureStatus", "capturing");
                changed(command);
                clock.schedule(() -> shot(command, mode, count + 1, total), interval, TimeUnit.SECONDS);
            } else {
                finish(command);
            }
        }
    }

    private synchronized JsonObject bublStop(JsonObject body) throws OscError {
        Command command = command(body);
        if (command.state.equals("inProgress")) {
            if (command.name.equals("camera._bublCaptureVideo")) {
                command.progress.addProperty("_bublCaptureStatus", "saving");
                changed(command);
                long seconds = Math.max(1, (System.currentTimeMillis() - command.started) / 1000);
                clock.schedule(() -> {
                    synchronized (this) {
                        command.results.addProperty("fileUri", file(".mp4", picture(), seconds).uri);
                        finish(command);
                    }
                }, STEP_MILLIS, TimeUnit.MILLISECONDS);
            } else if (command.name.equals("camera._bublTimelapse") || command.name.equals("camera._bublStream")) {
                finish(command);
            } else {
                throw new OscError("disabledCommand", command.name + " can't be stopped");
            }
        }
        return command.toJson();
    }

    /** Files a capture as the next media entry; it becomes the latest capture. */
    private Entry file(String extension, byte[] picture, long videoSeconds) {
        String name = String.format(Locale.US, "B%07d%s", nextMedia++, extension);
        byte[] bytes = extension.equals(".mp4") ? mp4(videoSeconds) : picture;
        Entry entry = new Entry(name, formatTime(new Date(), zone()), bytes, picture);
        media.put(name, entry);
        latestCapture = entry;
        battery = Math.max(0, battery - 1);
        changed();
        return entry;
    }

    /** The zone of the clock the app set last (dateTimeZone), as "+HH:MM". */
    private String zone() {
        String set = options.get("dateTimeZone").getAsString();
        return set.substring(set.length() - 6);
    }

    private static String formatTime(Date date, String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
        return format.format(date) + zone;
    }

    /** A 1024×512 placeholder JPEG: a gradient whose hue follows the capture number. */
    private byte[] picture() {
        BufferedImage image = new BufferedImage(1024, 512, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (nextMedia * 0.13f) % 1f;
        for (int y = 0; y < 512; y += 8) {
            g.setColor(Color.getHSBColor(hue, 0.6f, 0.35f + 0.6f * y / 512f));
            g.fillRect(0, y, 1024, 8);
        }
        g.setColor(Color.WHITE);
        g.drawLine(0, 256, 1024, 256);
        g.dispose();
        return jpeg(image);
    }

    private static byte[] jpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The picture scaled to fit maxSize, as getImage answers. */
    private static byte[] scaled(byte[] picture, int maxSize) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        double scale = Math.min(1.0, (double) maxSize / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return jpeg(small);
    }

    /** A placeholder MP4: an ftyp box, then an mdat box of 64 KiB of filler a recorded second. */
    private byte[] mp4(long seconds) {
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        int mdatSize = 8 + (int) seconds * 65536;
        byte[] bytes = new byte[ftyp.length + mdatSize];
        System.arraycopy(ftyp, 0, bytes, 0, ftyp.length);
        int at = ftyp.length;
        bytes[at] = (byte) (mdatSize >>> 24);
        bytes[at + 1] = (byte) (mdatSize >>> 16);
        bytes[at + 2] = (byte) (mdatSize >>> 8);
        bytes[at + 3] = (byte) mdatSize;
        System.arraycopy("mdat".getBytes(StandardCharsets.US_ASCII), 0, bytes, at + 4, 4);
        for (int i = at + 8; i < bytes.length; i++) {
            bytes[i] = (byte) random.nextInt();
        }
        return bytes;
    }

    // *** Live preview

    private JsonObject stream() {
        Command command = start("camera._bublStream");
        command.progress.addProperty("_bublStreamPort", rtsp.getPort());
        command.progress.addProperty("_bublStreamEndpoint", "live/" + command.id);
        command.progress.addProperty("_bublLiveStreamFlipped", false);
        return command.toJson();
    }

    /** True while the stream command whose endpoint is given runs (RTSP serves only those). */
    synchronized boolean isStreaming(String endpoint) {
        for (Command command : commands.values()) {
            if (command.name.equals("camera._bublStream") && command.state.equals("inProgress")
                    && endpoint.equals(command.progress.get("_bublStreamEndpoint").getAsString())) {
                return true;
            }
        }
        return false;
    }

    // *** HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String commandName = null;
        try {
            if (method.equals("GET") && path.equals("/osc/info")) {
                synchronized (this) {
                    infoRequests++;
                    await(() -> held != null, 60);
                }
                JsonObject info = new JsonObject();
                info.addProperty("manufacturer", "Braneto");
                info.addProperty("model", "Stand-in");
                info.addProperty("serialNumber", serial);
                synchronized (this) {
                    info.addProperty("firmwareVersion", firmwareVersion);
                }
                info.addProperty("_bublAlteraVersion", "2.0.1");
                info.addProperty("_bublAtmelVersion", "3.4.0");
                reply(exchange, 200, info);
            } else if (method.equals("GET") && path.startsWith("/media/")) {
                Entry entry;
                synchronized (this) {
                    entry = media.get(path.substring("/media/".length()));
                }
                if (entry == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                } else {
                    send(exchange, entry.name.endsWith(".mp4") ? "video/mp4" : "image/jpeg", entry.bytes);
                }
            } else if (method.equals("POST") && path.equals("/osc/_bublUpdate")) {
                byte[] file = exchange.getRequestBody().readAllBytes();
                if (file.length == 0) {
                    throw new OscError("invalidParameterValue", "The firmware file is empty");
                }
                synchronized (this) {
                    uploadedFirmware = file;
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("state", "done");
                reply(exchange, 200, answer);
            } else if (method.equals("POST")) {
                JsonElement parsed = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
                switch (path) {
                    case "/osc/state":
                        reply(exchange, 200, state());
                        break;
                    case "/osc/checkForUpdates":
                        reply(exchange, 200, checkForUpdates(body));
                        break;
                    case "/osc/commands/status":
                        synchronized (this) {
                            reply(exchange, 200, command(body).toJson());
                        }
                        break;
                    case "/osc/commands/_bublPoll":
                        reply(exchange, 200, bublPoll(body));
                        break;
                    case "/osc/commands/_bublStop":
                        reply(exchange, 200, bublStop(body));
                        break;
                    case "/osc/commands/execute":
                        commandName = body.get("name").getAsString();
                        JsonObject parameters = body.has("parameters") ? body.getAsJsonObject("parameters") : new JsonObject();
                        if (commandName.equals("camera.getImage")) {
                            Entry entry;
                            synchronized (this) {
                                entry = entry(parameters);
                            }
                            int maxSize = parameters.has("maxSize") ? parameters.get("maxSize").getAsInt() : 1024;
                            send(exchange, "image/jpeg", scaled(entry.picture, maxSize));
                        } else {
                            reply(exchange, 200, execute(commandName, parameters));
                        }
                        break;
                    default:
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
            }
        } catch (OscError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonObject answer = new JsonObject();
            if (commandName != null) {
                answer.addProperty("name", commandName);
            }
            answer.addProperty("state", "error");
            answer.add("error", error);
            reply(exchange, 400, answer);
        } catch (InterruptedException e) {
            exchange.close();
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", "invalidParameterValue");
            error.addProperty("message", String.valueOf(e.getMessage()));
            JsonObject answer = new JsonObject();
            answer.addProperty("state", "error");
            answer.add("error", error);
            reply(exchange, 400, answer);
        }
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
