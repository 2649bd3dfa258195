/*
 * Wraps an OscClient to keep a cached copy of the camera state, tell registered handlers about
 * state and connection changes, and get a session before running commands that need one. pollState
 * long-polls checkForUpdates, fetches the full state when the fingerprint moves, stores it and
 * calls the state handlers, then polls again. obtainSession picks, from the cached or a freshly
 * fetched state, whether to start, reuse, refuse or replace a session, and startSession merges
 * overlapping start requests through the sessionTask capture, which is also the lock for both.
 * Capture commands run through cancellableCommand, which learns the command id from the first
 * status update so that cancelling can stop it.
 */
package com.braneto.android.scarlet;

import bolts.CancellationToken;
import bolts.Capture;
import bolts.Task;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OscClientManager {
    /**
     * Passed as the timeout to startSession and updateSession; maintainSession multiplies it by
     * 500 for its renewal delay, so 30 * 500 = 15000 ms.
     */
    public static final long sessionTimeout = 30;
    /**
     * Sent with every checkForUpdates call made by pollState.
     */
    private static final long waitTimeout = 30;

    /**
     * Id returned by the last successful startSession; null until then, and compared with the
     * camera's reported session to decide ownership.
     */
    private String sessionId;
    private Osc.State.StateInfo state;
    /**
     * Fingerprint of the state stored in state; pollState replaces the state and notifies handlers
     * only when a fetched fingerprint differs from it.
     */
    private String stateFingerprint = "";
    // Handlers may be (un)registered from any thread, and from inside their own call.
    private Map<UUID, StateHandler> stateHandlers = new ConcurrentHashMap<>();
    private Map<UUID, ConnectionHandler> connectionHandlers = new ConcurrentHashMap<>();
    /**
     * Holds the most recent startSession task; the Capture object itself is the monitor used by
     * obtainSession and startSession.
     */
    private Capture<Task<String>> sessionTask = new Capture<>();
    /**
     * Changed only through setConnected, which notifies connection handlers on each transition.
     */
    private boolean isConnected = false;

    public OscClient client;

    public OscClientManager(OscClient client) {
        this.client = client;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Handlers run synchronously on the caller's thread and only when the value flips; setting
     * true twice notifies once.
     */
    public void setConnected(boolean isConnected) {
        boolean oldValue = this.isConnected;
        this.isConnected = isConnected;

        if (oldValue != isConnected) {
            for (ConnectionHandler handler: connectionHandlers.values()) {
                handler.invoke(this.isConnected);
            }
        }
    }

    public String getHost() {
        return client.getHost();
    }

    public int getPort() {
        return client.getPort();
    }

    /**
     * The new handler is invoked at once with the current value, so it need not wait for the next
     * transition; the returned id is the key for unregistering.
     */
    public UUID registerConnectionHandler(ConnectionHandler connectionHandler) {
        UUID id = UUID.randomUUID();
        connectionHandlers.put(id, connectionHandler);
        connectionHandler.invoke(isConnected);
        return id;
    }

    /**
     * Unknown or already removed ids are ignored.
     */
    public void unregisterConnectionHandler(UUID handlerId) {
        if (connectionHandlers.containsKey(handlerId)) {
            connectionHandlers.remove(handlerId);
        }
    }

    public Osc.State.StateInfo getState() {
        return state;
    }

    /**
     * Each round waits on checkForUpdates with the given fingerprint, then either fetches the new
     * state or repeats with the same fingerprint. The chain ends only when cancellation is
     * requested, checked after each poll returns, or when a step fails, since onSuccessTask passes
     * errors through.
     */
    public Task<Osc.State> pollState(final String fingerprint, CancellationToken cancellationToken) {
        return client.checkForUpdates(fingerprint, waitTimeout).onSuccessTask(t -> {
            Task<Osc.State> nextTask = null;
            if (cancellationToken == null || !cancellationToken.isCancellationRequested()) {
                Osc.CheckForUpdates response = t.getResult();
                if (!response.getStateFingerprint().equals(fingerprint)) {
                    // The state fingerprint changed, so fetch the new state.
                    nextTask = client.getState().onSuccessTask(task -> {
                        Osc.State state = task.getResult();
                        // Compared with the stored fingerprint rather than the polled one, so a
                        // fetched state equal to what is already stored does not notify handlers
                        // again.
                        if (!state.getFingerprint().equals(stateFingerprint)) {
                            stateFingerprint = state.getFingerprint();
                            this.state = state.getState();
                            callStateHandlers(this.state);
                        }

                        // Polling resumes with the fetched state's fingerprint, so the next wait
                        // compares against the state actually received.
                        return pollState(state.getFingerprint(), cancellationToken);
                    });
                } else {
                    nextTask = pollState(fingerprint, cancellationToken);
                }
            } else {
                nextTask = Task.cancelled();
            }

            return nextTask;
        });
    }

    /**
     * A handler registered after a state is cached gets it immediately; before that, it waits for
     * pollState to store one.
     */
    public UUID registerStateHandler(StateHandler stateHandler) {
        UUID id = UUID.randomUUID();
        stateHandlers.put(id, stateHandler);
        if (state != null) {
            stateHandler.invoke(state);
        }

        return id;
    }

    public void unregisterStateHandler(UUID handlerId) {
        if (stateHandlers.containsKey(handlerId)) {
            stateHandlers.remove(handlerId);
        }
    }

    /**
     * Handlers run synchronously on the calling thread, which for pollState is the task
     * continuation thread.
     */
    public void callStateHandlers(Osc.State.StateInfo state) {
        for (StateHandler handler: stateHandlers.values()) {
            handler.invoke(state);
        }
    }

    /**
     * None refuses when another session holds the camera, Borrow reuses whatever session the
     * camera reports, Steal closes it and starts a new one.
     */
    public enum SessionPriority {
        None,
        Borrow,
        Steal
    }

    /**
     * Uses the cached state when present, otherwise fetches the state once; the lock covers only
     * building the task, not its continuation.
     */
    public Task<String> obtainSession(SessionPriority priority) {
        synchronized (sessionTask) {
            if (state != null) {
                return obtainSession(priority, state);
            } else {
                return client.getState().onSuccessTask(t -> {
                    Osc.State state = t.getResult();
                    return obtainSession(priority, state.getState());
                });
            }
        }
    }

    /**
     * When the camera reports an empty session id a new session is started. If the camera reports
     * id A while ours is B and priority is None, the task fails with "camera already in use"; with
     * ids matching and None, the switch default reuses A. Borrow reuses A even when it is not
     * ours, without updating sessionId, and Steal closes any reported session, ours included,
     * before starting a new one.
     */
    public Task<String> obtainSession(SessionPriority priority, Osc.State.StateInfo state) {
        Task<String> sessionTask;
        if (state.getSessionId().equals("")) {
            sessionTask = startSession(sessionTimeout);
        } else if (!state.getSessionId().equals(this.sessionId) && priority == SessionPriority.None) {
            sessionTask = Task.forError(new Osc.Error("_bublSessionError", "camera already in use"));
        } else {
            switch (priority) {
                case Steal:
                    sessionTask = client.closeSession(state.getSessionId()).onSuccessTask(t -> startSession(sessionTimeout));
                    break;
                default:
                    sessionTask = Task.forResult(state.getSessionId());
                    break;
            }
        }

        return sessionTask;
    }

    /**
     * A pending start is shared by all callers, so a second call's timeout is ignored; once the
     * stored task completes, successfully or not, the next call sends a fresh request.
     */
    public Task<String> startSession(long timeout) {
        synchronized (sessionTask) {
            // Reuse a startSession request that is still pending.
            if (sessionTask.get() != null && !sessionTask.get().isCompleted()) {
                return sessionTask.get();
            }

            Task<String> task = client.startSession(timeout).onSuccess(t -> {
                synchronized (sessionTask) {
                    // Runs on the request's callback thread, so the session id
                    // is updated under the lock.
                    Osc.Response<Osc.Progress, Osc.StartSessionResults> result = t.getResult();
                    String id = result.getResults().getSessionId();
                    sessionId = id;
                    return id;
                }
            });
            sessionTask.set(task);
            return task;
        }
    }

    /**
     * Receives only the progress part of each status update.
     */
    public interface CommandStatusCallback<TProgress extends Osc.Progress> {
        void invoke(TProgress status);
    }

    /**
     * Starts a command given the low-level status callback and returns its response task;
     * cancellableCommand supplies that callback.
     */
    interface  CancellableCommandCallback<TProgress extends Osc.Progress, TResults extends Osc.Results> {
        Task<Osc.Response<TProgress, TResults>> invoke(OscClient.CommandStatusCallback<TProgress, TResults> statusCallback);
    }

    /**
     * The command id is unknown until the first status update, so both the cancellation callback
     * and the status callback work under the commandId lock. If cancellation comes first, the
     * registered callback finds no id and the first update stops the command instead. Cancelling
     * only sends bublStop; the returned task still completes from the command's own response,
     * unwrapped to its results.
     */
    public <TProgress extends Osc.Progress, TResults extends Osc.Results> Task<TResults> cancellableCommand(
            CancellationToken cancellationToken,
            CommandStatusCallback<TProgress> statusCallback,
            CancellableCommandCallback<TProgress, TResults> command) {
        final Capture<String> commandId = new Capture<>();
        if (cancellationToken != null) {
            // Runs when cancellation is requested; does nothing until an id has been recorded.
            cancellationToken.register(() -> {
                synchronized (commandId) {
                    if (commandId.get() != null) {
                        client.bublStop(commandId.get());
                    }
                }
            });
        }

        return command.invoke(t -> {
            synchronized (commandId) {
                if (commandId.get() == null) {
                    // Only the first update records the id; later updates leave it unchanged.
                    commandId.set(t.getId());
                    if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                        // A command that is no longer in progress is not stopped.
                        if (commandId.get() != null && t.getState() == Osc.CommandState.InProgress) {
                            client.bublStop(commandId.get());
                        }
                    }
                }
            }

            // Every update, the first included, reaches the caller outside the lock.
            if (statusCallback != null) {
                statusCallback.invoke(t.getProgress());
            }
        }).onSuccess(t -> {
            return t.getResult().getResults();
        });
    }

    public Task<Osc.Info> getInfo() {
        return client.getInfo();
    }

    /**
     * Returns the task unchanged while a background chain renews the session every 15000 ms until
     * the task completes. A failed updateSession ends the chain because onSuccess skips its
     * continuation; each renewal reads the current sessionId field.
     */
    private <TResults> Task<TResults> maintainSession(final Task<TResults> task) {
        // Refresh the session halfway through its timeout period.
        Task.delay(sessionTimeout * 500).continueWithTask(t -> {
            if (!task.isCompleted()) {
                // Renew the session, then schedule the next renewal.
                return client.updateSession(sessionId, sessionTimeout).onSuccess(t2 -> {
                    maintainSession(task);
                    return null;
                });
            } else {
                return Task.forResult(null);
            }
        });

        return task;
    }

    public Task<Osc.BublStreamResults> stream(
            CancellationToken cancellationToken,
            CommandStatusCallback<Osc.StreamProgress> statusCallback) {
        // Streaming uses None so it never runs on another client's session, and it is the only
        // command wrapped in maintainSession.
        return cancellableCommand(cancellationToken, statusCallback, responseCallback -> {
            return obtainSession(SessionPriority.None).onSuccessTask(sessionTask -> {
                return maintainSession(this.client.bublStream(sessionTask.getResult(), responseCallback));
            });
        });
    }

    public Task<Osc.TakePictureResults> takePicture(
            CancellationToken cancellationToken,
            CommandStatusCallback<Osc.MultipleCaptureProgress> statusCallback) {
        return cancellableCommand(cancellationToken, statusCallback, responseCallback -> {
            // Borrow lets the picture run on whatever session the camera already holds.
            return obtainSession(SessionPriority.Borrow).onSuccessTask(sessionTask -> {
                return this.client.takePicture(sessionTask.getResult(), responseCallback);
            });
        });
    }

    public Task<Osc.BublCaptureVideoResults> captureVideo(
            CancellationToken cancellationToken,
            CommandStatusCallback<Osc.CaptureProgress> statusCallback) {
        return cancellableCommand(cancellationToken, statusCallback, responseCallback -> {
            return obtainSession(SessionPriority.Borrow).onSuccessTask(sessionTask -> {
                return this.client.bublCaptureVideo(sessionTask.getResult(), responseCallback);
            });
        });
    }

    public Task<Osc.BublTimelapseResults> captureTimelapse(
            CancellationToken cancellationToken,
            CommandStatusCallback<Osc.MultipleCaptureProgress> statusCallback) {
        return cancellableCommand(cancellationToken, statusCallback, responseCallback -> {
            return obtainSession(SessionPriority.Borrow).onSuccessTask(sessionTask -> {
                return this.client.bublTimelapse(sessionTask.getResult(), responseCallback);
            });
        });
    }

    /**
     * The options request waits for a session id and uses it; a session error fails the returned
     * task.
     */
    public Task<Osc.Response<Osc.Progress, Osc.GetOptionsResults>> getOptions(final List<Osc.OptionName> optionNames) {
        return obtainSession(SessionPriority.Borrow)
                .onSuccessTask(t1 -> {
                    String sessionId = t1.getResult();
                    return client.getOptions(sessionId, optionNames);
                });
    }

    public Task<Osc.Response<Osc.Progress, Osc.SetOptionsResults>> setOptions(Osc.Options options) {
        return obtainSession(SessionPriority.Borrow)
                .onSuccessTask(t1 -> {
                    String sessionId = t1.getResult();
                    return client.setOptions(sessionId, options);
                });
    }

    /**
     * Builds Options with only the password set and sends it through setOptions, so a session is
     * needed.
     */
    public Task<Osc.Response<Osc.Progress, Osc.SetOptionsResults>> setWifiPassword(String wifiPassword) {
        Osc.Options options = new Osc.Options();
        options.setWifiPassword(wifiPassword);
        return setOptions(options);
    }

    public Task<Osc.Response<Osc.Progress, Osc.SetOptionsResults>> setCaptureMode(Osc.Options.CaptureMode captureMode) {
        Osc.Options options = new Osc.Options();
        options.setCaptureMode(captureMode);
        return setOptions(options);
    }

    /**
     * Sent with no status callback.
     */
    public Task<Osc.Response<Osc.Progress, Osc.BublShutdownResults>> bublShutdown(final Long shutdownDelay) {
        return obtainSession(SessionPriority.Borrow)
            .onSuccessTask(t1 -> {
                String sessionId = t1.getResult();
                return client.bublShutdown(sessionId, shutdownDelay, null);
            });
    }

    /**
     * Passed straight to the client without obtaining a session.
     */
    public Task<Osc.Response<Osc.Progress, Osc.BublLogsResults>> bublLogs(final OscClient.CommandStatusCallback<Osc.Progress, Osc.BublLogsResults> statusCallback) {
        return client.bublLogs(statusCallback);
    }

    public Task<Object> bublUpdate(String filePath) throws IOException {
        return client.bublUpdate(filePath, null);
    }

    // *** Utility functions

    public Boolean ownsSession() {
        // True when the camera reports no session or our own id; false while no state is cached.
        return (state != null && (state.getSessionId().equals("") || state.getSessionId().equals(sessionId)));
    }

    /**
     * Needs a cached state, which is read directly. Returns the first in-progress command among
     * the four capture or shutdown names, or null when none is running.
     */
    public Osc.Response isCapturing() {
        for (Osc.Response<Osc.MultipleCaptureProgress, Osc.Results> response: state.getBublCommands()) {
            if (response.getState() == Osc.CommandState.InProgress) {
                switch (response.getName()) {
                    case TakePicture:
                    case BublCaptureVideo:
                    case BublTimelapse:
                    case BublShutdown:
                        return response;
                    default:
                        break;
                }
            }
        }

        return null;
    }

    public Task<Osc.Response<Osc.Progress, Osc.DeleteResults>> delete(final String fileUri) {
        return client.delete(fileUri);
    }

    public Task<String> getImage(final String fileUri, Long maxSize, String outputPath) {
        return client.getImage(fileUri, maxSize, outputPath);
    }

    /**
     * Fixed maxSize of 512 passed to getImage.
     */
    public Task<String> getThumbnail(final String fileUri, String outputPath) {
        return getImage(fileUri, 512L, outputPath);
    }

    public Task<HttpRequest> getMedia(final String fileUri) {
        return client.getMedia(fileUri);
    }

    public Task<Osc.Response<Osc.Progress, Osc.ListImagesResults>> listImages(Long entryCount,
                                                                              Long maxSize,
                                                                              String continuationToken,
                                                                              Boolean includeThumb) {
        return client.listImages(entryCount, maxSize, continuationToken, includeThumb);
    }

    public Task<Osc.Response<Osc.Progress, Osc.ListImagesResults>> listImages(Long entryCount,
                                                                              Long maxSize,
                                                                              String continuationToken,
                                                                              Boolean includeThumb,
                                                                              Osc.ListImagesType type) {
        return client.listImages(entryCount, maxSize, continuationToken, includeThumb, type);
    }

    public Task<Osc.Response<Osc.Progress, Osc.GetMetadataResults>> getMetadata(String fileUri) {
        return this.client.getMetadata(fileUri);
    }

    /**
     * Delegates to the static OscClient helper.
     */
    public Osc.Exception getOscException(Exception error) {
        return OscClient.getOscException(error);
    }

    public interface StateHandler {
        void invoke(Osc.State.StateInfo newState);
    }

    public interface ConnectionHandler {
        void invoke(boolean connected);
    }
}
