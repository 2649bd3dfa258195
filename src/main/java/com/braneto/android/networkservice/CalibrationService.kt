/*
 * Uploads a stored medium to the cloud provider's calibration upload form, then asks the provider
 * to calibrate it, all as one chain of Bolts tasks started by an intent. The steps run in a fixed
 * order: load the medium from its source provider, fetch the upload form, post the file as a
 * multipart request on a background thread, post a calibration request naming the uploaded URL,
 * then wait for its status. The `media` and `mediaUrl` locals are written by earlier steps and
 * read by later ones, so the steps must keep this order.
 */
package com.braneto.android.networkservice

import android.content.Context
import android.content.Intent
import android.net.Uri
import bolts.CancellationToken
import bolts.Task
import com.braneto.android.bublcloud.BWS
import com.braneto.android.bublcloud.NetworkErrorException
import com.braneto.android.storage.BublStorage
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.Media
import com.braneto.android.util.onSuccessTask
import com.crashlytics.android.Crashlytics
import com.github.kevinsawicki.http.HttpRequest
import java.io.File
import java.util.UUID

class CalibrationService : AbsTaskService() {
    override fun performTask(intent: Intent, uuid: UUID, token: CancellationToken): Task<*> {
        val provider = CloudProvider.getProvider(this)

        // First need to get media from storage:
        return when {
            // An unauthorized cloud provider fails the task at once, before the source provider is
            // even looked up.
            !provider.isAuthorized ->
                Task.forError<Any>(IllegalStateException("Provider is unauthorized"))
            else -> {
                val fromProviderId = intent.getStringExtra(PARAM_FROM_PROVIDER)
                // The source id comes from the PARAM_FROM_PROVIDER extra that calibrateMedia sets,
                // and an unknown id fails the task.
                val fromProvider = BublStorage.sharedInstance(this).getProviderWithId(fromProviderId)
                when (fromProvider) {
                    null -> Task.forError(IllegalStateException("Provider cannot be found for id $fromProviderId"))
                    else -> {
                        var media: Media? = null
                        var mediaUrl: String? = null
                        fromProvider.getMedia(uuid).onSuccessTask { mediaTask ->
                            media = mediaTask.result
                            provider.calibrationUploadForm
                        }.onSuccessTask({ uploadFormTask ->
                            val uploadForm = uploadFormTask.result
                            val mediaPath = BublStorage.sharedInstance(this).cache.getMediaPath(media)
                            val mediaFile = File(mediaPath)
                            mediaUrl = Uri.withAppendedPath(Uri.parse(uploadForm.url), uploadForm.formFields.get("key")).toString()
                            // chunk(0) streams the body in default-size chunks instead of
                            // buffering the whole file, and Content-Length is set from the file
                            // size.
                            val request = HttpRequest.post(uploadForm.url)
                                    .chunk(0)
                                    .header("Content-Length", mediaFile.length())
                            var lastProgress = 0
                            // Progress is a whole percentage, so 512 of 2048 bytes gives 25. A
                            // cancel disconnects the connection so that the upload stops.
                            request.progress { uploaded, total ->
                                val progressInt = (100 * uploaded / total).toInt()
                                if (progressInt > lastProgress) {
                                    // Publish only when the whole percentage increases
                                    lastProgress = progressInt
                                    taskProgressChanged(uuid, lastProgress)
                                }
                                if (token.isCancellationRequested) {
                                    request.disconnect()
                                }
                            }
                            // A request failure, including one caused by a cancel-triggered
                            // disconnect, is logged and swallowed. The outcome is then decided
                            // below from the token and the status code.
                            try {
                                for ((k, v) in uploadForm.formFields) {
                                    request.part(k, v)
                                }
                                request.part("file", media?.fileName, mediaFile)
                            } catch (requestException: HttpRequest.HttpRequestException) {
                                Crashlytics.logException(requestException)
                                requestException.printStackTrace()
                            }
                            when {
                                // Cancellation is checked first, so a disconnected upload ends as
                                // cancelled rather than as a network error.
                                token.isCancellationRequested -> Task.cancelled<Any?>()
                                request.code() !in 200..299 ->
                                    Task.forError<Any?>(NetworkErrorException(request.message(), request.code()))
                                else -> Task.forResult<Any?>(null)
                            }
                        }, Task.BACKGROUND_EXECUTOR)
                                .onSuccessTask {
                                    // Notify listeners that we're done with the media uploading:
                                    taskProgressChanged(uuid, 100)
                                    // Post the calibration request:
                                    val request = BWS.Calibration.Request()
                                    // The request holds a single JPEG image pointing at mediaUrl,
                                    // which the upload step has set by this point.
                                    request.calibration = BWS.Calibration.Request.CalibrationImage()
                                    val image = BWS.Calibration.Request.Image(mediaUrl, "image/jpeg", null)
                                    request.calibration.images = ArrayList<BWS.Calibration.Request.Image>()
                                    request.calibration.images.add(image)
                                    provider.postCalibration(request)
                                }
                                .onSuccessTask { gotTask ->
                                    // Get the calibration response:
                                    val calibrationRequestId = gotTask.result
                                    provider.getCalibrationStatus(calibrationRequestId, token)
                                }
                                .continueWithTask { gotStatus ->
                                    // Pass the status down the chain, a failure too:
                                    provider.calibrationStatusManager.setResponse(gotStatus)
                                    gotStatus
                                }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Starts this service for a medium. The "uuid" extra carries its uuid, and
         * PARAM_FROM_PROVIDER carries the id of its current provider, which performTask resolves
         * back to a provider.
         */
        @JvmStatic
        fun calibrateMedia(context: Context, media: Media, notificationConfig: NotificationConfig?) {
            val calibrationIntent = Intent(context, CalibrationService::class.java)
            calibrationIntent.putExtra("notificationConfig", notificationConfig)
            calibrationIntent.putExtra("uuid", media.uuid.toString())
            calibrationIntent.putExtra(PARAM_FROM_PROVIDER, media.provider.settings.uuid.toString())
            context.startService(calibrationIntent)
        }

    }

}
