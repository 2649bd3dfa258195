/*
 * Connects the media drawer's action buttons and its title/description editor to one selected
 * Media. It picks a panel type from the media's provider, shows upload and download state from the
 * stored TransferInProgress rows and live TransferService callbacks, and runs the download,
 * upload, share and delete actions. Assigning media runs refresh, which sets the button states
 * from the providers and calls updateStatus; updateStatus may start progress observation, whose
 * listeners complete the upload or download completion sources. TransferStatusEvent posts on the
 * EventBus also trigger updateStatus. The service binder exists only between onResume and onPause,
 * so listeners can be attached only while resumed.
 */
package com.braneto.android.mediaInfo.mediaStatus

import android.content.Intent
import bolts.CancellationTokenSource
import bolts.Task
import bolts.TaskCompletionSource
import com.braneto.android.R
import com.braneto.android.base.BublTaskActivity
import com.braneto.android.camera.CameraProvider
import com.braneto.android.login.LoginActivity
import com.braneto.android.managemedia.MediaNotificationPayload
import com.braneto.android.managemedia.MediaRefreshNotification
import com.braneto.android.mediaInfo.ui.MediaActionButtonViewState
import com.braneto.android.mediaInfo.ui.MediaActionPanelType
import com.braneto.android.mediaInfo.ui.MediaActionsViewController
import com.braneto.android.mediaInfo.ui.MediaEditViewController
import com.braneto.android.model.ProviderType
import com.braneto.android.model.TransferInProgress
import com.braneto.android.model.TransferStatus
import com.braneto.android.model.TransferStatusEvent
import com.braneto.android.model.status
import com.braneto.android.model.toProvider
import com.braneto.android.networkservice.ServiceBinder
import com.braneto.android.networkservice.TaskStatusListener
import com.braneto.android.networkservice.TransferService
import com.braneto.android.notificationsystem.BublNotificationManager
import com.braneto.android.storage.BublStorage
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.InternalProvider
import com.braneto.android.storage.Media
import com.braneto.android.storage.MediaMetadata
import com.braneto.android.storage.Provider
import com.braneto.android.ui.showLoadingHUD
import com.braneto.android.util.BublBolts
import com.braneto.android.util.NetworkConnectionMonitor
import com.braneto.android.util.SVProgressHUD
import com.braneto.android.util.realmTx
import com.britevex.kandroid.d
import com.britevex.kandroid.runDelayedOnUiThread
import com.britevex.kandroid.runOnUiThread
import com.pnikosis.materialishprogress.ProgressWheel
import de.greenrobot.event.EventBus
import io.realm.Realm
import java.util.UUID
import org.jetbrains.anko.async

/**
 * Handles interactions and UI updates to media actions panel when playing back media in drawer.
 */
public class MediaStatusController(val activity: BublTaskActivity, val isLastCaptureScreen: Boolean = false) {

    /** Shadow property to hold desired state of media actions buttons. Those will be stored in the viewstate member variable of mediaActions when the buttons are initialized */
    public var selectedProviderType: MediaActionPanelType = MediaActionPanelType.None
        /**
         * The value is also pushed to the actions controller if one exists; when it arrives later,
         * initMediaActions copies this stored value across.
         */
        public set(value) {
            field = value
            mediaActions?.selectedProviderType = field
        }

    internal var realm: Realm? = null

    /** The view controller used to edit title and description */
    public var mediaEditViewController: MediaEditViewController? = null
        /**
         * Each newly assigned edit controller gets all four callbacks wired back to this
         * controller; assigning null only clears the field.
         */
        public set(value) {
            field = value
            // The edit controller builds the actions controller, so this callback is the only
            // shown path that sets mediaActions and, through its setter, schedules
            // initMediaActions.
            field?.mediaActionsCreatedCallback = { mediaActions ->
                this.mediaActions = mediaActions
            }
            field?.shouldAllowEditingCallback = { isTitleOrDescription ->
                shouldAllowEditing(isTitleOrDescription)
            }
            field?.closeCallback = { closeDrawerCallback?.invoke() }
            // Edits are written onto the in-memory media and then passed to uploadAndRefresh; with
            // no media selected they are dropped.
            field?.saveMediaEditsCallback = { mediaEdits ->
                media?.let {
                    it.title = mediaEdits.newTitle
                    it.desc = mediaEdits.newDescription
                    uploadAndRefresh()
                }


            }
        }

    /** closure on the parent activity that is called when the close button is tapped. */
    public var closeDrawerCallback: (() -> Unit)? = null

    /** closure on the parent activity that is called when all files is tapped. */
    public var allFilesCallback: (() -> Unit)? = null

    /** closure on the parent activity that is called when the media is no longer found in any location. */
    public var closePlayerCallback: (() -> Unit)? = null

    /** Shadow property to hold the actual media actions controller, when it is created */
    internal var mediaActions: MediaActionsViewController? = null
        set(value) {
            // The controller is stored at once, but the callbacks and states are applied on a
            // later UI-thread pass rather than inside this setter.
            field = value
            runDelayedOnUiThread(0) { initMediaActions() }

        }

    internal var shareCompletionTokenSource: TaskCompletionSource<Unit>? = null
    internal var shareCancellationTokenSource: CancellationTokenSource? = null
    /**
     * Wheel that mirrors upload progress while sharing; the upload listener updates it on the UI
     * thread with the same 0..1 value as the button.
     */
    internal var shareUploadProgressView: ProgressWheel? = null


    /**
     * Listens for transfer status events on the event bus and updates the status when they concern the current media.
     */
    internal val realmEventBusListener: Any = object {
        // EventBus finds onEventAsync by reflection, so the compiler sees it as unused; the Async
        // suffix makes EventBus deliver it on a background thread.
        @Suppress("unused")
        public fun onEventAsync(event: TransferStatusEvent) {
            val mediaEventUuid = event.uuid
            // Events for any other media are ignored, so only the selected item's buttons change.
            if (mediaEventUuid == media?.uuid) {
                updateStatus()
            }
        }
    }

    // region public properties
    /** Currently selected media object */
    public var media: Media? = null
        /**
         * A null assignment does nothing, so the previous media stays selected. Internal, cloud
         * and camera media get the editable panel; any other provider gets Explore with editing
         * turned off. The last-capture screen always uses LastCapture, whatever the provider.
         */
        public set(value) {
            value?.let {
                mediaEditViewController?.mediaEditable = true
                if (!isLastCaptureScreen) {
                    when (it.provider.providerType) {
                        InternalProvider.ProviderType, CloudProvider.PROVIDER_TYPE, CameraProvider.PROVIDER_TYPE -> {
                            selectedProviderType = MediaActionPanelType.EditableMedia
                        }
                        else -> {
                            selectedProviderType = MediaActionPanelType.Explore
                            mediaEditViewController?.mediaEditable = false
                        }
                    }
                }
                else {
                    selectedProviderType = MediaActionPanelType.LastCapture
                }

                // The edit controller and the field are both updated before refresh, because
                // refresh reads the current media when it sets button states.
                mediaEditViewController?.media = it
                field = it
                refresh()

            }
        }

    /** MediaMetadata object corresponding to the currently selected media object */
    public var mediaMetadata: MediaMetadata? = null
        /**
         * The edit controller receives the metadata first; null is passed through as well.
         */
        public set(value) {
            mediaEditViewController?.mediaMetadata = value
            field = value
        }
    // endregion

    // region private properties
    private var uploadTransferTcs: TaskCompletionSource<Media>? = null
    private var downloadTransferTcs: TaskCompletionSource<Media>? = null
    /**
     * Created in onResume and closed in onPause; while it is null, the observe methods cannot
     * attach listeners.
     */
    internal var binder: ServiceBinder<TransferService>? = null
    internal var deleteNotificationPayload: MediaNotificationPayload = MediaNotificationPayload()
    /**
     * Service progress arrives as 0..100 and is scaled for the views, e.g. 45 becomes 0.45;
     * negative values and other media's UUIDs are ignored.
     */
    private val uploadTransferListener = object : TaskStatusListener {
        override fun onProgressChange(uuid: UUID, progress: Int) {
            media?.uuid?.let {
                if (it == uuid && progress >= 0) {
                    mediaActions?.uploadButton?.state = MediaActionButtonViewState.Transferring
                    val normalizedProgress = progress.toFloat() / 100f
                    mediaActions?.uploadButton?.progress = normalizedProgress
                    // The progress wheel is a View, so it is updated on the UI thread; the button
                    // state and progress are set directly.
                    runOnUiThread {
                        shareUploadProgressView?.setProgress(normalizedProgress)
                    }
                }
            }
        }

        // Completion only resolves the task when the stored transfer row says PROCESSING; any
        // other status, or no row, leaves uploadTransferTcs pending.
        override fun onComplete(uuid: UUID) {
            media?.uuid?.let {
                if (it == uuid) {
                    realmTx { realm ->
                        val media = this@MediaStatusController.media!!
                        val transferStatus = realm.where(TransferInProgress::class.java).equalTo("uuid", media.uuid.toString()).findFirst()?.status
                        when (transferStatus) {
                            TransferStatus.PROCESSING -> {
                                uploadTransferTcs?.setResult(media)
                            }
                            else -> {
                                // do nothing
                            }
                        }
                    }
                }
            }
        }

        // Errors and cancellations for the selected media fault or cancel the pending upload task
        // so that anything waiting on it finishes.
        override fun onError(uuid: UUID, e: Exception) {
            media?.uuid?.let {
                if (it == uuid) {
                    uploadTransferTcs?.setError(e)
                }
            }
        }

        override fun onCancel(uuid: UUID) {
            media?.uuid?.let {
                if (it == uuid) {
                    uploadTransferTcs?.setCancelled()
                }
            }
        }

    }
    /**
     * Works like the upload listener but drives the download button and only logs progress instead
     * of updating a wheel.
     */
    private val downloadTransferListener = object : TaskStatusListener {
        override fun onProgressChange(uuid: UUID, progress: Int) {
            media?.uuid?.let {
                if (it == uuid && progress >= 0) {
                    d("download Progress: $progress")
                    mediaActions?.downloadButton?.state = MediaActionButtonViewState.Transferring
                    mediaActions?.downloadButton?.progress = progress.toFloat() / 100f
                }
            }
        }

        // A download is treated as done only when its row reads READY; any other status keeps
        // downloadTransferTcs pending.
        override fun onComplete(uuid: UUID) {
            media?.uuid?.let {
                if (it == uuid) {
                    realmTx { realm ->
                        val media = this@MediaStatusController.media!!
                        val transferStatus = realm.where(TransferInProgress::class.java).equalTo("uuid", media.uuid.toString()).findFirst()?.status
                        when (transferStatus) {
                            TransferStatus.READY -> {
                                downloadTransferTcs?.setResult(media)
                            }
                            else -> {
                                // do nothing
                            }
                        }
                    }
                }
            }
        }

        // Errors and cancellations for the selected media end the pending download task the same
        // way as for uploads.
        override fun onError(uuid: UUID, e: Exception) {
            media?.uuid?.let {
                if (it == uuid) {
                    downloadTransferTcs?.setError(e)
                }
            }
        }

        override fun onCancel(uuid: UUID) {
            media?.uuid?.let {
                if (it == uuid) {
                    downloadTransferTcs?.setCancelled()
                }
            }
        }

    }
    // endregion

    // region public methods
    public fun onResume() {
        // Registers for transfer events and builds a new binder on each resume; it must be paired
        // with onPause, which undoes both.
        addRealmListener()
        binder = ServiceBinder(activity)
    }

    public fun onPause() {
        // Unregistering stops event-driven updates while paused; closing the binder releases the
        // service connection made in onResume.
        removeRealmListener()
        binder?.close()
    }

    public fun shareButtonPressed() {
        // The HUD is dismissed in continueWith, so it goes away whether the share succeeds, faults
        // or is cancelled.
        showLoadingHUD(activity)
        share().continueWith {
            SVProgressHUD.dismiss(activity)}
    }
    // endregion

    // region internal methods

    private fun initMediaActions() {
        // Does nothing until an actions controller has been assigned.
        mediaActions?.let { myMediaActions ->

            if (isLastCaptureScreen){
                // Reassigning through the property setter also pushes LastCapture to the
                // controller, so this screen ignores any provider-based choice.
                selectedProviderType = MediaActionPanelType.LastCapture
            }

            myMediaActions.selectedProviderType = selectedProviderType

            // continueWith runs even when the download ends in a fault. Only a non-faulted result
            // (success or cancellation) refreshes locations and reloads the media.
            myMediaActions.downloadCallback = {
                download().continueWith {
                    if (!it.isFaulted) {
                        refreshMediaLocationAndMedia()
                    }
                }
            }

            myMediaActions.shareCallback = {
                shareButtonPressed()

            }



            myMediaActions.uploadCallback = {
                uploadAndRefresh()
            }

            // Deferred to a later UI pass so the parent's handler runs outside the button's own
            // callback.
            myMediaActions.allFilesCallback = {
                runDelayedOnUiThread(0) { allFilesCallback?.invoke() }
            }

            // The HUD is dismissed when the delete task ends, whatever its outcome.
            myMediaActions.deleteCallback = {
                deleteMedia().continueWith {
                    SVProgressHUD.dismiss(activity)}
            }

            // Sets the button states right away so the new controller shows the current media's
            // state rather than defaults.
            refresh()
        }
    }


    /**
     * Refreshes the edit view, the action button states and the transfer status of the current media.
     */
    private fun refresh() {
        // The order matters: the edit view and button states come first. The listener is
        // registered here too, because media can be set before onResume. Then the stored transfer
        // row is read.
        mediaEditViewController?.refresh()
        // need to determine if media download complete and let mediaActionsController know
        checkReadyStatus()

        addRealmListener()
        updateStatus()
    }

    /**
     * The download button reads Ready when the internal provider returns the media without fault,
     * otherwise Normal. The upload button changes only when the cloud is authorized and no upload
     * or download is running. When the cloud lacks the media it shows Normal. When the cloud has
     * it and a cloud-bound row says PROCESSING, it shows Processing. With a cloud-bound READY row,
     * no row or a row bound elsewhere, it shows Ready.
     */
    private fun checkReadyStatus() {
        val curMedia = media
        if (curMedia != null) {
            InternalProvider.getInstance(activity).getMedia(curMedia.uuid).continueWith { data ->
                if (!data.isFaulted) {
                    mediaActions?.downloadButton?.state = MediaActionButtonViewState.Ready
                }
                else {
                    mediaActions?.downloadButton?.state = MediaActionButtonViewState.Normal
                }
            }

            CloudProvider.getProvider(activity).let { cloudProvider ->
                if (cloudProvider.isAuthorized && !this.isTransferInProgress()) {
                    if (cloudProvider.hasMedia(curMedia)) {
                        realmTx { realm ->
                            val transfer = realm.where(TransferInProgress::class.java).equalTo("uuid", curMedia.uuid.toString()).findFirst()
                            if (transfer != null && transfer.toProvider == ProviderType.CLOUD) {
                                when (transfer.status) {
                                    TransferStatus.PROCESSING -> {
                                        mediaActions?.uploadButton?.state = MediaActionButtonViewState.Processing
                                    }
                                    TransferStatus.READY -> {
                                        // The finished row is removed, so later checks treat the
                                        // media as simply on the cloud and do not reprocess this
                                        // transfer.
                                        transfer.deleteFromRealm()
                                        mediaActions?.uploadButton?.state = MediaActionButtonViewState.Ready
                                    }
                                    else -> {
                                        // Do nothing
                                    }
                                }
                            }
                            else {
                                mediaActions?.uploadButton?.state = MediaActionButtonViewState.Ready
                            }
                        }
                    }
                    // TODO: Can we proactively take action if the error is because Cloud is not connected?
                    else {
                        mediaActions?.uploadButton?.state = MediaActionButtonViewState.Normal
                    }
                }
                // TODO: Can we proactively take action if the error is because Cloud is not connected?
            }
        }
    }

    /**
     * Both refresh and onResume call this, and EventBus rejects registering the same subscriber
     * twice, so the check avoids that failure.
     */
    private fun addRealmListener() {
        // Register the listener only once.
        if (EventBus.getDefault().isRegistered(realmEventBusListener) == false) {
            EventBus.getDefault().register(realmEventBusListener)
        }
    }

    private fun removeRealmListener() {
        EventBus.getDefault().unregister(realmEventBusListener)
    }

    /**
     * Looks up the row off the UI thread. DOWNLOADING or UPLOADING attaches the matching listener,
     * and READY reruns checkReadyStatus. For cloud-bound transfers, PROCESSING shows Processing
     * and WAITING shows the upload button as transferring; a WAITING row bound elsewhere sets the
     * download button instead. With no row, nothing changes.
     */
    private fun updateStatus() {
        media?.let { media ->
            async {
                realmTx { realm ->
                    val transfer = realm.where(TransferInProgress::class.java).equalTo("uuid", media.uuid.toString()).findFirst()
                    val transferStatus = transfer?.status

                    when (transferStatus) {
                        TransferStatus.DOWNLOADING -> {
                            this@MediaStatusController.observeDownloadProgress()
                        }
                        TransferStatus.UPLOADING -> {
                            this@MediaStatusController.observeUploadProgress()
                        }
                        TransferStatus.PROCESSING -> {
                            if (transfer != null && transfer.toProvider == ProviderType.CLOUD) {
                                mediaActions?.uploadButton?.state = MediaActionButtonViewState.Processing
                            }
                        }
                        TransferStatus.READY -> {
                            this@MediaStatusController.checkReadyStatus()
                        }
                        TransferStatus.WAITING -> {
                            // A waiting transfer is still shown as transferring.
                            if (transfer != null && transfer.toProvider == ProviderType.CLOUD) {
                                mediaActions?.uploadButton?.state = MediaActionButtonViewState.Transferring
                            }
                            else {
                                mediaActions?.downloadButton?.state = MediaActionButtonViewState.Transferring
                            }
                        }
                        else -> {
                            // Do nothing
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts a MediaRefreshNotification every time, then closes the player when no provider holds
     * the media. Otherwise it reloads the media, and assigning it reruns panel selection and
     * refresh.
     */
    internal fun refreshMediaLocationAndMedia(): Task<Unit> {
        return determineMediaLocations().continueWith { task ->

            EventBus.getDefault().post(MediaRefreshNotification())

            val mediaLocation = task.result
            if (mediaLocation.getNumberOfLocations() == 0) {
                closePlayerCallback?.invoke()
            }
            else {
                val uuid = media!!.uuid
                when {
                    // The first match wins: media on both the cloud and the device is reloaded
                    // from the cloud, and camera is used only when neither has it.
                    mediaLocation.isOnCloud() -> mediaLocation.getCloudProvider()?.getMedia(uuid)?.onSuccess { task -> this@MediaStatusController.media = task.result }
                    mediaLocation.isOnDevice() -> mediaLocation.getInternalProvider()?.getMedia(uuid)?.onSuccess { task -> this@MediaStatusController.media = task.result }
                    else -> mediaLocation.getCameraProvider()?.getMedia(uuid)?.onSuccess { task -> this@MediaStatusController.media = task.result }
                }
            }
        }
    }

    /**
     * Queries the providers concurrently: the cloud only when authorized, the camera only when it
     * is registered and authorized, and internal storage always. A provider counts as holding the
     * media when getMedia does not fault. Each query swallows its own failure through
     * continueWith, so whenAll finishes and the location is set after every query ends.
     */
    internal fun determineMediaLocations(): Task<MediaLocation> {
        media?.let { media ->
            val task = TaskCompletionSource<MediaLocation>()

            val mediaLocationTasks: MutableList<Task<*>> = mutableListOf()
            val mediaLocation = MediaLocation()

            // Adds the provider to the media locations when it holds the media.
            fun queryMediaTask(provider: Provider): Task<Unit> {
                return provider.getMedia(media.uuid).continueWith {
                    if (!it.isFaulted) {
                        mediaLocation.providers.add(provider)
                    }
                }
            }

            CloudProvider.getProvider(activity).let { cloudProvider ->
                if (cloudProvider.isAuthorized) {
                    mediaLocationTasks.add(queryMediaTask(cloudProvider))
                }
            }

            BublStorage.sharedInstance(activity).getProvider(CameraProvider.PROVIDER_TYPE)?.let { cameraProvider ->
                if (cameraProvider.isAuthorized) {
                    mediaLocationTasks.add(queryMediaTask(cameraProvider))
                }
            }

            InternalProvider.getInstance(activity).let { internalProvider ->
                mediaLocationTasks.add(queryMediaTask(internalProvider))
            }

            Task.whenAll(mediaLocationTasks).continueWith {
                task.setResult(mediaLocation)
            }
            return task.task
        }
        // Reached only when no media is selected.
        return Task.forError(noMediaError())
    }

    /**
     * Prompts user to log into their cloud account if they are not logged in.
     */
    protected fun shouldAllowEditing(isTitleOrDescription: Boolean): Boolean {

        // Without internet it shows a notice and refuses.
        if (!NetworkConnectionMonitor.isInternetAvailable()) {
            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(R.string.no_internet_available)
            return false
        }
        val cloudProvider = CloudProvider.getProvider(activity)
        // When the cloud is not authorized, the login screen is started and false is returned at
        // once. After a successful login, focus moves to the field the user tried to edit so they
        // can carry on.
        if (!cloudProvider.isAuthorized) {
            activity.startTaskActivity(Intent(activity, LoginActivity::class.java)).onSuccess {
                if (isTitleOrDescription) {
                    mediaEditViewController?.requestTitleTextViewFocus()
                }
                else {
                    mediaEditViewController?.requestDescriptionTextViewFocus()
                }
            }
        }
        else {
            return true
        }
        return false

    }

    @Suppress("UNCHECKED_CAST")
    internal fun observeUploadProgress(): Task<Unit> {
        // A new observation starts only when no earlier one is still pending, so repeated
        // updateStatus calls share one task. The listener is removed before it is added so the
        // service never holds it twice.
        if (!BublBolts.inProgress(uploadTransferTcs?.task)) {
            uploadTransferTcs = TaskCompletionSource()
            binder?.getService(TransferService::class.java)?.onSuccess { taskService ->
                val service = taskService.result
                service.removeTaskStatusListener(uploadTransferListener)
                service.addTaskStatusListener(uploadTransferListener)
            }
        }

        // The new completion source is returned even when the binder is null and no listener could
        // be attached.
        return uploadTransferTcs!!.task as Task<Unit>
    }

    @Suppress("UNCHECKED_CAST")
    internal fun observeDownloadProgress(): Task<Unit> {
        // Same pattern as observeUploadProgress, using the download listener and completion
        // source.
        if (!BublBolts.inProgress(downloadTransferTcs?.task)) {
            downloadTransferTcs = TaskCompletionSource()

            binder?.getService(TransferService::class.java)?.onSuccess { taskService ->
                val service = taskService.result
                service.removeTaskStatusListener(downloadTransferListener)
                service.addTaskStatusListener(downloadTransferListener)
            }
        }

        return downloadTransferTcs!!.task as Task<Unit>
    }


    /**
     * True only for a DOWNLOADING or UPLOADING row. WAITING, PROCESSING, READY, no row or no
     * selected media all give false. The flag is set inside the transaction block and returned
     * afterwards.
     */
    public fun isTransferInProgress() : Boolean{
        var isTransferInProgress = false
        media?.let { curMedia ->
            realmTx { realm ->
                val processingTransfer = realm.where(TransferInProgress::class.java).equalTo("uuid", curMedia.uuid.toString()).findFirst()
                isTransferInProgress = processingTransfer?.status in setOf(TransferStatus.DOWNLOADING, TransferStatus.UPLOADING)
            }
        }
        return isTransferInProgress
    }
    // endregion
}
