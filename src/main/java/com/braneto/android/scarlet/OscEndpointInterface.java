/*
 * Declares the HTTP calls of an OSC camera API as a Retrofit interface, from which Retrofit builds
 * the client. Each call sends or fetches Osc types. Every method except getImage returns nothing
 * and delivers the parsed reply to a Callback asynchronously. Most commands share the
 * /osc/commands/execute path, so the command to run travels in the request body. Each method names
 * the progress and results types that its reply is parsed into.
 */
package com.braneto.android.scarlet;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * OSC API Endpoint.
 */
public interface OscEndpointInterface {

    /**
     * The only GET here; it sends no body and returns device info.
     */
    @GET("/osc/info")
    void getInfo(Callback<Osc.Info> cb);

    /**
     * The body argument, named ignored, is still sent as the POST body; the reply is parsed as
     * Osc.State.
     */
    @POST("/osc/state")
    void getState(@Body String ignored,
                  Callback<Osc.State> cb);

    @POST("/osc/checkForUpdates")
    void checkForUpdates(@Body Osc.CheckForUpdatesBody body,
                         Callback<Osc.CheckForUpdates> cb);

    /**
     * These execute methods differ only in their reply types; a body for a different command than
     * the method expects would have its reply parsed into the wrong results type.
     */
    @POST("/osc/commands/execute")
    void startSession(@Body Osc.CommandsBody body,
                      Callback<Osc.Response<Osc.Progress, Osc.StartSessionResults>> cb);

    @POST("/osc/commands/execute")
    void updateSession(@Body Osc.CommandsBody body,
                       Callback<Osc.Response<Osc.Progress, Osc.UpdateSessionResults>> cb);

    @POST("/osc/commands/execute")
    void closeSession(@Body Osc.CommandsBody body,
                      Callback<Osc.Response<Osc.Progress, Osc.CloseSessionResults>> cb);

    /**
     * Reports progress through Osc.MultipleCaptureProgress rather than plain Progress.
     */
    @POST("/osc/commands/execute")
    void takePicture(@Body Osc.CommandsBody body,
                     Callback<Osc.Response<Osc.MultipleCaptureProgress, Osc.TakePictureResults>> cb);

    @POST("/osc/commands/execute")
    void listImages(@Body Osc.CommandsBody body,
                    Callback<Osc.Response<Osc.Progress, Osc.ListImagesResults>> cb);

    /**
     * Synchronous: Retrofit runs this on the calling thread and returns the raw Response unparsed,
     * so it blocks the caller until the reply arrives.
     */
    @POST("/osc/commands/execute")
    Response getImage(@Body Osc.CommandsBody body);

    @POST("/osc/commands/execute")
    void getMetadata(@Body Osc.CommandsBody body,
                     Callback<Osc.Response<Osc.Progress, Osc.GetMetadataResults>> cb);

    @POST("/osc/commands/execute")
    void getOptions(@Body Osc.CommandsBody body,
                    Callback<Osc.Response<Osc.Progress, Osc.GetOptionsResults>> cb);

    /**
     * The only execute call that takes an OptionsBody instead of a CommandsBody.
     */
    @POST("/osc/commands/execute")
    void setOptions(@Body Osc.OptionsBody body,
                    Callback<Osc.Response<Osc.Progress, Osc.SetOptionsResults>> cb);

    @POST("/osc/commands/execute")
    void delete(@Body Osc.CommandsBody body,
                Callback<Osc.Response<Osc.Progress, Osc.DeleteResults>> cb);

    /**
     * Uses its own status path; its body type is shared only with bublStop.
     */
    @POST("/osc/commands/status")
    void getCommandsStatus(@Body Osc.CommandsStatusBody body,
                           Callback<Osc.Response<Osc.Progress, Osc.Results>> cb);

    @POST("/osc/commands/execute")
    void bublTimelapse(@Body Osc.CommandsBody body,
                       Callback<Osc.Response<Osc.MultipleCaptureProgress, Osc.BublTimelapseResults>> cb);

    @POST("/osc/commands/execute")
    void bublCaptureVideo(@Body Osc.CommandsBody body,
                          Callback<Osc.Response<Osc.CaptureProgress, Osc.BublCaptureVideoResults>> cb);

    /**
     * Uses its own path and body type, and its reply is Osc.BublPoll rather than an Osc.Response
     * wrapper.
     */
    @POST("/osc/commands/_bublPoll")
    void bublPoll(@Body Osc.BublPollBody body,
                  Callback<Osc.BublPoll> cb);

    @POST("/osc/commands/execute")
    void bublLogs(@Body Osc.CommandsBody body,
                  Callback<Osc.Response<Osc.Progress, Osc.BublLogsResults>> cb);

    @POST("/osc/commands/execute")
    void bublShutdown(@Body Osc.CommandsBody body,
                      Callback<Osc.Response<Osc.Progress, Osc.BublShutdownResults>> cb);

    @POST("/osc/commands/execute")
    void bublStream(@Body Osc.CommandsBody body,
                    Callback<Osc.Response<Osc.StreamProgress, Osc.BublStreamResults>> cb);

    /**
     * Own path, taking a CommandsStatusBody like getCommandsStatus.
     */
    @POST("/osc/commands/_bublStop")
    void bublStop(@Body Osc.CommandsStatusBody body,
                  Callback<Osc.Response<Osc.Progress, Osc.BublStopResults>> cb);
}
