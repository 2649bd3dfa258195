package com.braneto.android.scarlet;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The camera's OSC (Open Spherical Camera API v1) messages, with the vendor "_bubl" additions, as
 * Gson models. This comment is the one description of the protocol: the camera (and any stand-in
 * of it) answers exactly this. All bodies are JSON (UTF-8), base http://host:port. Absent fields
 * are left out of requests (never sent as null).
 *
 * GET  /osc/info
 *      -> {"serialNumber": "aabbcc010203", "firmwareVersion": "1.2.3",
 *          "_bublAlteraVersion": "...", "_bublAtmelVersion": "..."}
 *      serialNumber is the camera's Wi-Fi BSSID in lower case without colons (or "Braneto-Debug").
 *      Versions are dotted numbers ("1.10.2"), compared part by part.
 *
 * POST /osc/state                body: "" (a JSON string, ignored)
 *      -> {"fingerprint": "<changes whenever anything in state changes>",
 *          "state": {"sessionId": "" (no session) or "<id>" (never null),
 *                    "batteryLevel": 0..100 (an integer percentage),
 *                    "_bublCaptureMode": "image" | "_bublHdr" | "_bublTimelapse" | "_bublVideo",
 *                    "_bublCommands": [command, ...] (the commands in progress; [] when none),
 *                    "_bublLatestCapture": entry (as in listImages; absent before any capture)}}
 *
 * POST /osc/checkForUpdates      body: {"stateFingerprint": "<fp>", "waitTimeout": 30}
 *      -> {"stateFingerprint": "<current fp>"}
 *      A long poll: answer at once when the current fingerprint differs from the one sent, else
 *      hold the request until it changes or waitTimeout seconds have passed.
 *
 * POST /osc/commands/execute     body: {"name": "camera.<command>", "parameters": {...}}
 *      -> command: {"name": "camera.<command>", "state": "done" | "inProgress" | "error",
 *                   "id": "<command id, set while inProgress>", "progress": {...},
 *                   "results": {...}, "error": {"code": "<code>", "message": "<text>"}}
 *      An error may come as HTTP 200 or as HTTP 4xx/5xx; either way with state "error" and the
 *      error object, whose message the app shows.
 *
 * POST /osc/commands/_bublPoll   body: {"id": "<command id>", "fingerprint": "<fp>", "waitTimeout": 10}
 *      -> {"fingerprint": "<the command's current fp>", "command": command}
 *      How the app follows a command that answered "inProgress": a long poll like
 *      checkForUpdates, per command. "" as fingerprint is answered at once. A command's
 *      fingerprint changes whenever its state or progress changes. The app polls again until the
 *      command is "done" or "error". An unknown id is an error (HTTP 400, as above).
 *
 * POST /osc/commands/_bublStop   body: {"id": "<command id>"}
 *      -> command (its results are not read). Ends an in-progress _bublStream,
 *      _bublCaptureVideo or _bublTimelapse; the stopped command then turns "done".
 *
 * POST /osc/_bublUpdate          body: the firmware file's bytes (application/octet-stream)
 *      -> {"state": "done"} once the file is received; the camera then installs it and
 *      restarts (dropping its Wi-Fi). A rejected file: HTTP 400 with state "error" and error.
 *
 * GET  <entry uri>               e.g. GET /media/B0000001.jpg
 *      -> the file's bytes, with Content-Length. Entry uris are paths on the camera's HTTP server
 *      starting with "/", ending in lower-case ".jpg" (photos) or ".mp4" (videos).
 *
 * Commands (parameters -> results):
 *   camera.startSession     {"timeout": 30}                      -> {"sessionId": "<id>"}
 *                           The session ends after timeout seconds without updateSession, which
 *                           turns state.sessionId back to "".
 *   camera.updateSession    {"sessionId", "timeout": 30}          -> {}
 *   camera.closeSession     {"sessionId"}                         -> {}
 *   camera.setOptions       {"sessionId", "options": options}     -> {}
 *   camera.getOptions       {"sessionId", "optionNames": [name, ...]} -> {"options": options}
 *   camera.listImages       {"entryCount": 25, "includeThumb": false, "maxSize"?,
 *                            "continuationToken"?, "_bublType"?: "image" | "video" | "all"}
 *                           -> {"entries": [entry, ...], "continuationToken"?: "<absent on the
 *                               last page>"}
 *   camera.getImage         {"fileUri": "<entry uri>", "maxSize": 512}
 *                           -> the JPEG's bytes (image/jpeg) scaled to fit maxSize, not JSON.
 *   camera.delete           {"fileUri"}                           -> {}
 *   camera.getMetadata      {"fileUri"}                           -> {}
 *   camera.takePicture      {"sessionId"}  Image and HDR (by captureMode); inProgress, then done.
 *   camera._bublTimelapse   {"sessionId"}  inProgress until _bublStop or the count is reached.
 *                           progress of both: {"_bublCaptureStatus": "exposing" | "capturing" |
 *                           "saving", "_bublCaptureCount": <0-based>, "_bublCaptureTotal"?: <n,
 *                           absent = unlimited>}
 *   camera._bublCaptureVideo {"sessionId"} inProgress until _bublStop;
 *                           progress {"_bublCaptureStatus"}.
 *   camera._bublStream      {"sessionId"}  inProgress while the live preview runs;
 *                           progress {"_bublStreamPort": 8554, "_bublStreamEndpoint": "<path, no
 *                           leading '/'>", "_bublLiveStreamFlipped": false}
 *                           -> RTSP at rtsp://host:_bublStreamPort/_bublStreamEndpoint.
 *   camera._bublLogs        {}  Writes the logs to the camera's SD card under /logs/.
 *   camera._bublShutdown    {"sessionId", "shutdownDelay"?}
 *
 * entry:   {"name": "B0000001.jpg", "uri": "/media/B0000001.jpg", "size": <bytes>,
 *           "dateTimeZone": "2016:05:01 12:00:00+02:00"}
 * options: {"captureMode": as in state, "dateTimeZone": "YYYY:MM:DD HH:MM:SS+HH:MM",
 *           "wifiPassword": "<8 or more characters; set only>",
 *           "_bublVideoFileFormat": {"type": "mp4", "width": 3840, "height": 1920} (HD) or
 *                                   {"type": "mp4", "width": 2880, "height": 1440} (SD),
 *           "_bublTimelapse": {"interval": <seconds, >= 5>, "count"?: <photos, absent = unlimited>},
 *           "exposureBracket": {"shots": 3, "increment": 0.5..3.0} or {"autoMode": true},
 *           "_bublCalibration": "<CameraCalibration as JSON, or \"\" for none>"}
 * option names: "captureMode", "dateTimeZone", "exposureBracket", "_bublVideoFileFormat",
 *           "_bublTimelapse", "_bublCalibration".
 */
public class Osc {

    public static class Info {
        private String serialNumber;
        private String firmwareVersion;
        @SerializedName("_bublAlteraVersion") private String bublAlteraVersion;
        @SerializedName("_bublAtmelVersion") private String bublAtmelVersion;

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public String getBublAlteraVersion() {
            return bublAlteraVersion;
        }

        public String getBublAtmelVersion() {
            return bublAtmelVersion;
        }
    }

    public static class State {
        private String fingerprint;
        private StateInfo state;

        public String getFingerprint() {
            return fingerprint;
        }

        public StateInfo getState() {
            return state;
        }

        public static class StateInfo {
            private String sessionId;
            private Long batteryLevel;
            @SerializedName("_bublCaptureMode") private Options.CaptureMode bublCaptureMode;
            @SerializedName("_bublCommands") private List<Response<MultipleCaptureProgress, Results>> bublCommands;
            @SerializedName("_bublLatestCapture") private ImageEntry bublLatestCapture;

            public String getSessionId() {
                return sessionId;
            }

            public Long getBatteryLevel() {
                return batteryLevel;
            }

            public Options.CaptureMode getBublCaptureMode() {
                return bublCaptureMode;
            }

            public List<Response<MultipleCaptureProgress, Results>> getBublCommands() {
                return bublCommands;
            }

            public ImageEntry getBublLatestCapture() {
                return bublLatestCapture;
            }
        }
    }

    public static class CheckForUpdates {
        private String stateFingerprint;

        public String getStateFingerprint() {
            return stateFingerprint;
        }
    }

    public static class CheckForUpdatesBody {
        private final String stateFingerprint;
        private final long waitTimeout;

        public CheckForUpdatesBody(String stateFingerprint, long waitTimeout) {
            this.stateFingerprint = stateFingerprint;
            this.waitTimeout = waitTimeout;
        }
    }

    /**
     * The names of the commands sent to /osc/commands/execute, as they appear in "name".
     */
    public enum CommandName {
        @SerializedName("camera.startSession") StartSession,
        @SerializedName("camera.updateSession") UpdateSession,
        @SerializedName("camera.closeSession") CloseSession,
        @SerializedName("camera.takePicture") TakePicture,
        @SerializedName("camera.listImages") ListImages,
        @SerializedName("camera.getImage") GetImage,
        @SerializedName("camera.getMetadata") GetMetadata,
        @SerializedName("camera.getOptions") GetOptions,
        @SerializedName("camera.setOptions") SetOptions,
        @SerializedName("camera.delete") Delete,
        @SerializedName("camera._bublTimelapse") BublTimelapse,
        @SerializedName("camera._bublCaptureVideo") BublCaptureVideo,
        @SerializedName("camera._bublLogs") BublLogs,
        @SerializedName("camera._bublShutdown") BublShutdown,
        @SerializedName("camera._bublStream") BublStream
    }

    public static class CommandsBody {
        private final CommandName name;
        private final Object parameters;

        public CommandsBody(CommandName name, Object parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    public static class OptionsBody {
        private final CommandName name = CommandName.SetOptions;
        private final Parameters parameters;

        public OptionsBody(String sessionId, Options options) {
            this.parameters = new Parameters(sessionId, options);
        }

        static class Parameters {
            private final String sessionId;
            private final Options options;

            Parameters(String sessionId, Options options) {
                this.sessionId = sessionId;
                this.options = options;
            }
        }
    }

    public static class CommandsStatusBody {
        private final String id;

        public CommandsStatusBody(String id) {
            this.id = id;
        }
    }

    public static class BublPollBody {
        private final String id;
        private final String fingerprint;
        private final long waitTimeout;

        public BublPollBody(String id, String fingerprint, long waitTimeout) {
            this.id = id;
            this.fingerprint = fingerprint;
            this.waitTimeout = waitTimeout;
        }
    }

    /**
     * The command is kept as raw JSON: only the caller knows its progress and results types.
     */
    public static class BublPoll {
        private String fingerprint;
        private JsonElement command;

        public String getFingerprint() {
            return fingerprint;
        }

        public JsonElement getCommand() {
            return command;
        }
    }

    public enum CommandState {
        @SerializedName("inProgress") InProgress,
        @SerializedName("done") Done,
        @SerializedName("error") Error
    }

    public static class Response<TProgress extends Progress, TResults extends Results> {
        private CommandName name;
        private CommandState state;
        private String id;
        private TProgress progress;
        private TResults results;
        private Error error;

        public CommandName getName() {
            return name;
        }

        public CommandState getState() {
            return state;
        }

        public String getId() {
            return id;
        }

        public TProgress getProgress() {
            return progress;
        }

        public TResults getResults() {
            return results;
        }

        public Error getError() {
            return error;
        }
    }

    // *** Progress

    public static class Progress {
    }

    public enum ProgressState {
        @SerializedName("exposing") Exposing,
        @SerializedName("capturing") Capturing,
        @SerializedName("saving") Saving
    }

    public static class CaptureProgress extends Progress {
        @SerializedName("_bublCaptureStatus") private ProgressState bublCaptureStatus;

        public ProgressState getBublCaptureStatus() {
            return bublCaptureStatus;
        }
    }

    public static class MultipleCaptureProgress extends CaptureProgress {
        @SerializedName("_bublCaptureCount") private Long bublCaptureCount;
        @SerializedName("_bublCaptureTotal") private Long bublCaptureTotal;

        public Long getBublCaptureCount() {
            return bublCaptureCount;
        }

        public Long getBublCaptureTotal() {
            return bublCaptureTotal;
        }
    }

    public static class StreamProgress extends Progress {
        @SerializedName("_bublStreamEndpoint") private String bublStreamEndpoint;
        @SerializedName("_bublStreamPort") private Integer bublStreamPort;
        @SerializedName("_bublLiveStreamFlipped") private boolean liveStreamFlipped;

        public String getBublStreamEndpoint() {
            return bublStreamEndpoint;
        }

        public Integer getBublStreamPort() {
            return bublStreamPort;
        }

        public boolean isLiveStreamFlipped() {
            return liveStreamFlipped;
        }
    }

    // *** Results

    public static class Results {
    }

    public static class StartSessionResults extends Results {
        private String sessionId;

        public String getSessionId() {
            return sessionId;
        }
    }

    public static class UpdateSessionResults extends Results {
    }

    public static class CloseSessionResults extends Results {
    }

    public static class TakePictureResults extends Results {
    }

    public static class ListImagesResults extends Results {
        private ArrayList<ImageEntry> entries;
        private String continuationToken;

        public ArrayList<ImageEntry> getEntries() {
            return entries;
        }

        public String getContinuationToken() {
            return continuationToken;
        }
    }

    public static class GetMetadataResults extends Results {
    }

    public static class GetOptionsResults extends Results {
        private Options options;

        public Options getOptions() {
            return options;
        }
    }

    public static class SetOptionsResults extends Results {
    }

    public static class DeleteResults extends Results {
    }

    public static class BublTimelapseResults extends Results {
    }

    public static class BublCaptureVideoResults extends Results {
    }

    public static class BublLogsResults extends Results {
    }

    public static class BublShutdownResults extends Results {
    }

    public static class BublStreamResults extends Results {
    }

    public static class BublStopResults extends Results {
    }

    // *** Media

    public static class ImageEntry {
        private String name;
        private String uri;
        private long size;
        private String dateTimeZone;

        public String getName() {
            return name;
        }

        public String getUri() {
            return uri;
        }

        public long getSize() {
            return size;
        }

        /**
         * OSC writes "2016:05:01 12:00:00+02:00"; the offset loses its colon for the RFC 822 zone
         * pattern, which every Android version reads.
         */
        public Date getDate() throws ParseException {
            String rfc822 = dateTimeZone.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            return new SimpleDateFormat("yyyy:MM:dd HH:mm:ssZ", Locale.US).parse(rfc822);
        }
    }

    public enum ListImagesType {
        @SerializedName("image") Images,
        @SerializedName("video") Videos,
        @SerializedName("all") All
    }

    // *** Options

    public enum OptionName {
        @SerializedName("captureMode") CaptureMode,
        @SerializedName("dateTimeZone") DateTimeZone,
        @SerializedName("exposureBracket") ExposureBracket,
        @SerializedName("_bublVideoFileFormat") BublVideoFileFormat,
        @SerializedName("_bublTimelapse") BublTimelapse,
        @SerializedName("_bublCalibration") BublCalibration;

        public static List<OptionName> getAllOptions() {
            return Arrays.asList(values());
        }
    }

    public static class Options {
        private CaptureMode captureMode;
        private String dateTimeZone;
        private String wifiPassword;
        private ExposureBracketMode exposureBracket;
        @SerializedName("_bublVideoFileFormat") private FileFormat bublVideoFileFormat;
        @SerializedName("_bublTimelapse") private BublTimelapse bublTimelapse;
        @SerializedName("_bublCalibration") private String bublCalibration;

        public CaptureMode getCaptureMode() {
            return captureMode;
        }

        public void setCaptureMode(CaptureMode captureMode) {
            this.captureMode = captureMode;
        }

        /**
         * The offset is always written as +HH:MM (a zone format would write "Z" for UTC).
         */
        public void setDateTimeZone(Calendar calendar) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            format.setTimeZone(calendar.getTimeZone());
            int offsetMinutes = calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 60000;
            this.dateTimeZone = String.format(Locale.US, "%s%c%02d:%02d", format.format(calendar.getTime()),
                    offsetMinutes < 0 ? '-' : '+', Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
        }

        public void setWifiPassword(String wifiPassword) {
            this.wifiPassword = wifiPassword;
        }

        public ExposureBracketMode getExposureBracket() {
            return exposureBracket;
        }

        public void setExposureBracket(ExposureBracketMode exposureBracket) {
            this.exposureBracket = exposureBracket;
        }

        public FileFormat getBublVideoFileFormat() {
            return bublVideoFileFormat;
        }

        public void setBublVideoFileFormat(FileFormatType fileFormatType) {
            this.bublVideoFileFormat = new FileFormat(fileFormatType);
        }

        public BublTimelapse getBublTimelapse() {
            return bublTimelapse;
        }

        public void setBublTimelapse(BublTimelapse bublTimelapse) {
            this.bublTimelapse = bublTimelapse;
        }

        public String getBublCalibration() {
            return bublCalibration;
        }

        public void setBublCalibration(String bublCalibration) {
            this.bublCalibration = bublCalibration;
        }

        public enum CaptureMode {
            @SerializedName("image") Image,
            @SerializedName("_bublHdr") BublHdr,
            @SerializedName("_bublTimelapse") BublTimelapse,
            @SerializedName("_bublVideo") BublVideo
        }

        /**
         * The video formats the camera records, by their equirectangular size.
         */
        public enum FileFormatType {
            VideoHD("mp4", 3840, 1920),
            VideoSD("mp4", 2880, 1440);

            private final String type;
            private final int width;
            private final int height;

            FileFormatType(String type, int width, int height) {
                this.type = type;
                this.width = width;
                this.height = height;
            }
        }

        public static class FileFormat {
            private String type;
            private int width;
            private int height;

            FileFormat(FileFormatType fileFormatType) {
                this.type = fileFormatType.type;
                this.width = fileFormatType.width;
                this.height = fileFormatType.height;
            }

            public int getHeight() {
                return height;
            }
        }

        public static class BublTimelapse {
            private Long interval;
            private Long count;

            public BublTimelapse(Long interval, Long count) {
                this.interval = interval;
                this.count = count;
            }

            public Long getInterval() {
                return interval;
            }

            public Long getCount() {
                return count;
            }
        }

        /**
         * Manual bracketing takes its shots and increment through withFields; the camera sends
         * {"autoMode": true} instead when it brackets by itself.
         */
        public static class ExposureBracketMode {
            public static final ExposureBracketMode Manual = new ExposureBracketMode(null, null);

            private Boolean autoMode;
            private Long shots;
            private Double increment;

            private ExposureBracketMode(Long shots, Double increment) {
                this.shots = shots;
                this.increment = increment;
            }

            public ExposureBracketMode withFields(long shots, Double increment) {
                return new ExposureBracketMode(shots, increment);
            }

            public Boolean getAutoMode() {
                return autoMode;
            }

            public Double getIncrement() {
                return increment;
            }
        }
    }

    // *** Errors

    /**
     * The error object of a command, {"code", "message"}. Read field by field, since Gson can't
     * reflect into Throwable.
     */
    @JsonAdapter(Error.Adapter.class)
    public static class Error extends java.lang.Exception {
        private final String code;

        public Error(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        static class Adapter extends TypeAdapter<Error> {
            @Override
            public void write(JsonWriter out, Error error) throws IOException {
                if (error == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                out.name("code").value(error.getCode());
                out.name("message").value(error.getMessage());
                out.endObject();
            }

            @Override
            public Error read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                String code = null;
                String message = null;
                in.beginObject();
                while (in.hasNext()) {
                    String field = in.nextName();
                    if (field.equals("code") && in.peek() != JsonToken.NULL) {
                        code = in.nextString();
                    } else if (field.equals("message") && in.peek() != JsonToken.NULL) {
                        message = in.nextString();
                    } else {
                        in.skipValue();
                    }
                }
                in.endObject();
                return new Error(code, message);
            }
        }
    }

    /**
     * What every OscClient task faults with: the camera's error when it sent one, else only the
     * cause (an unreachable camera, an unreadable answer...).
     */
    public static class Exception extends java.lang.Exception {
        private final Error error;

        public Exception(Error error, Throwable cause) {
            super(error != null ? error.getMessage() : (cause != null ? cause.getMessage() : null), cause);
            this.error = error;
        }

        public Error getError() {
            return error;
        }
    }
}
