/*
 * Moves a medium from a source provider to an optional destination provider as a chain of Bolts
 * tasks. A Realm TransferInProgress record, keyed by the medium's uuid, is the status shared by
 * the chain, the download progress loop and the queue. The first phase creates the record,
 * downloads the medium into the cache unless it is already cached, and saves it to the
 * destination. A second phase, for destinations other than internal storage, uploads the cached
 * file through an upload form, finalizes it and hands it to ProcessingService. Slot limits park
 * new records as WAITING and fault the chain, and queueNextTransfer later restarts the oldest
 * waiting records.
 */
package com.braneto.android.networkservice

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import bolts.CancellationToken
import bolts.Continuation
import bolts.Task
import com.braneto.android.bublcloud.NetworkErrorException
import com.braneto.android.camera.CameraProvider
import com.braneto.android.model.ProviderType
import com.braneto.android.model.TransferInProgress
import com.braneto.android.model.TransferStatus
import com.braneto.android.model.fromProvider
import com.braneto.android.model.status
import com.braneto.android.model.toProvider
import com.braneto.android.storage.BublStorage
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.InternalProvider
import com.braneto.android.storage.Media
import com.braneto.android.storage.Provider
import com.braneto.android.util.continueWithTask
import com.braneto.android.util.onSuccessTask
import com.braneto.android.util.realmTx
import com.github.kevinsawicki.http.HttpRequest
import com.britevex.kandroid.runAsync
import io.realm.Realm
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * These are the intent extra keys for the source and destination provider ids. CalibrationService
 * reads the source key as well.
 */
val PARAM_FROM_PROVIDER = "from_provider"
val PARAM_TO_PROVIDER = "to_provider"

class TransferService : AbsTaskService() {
    /**
     * A single thread runs every record-creation step, so two transfers starting together never
     * check the slot limits at the same time.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun performTask(intent: Intent, uuid: UUID, token: CancellationToken): Task<*> {
        val fromProvider = BublStorage.sharedInstance(this).getProviderWithId(intent.getStringExtra(PARAM_FROM_PROVIDER))
        val toProvider = BublStorage.sharedInstance(this).getProviderWithId(intent.getStringExtra(PARAM_TO_PROVIDER))

        // An unauthorized destination fails at once, before any record exists. A null destination
        // means the medium is only fetched into the cache.
        if (toProvider != null && !toProvider.isAuthorized) {
            return Task.forError<Any>(IllegalStateException("Provider is unauthorized"))
        }

        // This local is filled in once the source returns the medium, and the later steps of both
        // phases read it.
        var media: Media? = null
        var task: Task<*> = Task.call<Unit>(Callable {
            var isWaiting = false
            realmTx { realm ->
                val existingRecord = realm.where(TransferInProgress::class.java).equalTo("uuid", uuid.toString()).findFirst()

                // Only the first start of a uuid creates a record. A restart from startTransfer
                // finds the record it already moved out of WAITING, so isWaiting stays false and
                // the chain goes on.
                if (existingRecord == null) {
                    val record = realm.createObject(TransferInProgress::class.java)
                    record.uuid = uuid.toString()
                    record.status = TransferStatus.DEFAULT
                    record.dateCreated = Date().time

                    // For example, with five cloud-bound records already in DEFAULT or UPLOADING,
                    // a new cloud upload starts as WAITING.
                    record.toProvider = when {
                        toProvider == null -> ProviderType.NONE
                        toProvider.providerType == CloudProvider.PROVIDER_TYPE -> {
                            if (isUploadToCloudLimitReached(realm)) {
                                record.status = TransferStatus.WAITING
                            }
                            ProviderType.CLOUD
                        }
                        else -> ProviderType.INTERNAL
                    }

                    // Provider type 1 is internal storage, 8 the camera; experiences and albums are none
                    record.fromProvider = when (fromProvider.providerType) {
                        CloudProvider.PROVIDER_TYPE -> {
                            if (isDownloadFromCloudLimitReached(realm)) {
                                record.status = TransferStatus.WAITING
                            }
                            ProviderType.CLOUD
                        }
                        InternalProvider.ProviderType -> ProviderType.INTERNAL
                        CameraProvider.PROVIDER_TYPE -> {
                            if (isDownloadFromCameraLimitReached(realm)) {
                                record.status = TransferStatus.WAITING
                            }
                            ProviderType.CAMERA
                        }
                        else -> ProviderType.NONE
                    }

                    // The flag is carried out of the transaction block so the throw happens
                    // outside it. The fault skips every onSuccessTask step and leaves the record
                    // WAITING for queueNextTransfer.
                    isWaiting = record.status == TransferStatus.WAITING
                }
            }

            if (isWaiting) {
                throw Exception("Waiting")
            }
        }, executor)
                .onSuccessTask(Continuation { fromProvider.getMedia(uuid) })
                .onSuccessTask(Continuation {
                    media = it.result

                    // A cached medium skips the download, but the chain still goes on to save it
                    // to the destination.
                    if (BublStorage.sharedInstance(this).cache.hasMedia(media)) {
                        return@Continuation Task.forResult<Any>(null)
                    }

                    return@Continuation fromProvider.getMediaDownloadRequest(media, Media.MediaFormat.Equirect)
                            .onSuccessTask({
                                // The result is the download request. The record is marked
                                // DOWNLOADING before the request's status is checked.
                                val settings = it.result
                                realmTx { realm ->
                                    val transfer: TransferInProgress? = realm.where(TransferInProgress::class.java)
                                            .equalTo("uuid", uuid.toString()).findFirst()
                                    transfer?.status = TransferStatus.DOWNLOADING
                                }

                                if (settings.ok()) {
                                    val file = File(BublStorage.sharedInstance(this).cache.getMediaPath(media))
                                    // While receive blocks this thread writing the body into the
                                    // file, a separate loop polls the file length every 3 ms and
                                    // reports it as a percentage of Content-Length. For example,
                                    // 3,000,000 of 12,000,000 bytes gives 25. The loop ends when
                                    // the sizes match, when the record leaves DOWNLOADING, or on
                                    // cancellation, where it disconnects the request.
                                    runAsync {
                                        val totalBytes = settings.connection.contentLength
                                        var isDownloading = true
                                        while (totalBytes != file.length().toInt() && isDownloading) {
                                            realmTx { realm ->
                                                val transfer = realm.where(TransferInProgress::class.java)
                                                        .equalTo("uuid", uuid.toString()).findFirst()
                                                isDownloading = transfer?.status == TransferStatus.DOWNLOADING
                                            }
                                            val progress = file.length().toFloat() / totalBytes * 100
                                            taskProgressChanged(uuid, progress.toInt())

                                            if (token.isCancellationRequested) {
                                                settings.disconnect()
                                                break
                                            }
                                            SystemClock.sleep(3)
                                        }
                                        if (!token.isCancellationRequested && inProgress(uuid)) {
                                            taskProgressChanged(uuid, 100)
                                        }
                                    }
                                    settings.receive(file)
                                    // If receive returns after a cancellation, this makes the step
                                    // cancelled rather than successful.
                                    token.throwIfCancellationRequested()

                                    return@onSuccessTask Task.forResult<Any>(null)
                                } else {
                                    return@onSuccessTask Task.forError<Any>(NetworkErrorException(settings.message(), settings.code()))
                                }
                            }, Task.BACKGROUND_EXECUTOR)
                })
                .onSuccessTask(Continuation {
                    // With a destination, its saveMedia result is passed on. Without one, the
                    // medium itself is passed on.
                    val task = toProvider?.saveMedia(media)
                    task ?: Task.forResult(media)
                })
                .continueWithTask({
                    realmTx { realm ->
                        val transfer: TransferInProgress? = realm.where(TransferInProgress::class.java)
                                .equalTo("uuid", uuid.toString()).findFirst()

                        if (!it.isCancelled && toProvider != null) {
                            if (it.isFaulted && transfer?.status != TransferStatus.WAITING) {
                                transfer?.status = TransferStatus.FAILED
                            } else if (!it.isFaulted && transfer?.toProvider == ProviderType.INTERNAL && transfer != null) {
                                transfer.status = TransferStatus.READY
                            }
                        } else {
                            transfer?.deleteFromRealm()
                        }
                    }
                    // This runs after every first phase, so a finished or failed transfer can let
                    // a waiting one start.
                    queueNextTransfer()
                    return@continueWithTask it
                }, Task.BACKGROUND_EXECUTOR)

        // Provider type 1 is internal storage, which needs no upload
        if (toProvider != null && toProvider.providerType != InternalProvider.ProviderType) {
            // media becomes the save step's result when that result is a Media, and null
            // otherwise.
            task = task.onSuccessTask({
                media = it.result as? Media
                realmTx { realm ->
                    val transfer: TransferInProgress? = realm.where(TransferInProgress::class.java)
                            .equalTo("uuid", uuid.toString()).findFirst()
                    transfer?.status = TransferStatus.UPLOADING
                }
                toProvider.getMediaUploadForm(media)
            }, Task.BACKGROUND_EXECUTOR).onSuccessTask({
                val uploadForm = it.result

                media?.uploadUrlString = "${uploadForm.url}/${uploadForm.formFields["key"]}"

                val filePath = BublStorage.sharedInstance(this).cache.getMediaPath(media)
                val file = File(filePath)
                val request = HttpRequest.post(uploadForm.url)

                // Streams the file in default-size chunks instead of buffering it in memory.
                request.chunk(0)

                var lastProgress = 0
                // Progress is reported only when the whole percentage rises, so 300 of 1200 bytes
                // gives 25. A cancel disconnects the request mid-upload.
                request.progress { uploaded, total ->
                    val progress = (100 * uploaded / total).toInt()
                    if (progress > lastProgress) {
                        lastProgress = progress
                        taskProgressChanged(uuid, progress)
                    }
                    if (token.isCancellationRequested) {
                        request.disconnect()
                    }
                }

                // Form fields are sent first and the file part last, and code() completes the
                // request and reads the status. An exception from any of these, including one from
                // a cancel-triggered disconnect, lands in the catch. There, a cancelled token
                // rethrows as cancellation, and otherwise the exception faults the step.
                try {
                    for (entry in uploadForm.formFields.entries) {
                        request.part(entry.key, entry.value)
                        token.throwIfCancellationRequested()
                    }

                    request.part("file", media?.title, file)
                    val status = request.code()

                    token.throwIfCancellationRequested()

                    // Only a 2xx status counts as success and reports 100.
                    if (status >= 200 && status < 300) {
                        taskProgressChanged(uuid, 100)
                        return@onSuccessTask Task.forResult<Any>(null)
                    } else {
                        return@onSuccessTask Task.forError<Any>(NetworkErrorException(request.message(), request.code()))
                    }
                } catch (e: Exception) {
                    token.throwIfCancellationRequested()
                    return@onSuccessTask Task.forError<Any>(e)
                }
            }, Task.BACKGROUND_EXECUTOR).onSuccessTask({
                toProvider.finalizeUploadedMedia(media)
            }).continueWithTask({ task ->
                var retTask = task as Task<Any>

                // Closes the upload phase and is skipped when media is null. A cancel deletes the
                // record and removes the medium from the destination. A failure outside WAITING
                // marks the record FAILED and also removes the medium. In both cases the returned
                // task becomes the removal's. Success marks the record PROCESSING and starts
                // ProcessingService, which later sets READY or FAILED.
                if (media != null) {
                    realmTx { realm ->
                        val transfer = realm.where(TransferInProgress::class.java)
                                .equalTo("uuid", uuid.toString()).findFirst()
                        when {
                            task.isCancelled -> {
                                transfer?.deleteFromRealm()
                                retTask = toProvider.removeMedia(media).continueWithTask(Continuation { it })
                            }
                            task.isFaulted && transfer?.status != TransferStatus.WAITING -> {
                                transfer?.status = TransferStatus.FAILED
                                retTask = toProvider.removeMedia(media).continueWithTask(Continuation { it })
                            }
                            !task.isFaulted -> {
                                transfer?.status = TransferStatus.PROCESSING
                                ProcessingService.monitorProcessing(this@TransferService, media!!)
                            }
                        }
                    }
                    queueNextTransfer()
                }
                retTask
            }, Task.BACKGROUND_EXECUTOR)
        }

        return task
    }

    /**
     * Counts the cloud upload slots: records bound for the cloud in DEFAULT or UPLOADING. Five or
     * more means full, so four lets a new upload start and five makes it WAIT.
     */
    internal fun isUploadToCloudLimitReached(realm: Realm): Boolean {
        val records = realm.where(TransferInProgress::class.java)
                .equalTo("toProviderString", ProviderType.CLOUD.name)
                .beginGroup()
                .equalTo("statusString", TransferStatus.DEFAULT.name)
                .or()
                .equalTo("statusString", TransferStatus.UPLOADING.name)
                .endGroup()
                .findAll()
        return records.size >= 5
    }

    /**
     * Uses the same count for downloads from the cloud, in DEFAULT or DOWNLOADING, with the same
     * limit of five.
     */
    internal fun isDownloadFromCloudLimitReached(realm: Realm): Boolean {
        val records = realm.where(TransferInProgress::class.java)
                .equalTo("fromProviderString", ProviderType.CLOUD.name)
                .beginGroup()
                .equalTo("statusString", TransferStatus.DEFAULT.name)
                .or()
                .equalTo("statusString", TransferStatus.DOWNLOADING.name)
                .endGroup()
                .findAll()
        return records.size >= 5
    }

    /**
     * Camera downloads get one slot, so a single DEFAULT or DOWNLOADING camera record blocks the
     * next one.
     */
    internal fun isDownloadFromCameraLimitReached(realm: Realm): Boolean {
        val records = realm.where(TransferInProgress::class.java)
                .equalTo("fromProviderString", ProviderType.CAMERA.name)
                .beginGroup()
                .equalTo("statusString", TransferStatus.DEFAULT.name)
                .or()
                .equalTo("statusString", TransferStatus.DOWNLOADING.name)
                .endGroup()
                .findAll()
        return records.size >= 1
    }

    /**
     * For each kind with a free slot, in the order camera download, cloud upload, cloud download,
     * starts the oldest WAITING record. One call therefore starts at most three transfers. It
     * opens its own Realm instance and closes it at the end.
     */
    internal fun queueNextTransfer() {
        val realm = Realm.getDefaultInstance()
        if (!isDownloadFromCameraLimitReached(realm)) {
            val records = realm.where(TransferInProgress::class.java)
                    .equalTo("fromProviderString", ProviderType.CAMERA.name)
                    .equalTo("statusString", TransferStatus.WAITING.name)
                    .findAll()
            if (records.size > 0) {
                // The sort ascends by dateCreated, so index 0 is the earliest created record.
                val transfer = records.sort("dateCreated")[0]
                startTransfer(transfer)
            }
        }
        if (!isUploadToCloudLimitReached(realm)) {
            val records = realm.where(TransferInProgress::class.java)
                    .equalTo("toProviderString", ProviderType.CLOUD.name)
                    .equalTo("statusString", TransferStatus.WAITING.name)
                    .findAll()
            if (records.size > 0) {
                val transfer = records.sort("dateCreated")[0]
                startTransfer(transfer)
            }
        }
        if (!isDownloadFromCloudLimitReached(realm)) {
            val records = realm.where(TransferInProgress::class.java)
                    .equalTo("fromProviderString", ProviderType.CLOUD.name)
                    .equalTo("statusString", TransferStatus.WAITING.name)
                    .findAll()
            if (records.size > 0) {
                val transfer = records.sort("dateCreated")[0]
                startTransfer(transfer)
            }
        }
        realm.close()
    }

    /**
     * Moves a waiting record into DOWNLOADING when its source is the camera or the cloud, or else
     * into UPLOADING when its destination is the cloud. The record then takes its slot and is no
     * longer WAITING when performTask sees it again. The method then resolves both providers from
     * the stored kinds and restarts the transfer through transferMedia.
     */
    private fun startTransfer(transfer: TransferInProgress) {
        if (transfer.fromProvider == ProviderType.CAMERA || transfer.fromProvider == ProviderType.CLOUD) {
            realmTx {
                transfer.status = TransferStatus.DOWNLOADING
            }
        }
        else if (transfer.toProvider == ProviderType.CLOUD) {
            realmTx {
                transfer.status = TransferStatus.UPLOADING
            }
        }
        // Provider type 1 is internal storage, 8 is the camera
        val toProvider = when (transfer.toProvider) {
            // Any destination kind other than INTERNAL resolves to the cloud provider.
            ProviderType.INTERNAL -> BublStorage.sharedInstance(this).getProvider(InternalProvider.ProviderType)
            else -> CloudProvider.getProvider(this)
        }
        val fromProvider = when (transfer.fromProvider) {
            ProviderType.INTERNAL -> BublStorage.sharedInstance(this).getProvider(InternalProvider.ProviderType)
            ProviderType.CLOUD -> CloudProvider.getProvider(this)
            else -> BublStorage.sharedInstance(this).getProvider(CameraProvider.PROVIDER_TYPE) ?: return
        }
        val uuid = transfer.uuid
        fromProvider.getMedia(UUID.fromString(uuid)).onSuccess {
            transferMedia(this, it.result, toProvider, null)
        }.continueWith {
            // A medium gone from its source (null above) fails its transfer, freeing its slot.
            if (it.isFaulted) realmTx { realm -> realm.where(TransferInProgress::class.java).equalTo("uuid", uuid).findFirst()?.status = TransferStatus.FAILED }
        }
    }

    companion object {

        /**
         * Starts this service for a medium with its uuid, the id of its current provider and the
         * id of the destination. performTask resolves both ids back to providers.
         */
        @JvmStatic
        fun transferMedia(context: Context, media: Media, toProvider: Provider?, config: NotificationConfig?) {
            val transferIntent = Intent(context, TransferService::class.java)
            transferIntent.putExtra("notificationConfig", config)
            transferIntent.putExtra("uuid", media.uuid.toString())
            transferIntent.putExtra(PARAM_FROM_PROVIDER, media.provider.settings.uuid.toString())
            transferIntent.putExtra(PARAM_TO_PROVIDER, toProvider?.settings?.uuid.toString())

            context.startService(transferIntent)
        }

    }
}
