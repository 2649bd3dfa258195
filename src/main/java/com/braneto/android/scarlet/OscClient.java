package com.braneto.android.scarlet;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;

/**
 * OSC over HTTP to one camera (the protocol: see Osc). Every task faults with an Osc.Exception.
 * A command that answers "inProgress" is followed with /osc/commands/_bublPoll until it is done
 * (the task's result) or fails; each in-progress step goes to the status callback.
 */
public class OscClient {
    /**
     * Seconds the camera may hold a _bublPoll request before answering an unchanged command.
     */
    private static final long pollWaitTimeout = 10;

    /**
     * Long enough for the longest long poll (checkForUpdates waits up to 30 s) plus slack.
     */
    private static final int readTimeoutMillis = 60000;

    private final String host;
    private final int port;
    private final Gson gson = new Gson();
    private final OscEndpointInterface endpoint;

    public interface CommandStatusCallback<TProgress extends Osc.Progress, TResults extends Osc.Results> {
        void invoke(Osc.Response<TProgress, TResults> status);
    }

    public OscClient(String host, int port) {
        this.host = host;
        this.port = port;
        this.endpoint = new RestAdapter.Builder()
                .setEndpoint(getBaseUrl())
                .setConverter(new GsonConverter(gson))
                .setClient(new UrlConnectionClient() {
                    @Override
                    protected HttpURLConnection openConnection(Request request) throws IOException {
                        HttpURLConnection connection = super.openConnection(request);
                        connection.setReadTimeout(readTimeoutMillis);
                        return connection;
                    }
                })
                .build()
                .create(OscEndpointInterface.class);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    private String getBaseUrl() {
        return String.format("http://%s:%d", host, port);
    }

    /**
     * The camera's own error when the answer carries one (an error status with a command object),
     * otherwise the error as the cause only.
     */
    public static Osc.Exception getOscException(Exception error) {
        if (error instanceof Osc.Exception) {
            return (Osc.Exception) error;
        }
        if (error instanceof Osc.Error) {
            return new Osc.Exception((Osc.Error) error, error);
        }
        Osc.Error oscError = null;
        if (error instanceof RetrofitError) {
            try {
                Osc.Response response = (Osc.Response) ((RetrofitError) error).getBodyAs(Osc.Response.class);
                oscError = response != null ? response.getError() : null;
            } catch (RuntimeException notAnOscAnswer) {
                // The body is not an OSC command object (an HTML error page, say).
            }
        }
        return new Osc.Exception(oscError, error);
    }

    // *** Plumbing

    private interface Call<T> {
        void send(Callback<T> callback);
    }

    private static <T> Task<T> call(Call<T> request) {
        final TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        request.send(new Callback<T>() {
            @Override
            public void success(T result, Response response) {
                tcs.setResult(result);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(getOscException(error));
            }
        });
        return tcs.getTask();
    }

    private <TProgress extends Osc.Progress, TResults extends Osc.Results> Task<Osc.Response<TProgress, TResults>> command(
            Task<Osc.Response<TProgress, TResults>> execute,
            Class<TProgress> progressClass,
            Class<TResults> resultsClass,
            CommandStatusCallback<TProgress, TResults> statusCallback) {
        Type responseType = TypeToken.getParameterized(Osc.Response.class, progressClass, resultsClass).getType();
        return execute.onSuccessTask(t -> follow(t.getResult(), true, "", responseType, statusCallback));
    }

    /**
     * One step of a command: done ends it, error faults it, in progress polls for the next step.
     * The callback hears an in-progress step only when it changed (a poll that ran out of time
     * brings back the same one).
     */
    private <TProgress extends Osc.Progress, TResults extends Osc.Results> Task<Osc.Response<TProgress, TResults>> follow(
            Osc.Response<TProgress, TResults> response,
            boolean changed,
            String fingerprint,
            Type responseType,
            CommandStatusCallback<TProgress, TResults> statusCallback) {
        if (response.getState() == Osc.CommandState.Error) {
            return Task.forError(new Osc.Exception(response.getError(), null));
        }
        if (response.getState() != Osc.CommandState.InProgress) {
            return Task.forResult(response);
        }

        if (changed && statusCallback != null) {
            statusCallback.invoke(response);
        }

        Osc.BublPollBody body = new Osc.BublPollBody(response.getId(), fingerprint, pollWaitTimeout);
        return OscClient.<Osc.BublPoll>call(c -> endpoint.bublPoll(body, c)).onSuccessTask(t -> {
            Osc.BublPoll poll = t.getResult();
            Osc.Response<TProgress, TResults> next = gson.fromJson(poll.getCommand(), responseType);
            return follow(next, !poll.getFingerprint().equals(fingerprint), poll.getFingerprint(), responseType, statusCallback);
        });
    }

    private static Map<String, Object> parameters(Object... keysAndValues) {
        Map<String, Object> parameters = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return parameters;
    }

    // *** State

    public Task<Osc.Info> getInfo() {
        return call(c -> endpoint.getInfo(c));
    }

    public Task<Osc.State> getState() {
        return call(c -> endpoint.getState("", c));
    }

    public Task<Osc.CheckForUpdates> checkForUpdates(String stateFingerprint, long waitTimeout) {
        Osc.CheckForUpdatesBody body = new Osc.CheckForUpdatesBody(stateFingerprint, waitTimeout);
        return call(c -> endpoint.checkForUpdates(body, c));
    }

    // *** Sessions

    public Task<Osc.Response<Osc.Progress, Osc.StartSessionResults>> startSession(long timeout) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.StartSession, parameters("timeout", timeout));
        return command(call(c -> endpoint.startSession(body, c)), Osc.Progress.class, Osc.StartSessionResults.class, null);
    }

    public Task<Osc.Response<Osc.Progress, Osc.UpdateSessionResults>> updateSession(String sessionId, long timeout) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.UpdateSession, parameters("sessionId", sessionId, "timeout", timeout));
        return command(call(c -> endpoint.updateSession(body, c)), Osc.Progress.class, Osc.UpdateSessionResults.class, null);
    }

    public Task<Osc.Response<Osc.Progress, Osc.CloseSessionResults>> closeSession(String sessionId) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.CloseSession, parameters("sessionId", sessionId));
        return command(call(c -> endpoint.closeSession(body, c)), Osc.Progress.class, Osc.CloseSessionResults.class, null);
    }

    // *** Options

    public Task<Osc.Response<Osc.Progress, Osc.GetOptionsResults>> getOptions(String sessionId, List<Osc.OptionName> optionNames) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.GetOptions, parameters("sessionId", sessionId, "optionNames", optionNames));
        return command(call(c -> endpoint.getOptions(body, c)), Osc.Progress.class, Osc.GetOptionsResults.class, null);
    }

    public Task<Osc.Response<Osc.Progress, Osc.SetOptionsResults>> setOptions(String sessionId, Osc.Options options) {
        Osc.OptionsBody body = new Osc.OptionsBody(sessionId, options);
        return command(call(c -> endpoint.setOptions(body, c)), Osc.Progress.class, Osc.SetOptionsResults.class, null);
    }

    // *** Captures and camera commands

    public Task<Osc.Response<Osc.MultipleCaptureProgress, Osc.TakePictureResults>> takePicture(
            String sessionId, CommandStatusCallback<Osc.MultipleCaptureProgress, Osc.TakePictureResults> statusCallback) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.TakePicture, parameters("sessionId", sessionId));
        return command(call(c -> endpoint.takePicture(body, c)), Osc.MultipleCaptureProgress.class, Osc.TakePictureResults.class, statusCallback);
    }

    public Task<Osc.Response<Osc.CaptureProgress, Osc.BublCaptureVideoResults>> bublCaptureVideo(
            String sessionId, CommandStatusCallback<Osc.CaptureProgress, Osc.BublCaptureVideoResults> statusCallback) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.BublCaptureVideo, parameters("sessionId", sessionId));
        return command(call(c -> endpoint.bublCaptureVideo(body, c)), Osc.CaptureProgress.class, Osc.BublCaptureVideoResults.class, statusCallback);
    }

    public Task<Osc.Response<Osc.MultipleCaptureProgress, Osc.BublTimelapseResults>> bublTimelapse(
            String sessionId, CommandStatusCallback<Osc.MultipleCaptureProgress, Osc.BublTimelapseResults> statusCallback) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.BublTimelapse, parameters("sessionId", sessionId));
        return command(call(c -> endpoint.bublTimelapse(body, c)), Osc.MultipleCaptureProgress.class, Osc.BublTimelapseResults.class, statusCallback);
    }

    public Task<Osc.Response<Osc.StreamProgress, Osc.BublStreamResults>> bublStream(
            String sessionId, CommandStatusCallback<Osc.StreamProgress, Osc.BublStreamResults> statusCallback) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.BublStream, parameters("sessionId", sessionId));
        return command(call(c -> endpoint.bublStream(body, c)), Osc.StreamProgress.class, Osc.BublStreamResults.class, statusCallback);
    }

    public Task<Osc.Response<Osc.Progress, Osc.BublStopResults>> bublStop(String commandId) {
        Osc.CommandsStatusBody body = new Osc.CommandsStatusBody(commandId);
        return call(c -> endpoint.bublStop(body, c));
    }

    public Task<Osc.Response<Osc.Progress, Osc.BublLogsResults>> bublLogs(
            CommandStatusCallback<Osc.Progress, Osc.BublLogsResults> statusCallback) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.BublLogs, parameters());
        return command(call(c -> endpoint.bublLogs(body, c)), Osc.Progress.class, Osc.BublLogsResults.class, statusCallback);
    }

    public Task<Osc.Response<Osc.Progress, Osc.BublShutdownResults>> bublShutdown(
            String sessionId, Long shutdownDelay, CommandStatusCallback<Osc.Progress, Osc.BublShutdownResults> statusCallback) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.BublShutdown, parameters("sessionId", sessionId, "shutdownDelay", shutdownDelay));
        return command(call(c -> endpoint.bublShutdown(body, c)), Osc.Progress.class, Osc.BublShutdownResults.class, statusCallback);
    }

    /**
     * Sends a firmware file to the camera, which installs it and restarts. The file is opened
     * here, so a missing file throws at once; the upload itself runs in the background.
     */
    public Task<Object> bublUpdate(String filePath, HttpRequest.UploadProgress uploadProgress) throws IOException {
        final InputStream file = new FileInputStream(filePath);
        return Task.callInBackground(() -> {
            try {
                HttpRequest request = HttpRequest.post(getBaseUrl() + "/osc/_bublUpdate")
                        .readTimeout(readTimeoutMillis)
                        .contentType("application/octet-stream")
                        .progress(uploadProgress)
                        .send(file);
                boolean ok = request.ok();
                Osc.Response<Osc.Progress, Osc.Results> response = gson.fromJson(request.body(),
                        new TypeToken<Osc.Response<Osc.Progress, Osc.Results>>() {}.getType());
                if (!ok || response == null || response.getState() == Osc.CommandState.Error) {
                    throw new Osc.Exception(response != null ? response.getError() : null,
                            new IOException("HTTP " + request.code()));
                }
                return response;
            } catch (Exception e) {
                throw getOscException(e);
            }
        });
    }

    // *** Media

    public Task<Osc.Response<Osc.Progress, Osc.ListImagesResults>> listImages(Long entryCount, Long maxSize, String continuationToken, Boolean includeThumb) {
        return listImages(entryCount, maxSize, continuationToken, includeThumb, null);
    }

    public Task<Osc.Response<Osc.Progress, Osc.ListImagesResults>> listImages(Long entryCount, Long maxSize, String continuationToken, Boolean includeThumb, Osc.ListImagesType type) {
        Map<String, Object> parameters = parameters("entryCount", entryCount, "includeThumb", includeThumb);
        // Absent parameters are left out rather than sent as null.
        if (maxSize != null) {
            parameters.put("maxSize", maxSize);
        }
        if (continuationToken != null) {
            parameters.put("continuationToken", continuationToken);
        }
        if (type != null) {
            parameters.put("_bublType", type);
        }
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.ListImages, parameters);
        return command(call(c -> endpoint.listImages(body, c)), Osc.Progress.class, Osc.ListImagesResults.class, null);
    }

    public Task<Osc.Response<Osc.Progress, Osc.DeleteResults>> delete(String fileUri) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.Delete, parameters("fileUri", fileUri));
        return command(call(c -> endpoint.delete(body, c)), Osc.Progress.class, Osc.DeleteResults.class, null);
    }

    public Task<Osc.Response<Osc.Progress, Osc.GetMetadataResults>> getMetadata(String fileUri) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.GetMetadata, parameters("fileUri", fileUri));
        return command(call(c -> endpoint.getMetadata(body, c)), Osc.Progress.class, Osc.GetMetadataResults.class, null);
    }

    /**
     * Writes the image (scaled by the camera to fit maxSize) to outputPath; the task gives the
     * path back.
     */
    public Task<String> getImage(String fileUri, Long maxSize, String outputPath) {
        Osc.CommandsBody body = new Osc.CommandsBody(Osc.CommandName.GetImage, parameters("fileUri", fileUri, "maxSize", maxSize));
        return Task.callInBackground(() -> {
            try {
                Response response = endpoint.getImage(body);
                try (InputStream in = response.getBody().in(); OutputStream out = new FileOutputStream(outputPath)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                    }
                }
                return outputPath;
            } catch (Exception e) {
                throw getOscException(e);
            }
        });
    }

    /**
     * A download request for the file at fileUri (a path on the camera's HTTP server). Nothing is
     * sent until the caller reads from it.
     */
    public Task<HttpRequest> getMedia(String fileUri) {
        return Task.forResult(HttpRequest.get(getBaseUrl() + fileUri).readTimeout(readTimeoutMillis));
    }
}
