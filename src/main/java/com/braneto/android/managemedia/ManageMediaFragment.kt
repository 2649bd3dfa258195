/*
 * Shows the media of one storage provider as a paged grid of thumbnails, with pull-to-refresh,
 * tabs for choosing a provider, a multi-select mode and per-cell transfer progress. Data flows
 * from refresh/fetchNextPage through provider.getMediaList into the shared medias list.
 * GridAdapter reads that list and binds each entry to a reused GridItem cell, which draws its
 * thumbnail and transfer status. Selection state lives in selectedMediaIndexes, shared by the
 * cells, the grid callbacks and the isSelectMode setter. The order matters: onAttach sets
 * provider, onCreateView registers the EventBus observers, and onResume opens Realm and the
 * service binders and then builds the adapter before any fetch; onPause releases what onResume
 * opened.
 */
package com.braneto.android.managemedia

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import bolts.CancellationTokenSource
import bolts.Continuation
import bolts.Task

import butterknife.ButterKnife
import butterknife.bindView

import com.braneto.android.R
import com.braneto.android.bublcloud.MediaType
import com.braneto.android.camera.CameraDiscoveryService
import com.braneto.android.camera.CameraProvider
import com.braneto.android.controls.TabLayout
import com.braneto.android.main.VisibilityListener
import com.braneto.android.mediaviewer.MediaActivity
import com.braneto.android.model.ProviderType
import com.braneto.android.model.TransferStatusEvent
import com.braneto.android.networkservice.ProcessingService
import com.braneto.android.networkservice.ServiceBinder
import com.braneto.android.networkservice.TaskStatusListener
import com.braneto.android.networkservice.TransferService
import com.braneto.android.storage.BublProviderUtils
import com.braneto.android.storage.BublStorage
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.InternalProvider
import com.braneto.android.storage.Media
import com.braneto.android.storage.MediaList
import com.braneto.android.storage.Provider
import com.braneto.android.thumbnails.getRenderedThumbnail
import com.braneto.android.util.continueWith
import com.braneto.android.util.onSuccess
import com.braneto.android.util.realmTx
import com.britevex.kandroid.find
import com.britevex.kandroid.inflateLayout
import com.britevex.kandroid.runAsync
import com.britevex.kandroid.runDelayedOnUiThread
import com.pnikosis.materialishprogress.ProgressWheel

import de.greenrobot.event.EventBus

import io.realm.Realm

import java.util.UUID

import kotlin.jvm.internal.Ref

class ManageMediaFragment : Fragment(), VisibilityListener, MultiSelectGridViewListener {

    /**
     * Told when select mode ends after the last cell is deselected; entering is only forwarded
     * from the grid's own didEnterSelectMode callback.
     */
    interface SelectModeListener {
        fun didEnterSelectMode()
        fun didExitSelectMode()
    }

    /**
     * Opened in onResume and closed and nulled in onPause, so it is only usable while the fragment
     * is resumed.
     */
    var realm: Realm? = null
    /**
     * True when the last page came back full, which makes GridAdapter show a trailing loading cell
     * and ask for the next page.
     */
    var isPaging = false
    /**
     * Set by refresh and cleared once a page arrives; while set, the next fetch starts from the
     * filter instead of the continuation, and queued status notifications are ignored.
     */
    var isFirstFetch = false

    /**
     * Paging token from the last MediaList, passed back to the provider for the next page; null
     * means there are no more pages.
     */
    var continuation: Any? = null

    /**
     * Backing list for GridAdapter, which is created empty and reads this list through its
     * overridden getCount and getItem.
     */
    val medias: MutableList<Media> = arrayListOf()
    var fetchTask: Task<MediaList<Media>>? = null
    /**
     * Replaced on every fetch; cancelling the old source makes the earlier task's callback skip
     * appending its page.
     */
    var cancellationTokenSource: CancellationTokenSource? = null

    /**
     * Set from EventBus background threads and consumed on the next resume by
     * handleMediaStatusChangedNotifications.
     */
    var refreshNotificationReceived = false
    var deleteNotificationReceived = false
    /**
     * Grid position of the media last opened in MediaActivity, used to tell whether a delete
     * notification concerns that media.
     */
    var itemOpenedInPlayerPosition: Int? = null
    var refreshMediaStatusObserver: Any? = null
    var deleteMediaStatusObserver: Any? = null

    internal var selectModeListener: SelectModeListener? = null
    /**
     * Changing the mode in either direction clears the selection and resets the label to zero. It
     * needs the activity's action bar custom view and the bound grid, so it can only be set after
     * the views exist.
     */
    var isSelectMode = false
        get() = field
        set(selectMode) {
            field = selectMode
            tabBar.isEnabled = !selectMode

            val view = activity.actionBar.customView
            val settingsButton = view.findViewById<View>(R.id.settings_button)
            val closeButton = view.findViewById<View>(R.id.close_button)
            val selectButton = view.findViewById<View>(R.id.select_button)
            val filterButton = view.findViewById<View>(R.id.filter_button)
            val selectedLabel = view.find<TextView>(R.id.selected_label)

            selectButton.visibility = when (selectMode) {
                true -> View.INVISIBLE
                else -> View.VISIBLE
            }

            settingsButton.visibility = when (selectMode) {
                true -> View.INVISIBLE
                else -> View.VISIBLE
            }

            closeButton.visibility = when (selectMode) {
                true -> View.VISIBLE
                else -> View.INVISIBLE
            }

            filterButton.visibility = when (selectMode) {
                true -> View.INVISIBLE
                else -> View.VISIBLE
            }

            selectedLabel.visibility = when (selectMode) {
                true -> View.VISIBLE
                else -> View.GONE
            }

            selectedLabel.text = getString(R.string.selected).format(0)
            selectedMediaIndexes.clear()
            gridView.clearChoices()

            // Rebinding the visible cells makes each one show or hide its check icon for the new
            // mode.
            gridView.isSelectMode = selectMode
            (gridView.adapter as ArrayAdapter<*>).notifyDataSetChanged()

            refreshLayout.isEnabled = !selectMode
        }
    /**
     * Maps a cell's adapter position to its media uuid; its size is the count shown in the
     * selected label.
     */
    val selectedMediaIndexes = hashMapOf<Int, UUID?>()

    /**
     * Grid cell bound to one Media. The adapter reuses cells through convertView, so delayed
     * callbacks check the media uuid before touching the cell.
     */
    inner class GridItem(context: Context) : FrameLayout(context) {
        var isUploading: Boolean = false
        var isUploadAndDownload: Boolean = false
        val imageView: ImageView by bindView(R.id.thumbnail)
        val typeIcon: ImageView by bindView(R.id.type_icon)
        val checkIcon: ImageView by bindView(R.id.check_icon)
        val border: View by bindView(R.id.border)
        val blurView: View by bindView(R.id.blur_view)
        val progressBar: ProgressWheel by bindView(R.id.progress_bar)
        val spinner: ProgressWheel by bindView(R.id.spinner)
        val doneIcon: ImageView by bindView(R.id.done_icon)
        val transferListener: TaskStatusListener = GridItemTransferListener(this)
        // Selection is reapplied on every bind, but the thumbnail, transfer views and listeners
        // are reset only when the uuid changes. For example, a rebind after notifyDataSetChanged
        // with the same media keeps the drawn thumbnail.
        var media: Media? = null
            get() = field
            set(media) {
                val oldMedia = field
                val mediaChanged = oldMedia?.uuid != media?.uuid
                field = media

                // Selection is matched by uuid, not by position, so a reused cell shows the
                // selection of the media it now holds.
                setSelectedMedia(isSelectMode && selectedMediaIndexes.containsValue(media?.uuid))

                if (mediaChanged) {
                    // Update type icon, remove image
                    typeIcon.setImageResource(if (media?.mediaType == Media.TypeVideo) R.drawable.com_bubl_content_type_video_white else R.drawable.photo_white)
                    imageView.setImageBitmap(null)
                    // Asynchronously render thumbnail and set to imageView
                    media?.getRenderedThumbnail(context)?.onSuccess(GridItemMediaBitmapCallback(this@GridItem, media), Task.UI_THREAD_EXECUTOR)

                    isUploading = false
                    hideTransferViews()
                    removeListeners()
                    runAsync(GridItemMediaUpdateAction(this@GridItem, media!!))
                }
            }
        private var mSelected: Boolean = false
        // Adapter position of the cell; getView sets it before media so that setSelectedMedia
        // stores the correct key.
        var index = -1

        // Inflates the item layout into this frame as a square of the grid's columnWidth, so
        // setupGridAdapter must have set that width first.
        init {
            val view = View.inflate(context, R.layout.manage_media_item, this)
            val layoutParams = AbsListView.LayoutParams(gridView.columnWidth, gridView.columnWidth)
            view.layoutParams = layoutParams
            ButterKnife.inject(this, view)
        }

        protected fun finalize() {
            removeListeners()
        }

        // The current status is read from the media's transfer row in Realm; see
        // GridItemUpdateStatusCallback.
        fun updateStatus() {
            realmTx(GridItemUpdateStatusCallback(this))
        }

        fun showTransferViews() {
            // Show progressbar
            blurView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            addListeners()
        }

        // Shows a checkmark or an error icon, then clears the overlay after 1000 ms.
        fun showDone(isSuccess: Boolean = true) {
            // Show done view for one second
            blurView.visibility = View.VISIBLE
            doneIcon.visibility = View.VISIBLE
            doneIcon.setImageDrawable(if (isSuccess) resources.getDrawable(R.drawable.checkmark) else resources.getDrawable(R.drawable.error))

            // Captured so the delayed block can tell whether the cell was rebound to other media
            // in the meantime.
            val localMedia = media
            runDelayedOnUiThread(1000) {
                // Make sure grid item has not been reused
                if (localMedia != null && media?.uuid == localMedia.uuid) {
                    hideTransferViews()
                    removeListeners()
                    isUploadAndDownload = false
                }
            }
        }

        internal fun hideTransferViews() {
            blurView.visibility = View.GONE
            spinner.visibility = View.GONE
            progressBar.visibility = View.GONE
            progressBar.setProgress(0f)
            doneIcon.visibility = View.GONE
        }

        // Works through the transfer service task; it does nothing while transferBinder is null.
        internal fun addListeners() {
            transferBinder?.getService(TransferService::class.java)?.onSuccess(GridItemAddListenersContinuation(this))
        }

        internal fun removeListeners() {
            transferBinder?.getService(TransferService::class.java)?.onSuccess(GridItemRemoveListenersContinuation(this))
        }

        // Selecting stores index to uuid. Deselecting scans every entry and removes the last key
        // whose uuid matches, because the media may have been stored under another position. The
        // label then shows the new count; for example, selecting cells 3 and 7 formats it with 2.
        fun setSelectedMedia(isSelected: Boolean) {
            mSelected = isSelected

            if (mSelected) {
                selectedMediaIndexes.put(index, media?.uuid)
            } else {
                // Remove this media from the selection
                var key:Int? = null
                for (k in selectedMediaIndexes.keys) {
                    if (selectedMediaIndexes[k]!! == media?.uuid) {
                        key = k
                    }
                }
                if (key != null) {
                    selectedMediaIndexes.remove(key)
                }
            }

            val selectedLabel = activity.actionBar.customView.findViewById(R.id.selected_label) as TextView
            selectedLabel.text = this@ManageMediaFragment.getString(R.string.selected).format(selectedMediaIndexes.size)

            // In select mode the check icon is always shown, either as an empty circle or as a
            // filled check.
            checkIcon.visibility = if (this@ManageMediaFragment.isSelectMode) View.VISIBLE else View.GONE

            if (mSelected) {
                border.visibility = View.VISIBLE
                checkIcon.setBackgroundResource(R.drawable.white_border_blue_circle)
                checkIcon.setImageResource(R.drawable.checkmark_white)
            } else {
                border.visibility = View.GONE
                checkIcon.setBackgroundResource(R.drawable.white_border_circle)
                checkIcon.setImageBitmap(null)
            }
        }

        // Flips this cell's state; deselecting the last selected cell leaves select mode, which
        // also clears the selection through the isSelectMode setter.
        fun toggleSelectedMedia() {
            mSelected = !mSelected
            setSelectedMedia(mSelected)

            if (!mSelected && selectedMediaIndexes.size == 0) {
                this@ManageMediaFragment.isSelectMode = false

                selectModeListener?.didExitSelectMode()
            }
        }
    }

    /**
     * Each new filter starts a fresh fetch from the first page; this needs the grid adapter to
     * exist already.
     */
    var filter: MediaType = MediaType.ALL
    set(filter) {
        field = filter
        refresh()
    }

    /**
     * Set to the internal provider on attach; fetches and the bottom bar both read it.
     */
    lateinit var provider: Provider

    /**
     * Created in onResume and closed in onPause.
     */
    var transferBinder: ServiceBinder<TransferService>? = null

    var processingBinder: ServiceBinder<ProcessingService>? = null

    val gridView: MultiSelectGridView by bindView(R.id.grid_view)

    val tabBar: TabLayout by bindView(R.id.tab_bar)

    val refreshLayout: SwipeRefreshLayout by bindView(R.id.refresh_layout)

    /**
     * Any camera connection, loss or discovery recomputes which tabs are enabled.
     */
    var listener: CameraDiscoveryService.CameraDiscoveryServiceListener = object : CameraDiscoveryService.CameraDiscoveryServiceListener {
        override fun onCameraConnected(camera: CameraProvider) {
            updateTabBar()
        }

        override fun onCameraDisconnected(camera: CameraProvider) {
            updateTabBar()
        }

        override fun onCameraDiscovered(camera: CameraDiscoveryService.Camera) {
            updateTabBar()
        }

        override fun onCameraLost(camera: CameraDiscoveryService.Camera) {
            updateTabBar()
        }
    }

    /**
     * One-shot request read by didBecomeVisible: CLOUD selects tab 1, CAMERA selects tab 2, and it
     * is then cleared.
     */
    var preferredProviderTabOnAppear: ProviderType? = null

    fun getSelectModeListener(): SelectModeListener? {
        return selectModeListener
    }

    fun setSelectModeListener(listener: SelectModeListener?) {
        selectModeListener = listener
    }

    /**
     * The observers are registered here and unregistered only in onDestroy, so notifications that
     * arrive while paused are still recorded as flags.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        addMediaStatusObservers()
        return inflater.inflate(R.layout.manage_media_fragment, container, false)
    }

    /**
     * EventBus calls onEventMainThread on the UI thread, where the grid lays out its children: read
     * from another thread mid-layout, the cell could be missing and its status never shown.
     */
    fun onEventMainThread(event: TransferStatusEvent) {
        // Maps adapter positions to child indexes; with first visible position 10, position 12 is
        // child 2.
        for (i in gridView.firstVisiblePosition..gridView.lastVisiblePosition) {
            val gridItem = gridView.getChildAt(i - gridView.firstVisiblePosition) as? GridItem
            val uuid = gridItem?.media?.uuid

            if (uuid == event.uuid && gridItem != null) {
                gridItem.updateStatus()
            }
        }
    }

    /**
     * Called by MultiSelectGridView; a position without an attached GridItem is skipped.
     */
    override fun onItemSelected(position: Int) {
        val gridItem = gridView.getViewByPosition(position) as? GridItem
        gridItem?.setSelectedMedia(true)
    }

    /**
     * If this deselection empties the selection, select mode ends and the listener is told.
     */
    override fun onItemDeselected(position: Int) {
        val gridItem = gridView.getViewByPosition(position) as? GridItem
        gridItem?.setSelectedMedia(false)

        // Exit selectmode if last element has been unselected
        if (selectedMediaIndexes.size == 0) {
            this@ManageMediaFragment.isSelectMode = false

            selectModeListener?.didExitSelectMode()
        }
    }

    override fun didEnterSelectMode() {
        selectModeListener?.didEnterSelectMode()
    }

    /**
     * android.app.Fragment.onAttach(Context) calls onAttach(Activity), so initializeOnAttach can
     * run twice per attach; each run repeats the same provider lookup.
     */
    @Suppress("DEPRECATION")
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        initializeOnAttach(activity)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initializeOnAttach(context)
    }

    fun initializeOnAttach(context: Context) {
        provider = BublStorage.sharedInstance(context).getProvider(InternalProvider.ProviderType)
    }

    /**
     * EventBus finds the handler methods of these anonymous objects by their onEvent names and
     * calls onEventBackgroundThread off the main thread, so they only set flags.
     */
    fun addMediaStatusObservers() {
        refreshMediaStatusObserver = object : Any() {
            fun onEventBackgroundThread(event: MediaRefreshNotification) {
                refreshNotificationReceived = true
            }
        }

        deleteMediaStatusObserver = object : Any() {
            fun onEventBackgroundThread(event: MediaDeleteNotification) {
                val payload = event.obj
                val position = itemOpenedInPlayerPosition
                // Only a deletion of the media opened in the player, from the same provider,
                // forces a full refresh. The list may have shrunk since it was opened.
                if (position != null) {
                    // getOrNull guards against the list having shrunk since the media was opened.
                    val media = medias.getOrNull(position)

                    // Check if this notification is about the previewed media
                    if (media != null && payload.uuid == media.uuid && payload.providerId == provider.providerType) {
                        deleteNotificationReceived = true
                    }
                }
            }
        }

        EventBus.getDefault().register(refreshMediaStatusObserver)
        EventBus.getDefault().register(deleteMediaStatusObserver)
    }

    fun removeMediaStatusObservers() {
        EventBus.getDefault().unregister(refreshMediaStatusObserver)
        EventBus.getDefault().unregister(deleteMediaStatusObserver)
    }

    /**
     * While a first fetch is pending nothing is done, because that fetch reloads everything. A
     * delete of the opened media forces a full refresh; otherwise a refresh notification updates
     * the status of each attached cell. Both flags are cleared in every case.
     */
    fun handleMediaStatusChangedNotifications() {
        if (!isFirstFetch) {
            if (deleteNotificationReceived) {
                refresh()
            } else if (refreshNotificationReceived) {
                for (i in 0..gridView.childCount - 1) {
                    val gridItem = gridView.getChildAt(i) as? GridItem
                    gridItem?.updateStatus()
                }
            }
        }

        deleteNotificationReceived = false
        refreshNotificationReceived = false
    }

    /**
     * Realm and the binders must exist before didBecomeVisible binds cells, because the cells read
     * transfer status and attach listeners through them.
     */
    override fun onResume() {
        super.onResume()
        realm = Realm.getDefaultInstance()

        // Subscribes onEventMainThread to TransferStatusEvent for as long as the fragment is
        // resumed.
        EventBus.getDefault().register(this)

        transferBinder = ServiceBinder<TransferService>(activity)

        processingBinder = ServiceBinder<ProcessingService>(activity)

        gridView.multiSelectGridViewListener = this

        CameraDiscoveryService.sharedInstance(activity).addListener(listener)
        refreshLayout.setOnRefreshListener { refresh() }

        didBecomeVisible()
    }

    /**
     * Runs on each resume: it syncs the tabs, builds the adapter once, rewires click handlers and
     * fetches only if the list is empty.
     */
    override fun didBecomeVisible() {
        updateTabBar()

        if (preferredProviderTabOnAppear != null) {
            when (preferredProviderTabOnAppear) {
                ProviderType.CLOUD ->
                    tabBar.getTabAt(1).select()
                ProviderType.CAMERA ->
                    tabBar.getTabAt(2).select()
                else -> {}
            }
            preferredProviderTabOnAppear = null
        }


        // fetchNextPage casts the adapter, so the adapter must be set up before the refresh below.
        if (gridView.adapter == null) {
            setupGridAdapter()
        }

        // Outside select mode a tap opens MediaActivity and records the position; in select mode
        // it toggles the tapped cell.
        gridView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (!isSelectMode) {
                    // Open mediaplayer
                    val media = parent.getItemAtPosition(position) as? Media
                    if (media != null) {
                        val mediaLoaderIntent = Intent(activity, MediaActivity::class.java)
                        itemOpenedInPlayerPosition = position
                        BublProviderUtils.createBundleWithMedia(media, mediaLoaderIntent)
                        startActivity(mediaLoaderIntent)
                    }
                } else {
                    // Select media
                    val gridItem = view as? GridItem
                    gridItem?.toggleSelectedMedia()

                    // Exit selectmode if last element has been unselected
                    if (selectedMediaIndexes.size == 0) {
                        // toggleSelectedMedia has already left the fragment's select mode; this
                        // also clears the grid's own flag.
                        gridView.isSelectMode = false
                    }
                }
            }
        })

        // Fetch data if there are no media
        if (medias.size == 0) {
            refresh()
        }

        updateBottomBar()

        // The bottom bar buttons are in the activity's content view, not in this fragment's
        // layout.
        val view = activity.window.decorView.findViewById<View>(android.R.id.content)
        view.findViewById<View>(R.id.download).setOnClickListener(DownloadClickListener(this))
        view.findViewById<View>(R.id.upload).setOnClickListener(UploadClickListener(this))

        view.findViewById<View>(R.id.delete).setOnClickListener(DeleteClickListener(this))

        handleMediaStatusChangedNotifications()
    }

    override fun onDestroy() {
        removeMediaStatusObservers()
        super.onDestroy()
    }

    /**
     * Releases the listener, Realm, the EventBus subscription and the binders that onResume set
     * up.
     */
    override fun onPause() {
        CameraDiscoveryService.sharedInstance(activity).removeListener(listener)
        realm?.close()
        realm = null
        EventBus.getDefault().unregister(this)

        transferBinder?.close()
        processingBinder?.close()

        super.onPause()
    }

    override fun didBecomeInvisible() {

    }


    /**
     * The three tabs are created only once: device at 0, cloud at 1, camera at 2. Later calls only
     * enable or disable cloud (when not authorized) and camera (when none is discovered); a
     * disabled tab that is selected falls back to tab 0.
     */
    fun updateTabBar() {
        if (tabBar.tabCount == 0) {
            tabBar.addTab(tabBar.newTab().setText(R.string.MY_DEVICE))
            tabBar.addTab(tabBar.newTab().setText(R.string.BUBLCLOUD))
            tabBar.addTab(tabBar.newTab().setText(R.string.BRANETO))

            // Shared by the listener and its helpers: the tab shown before a switch, so a failed
            // switch can return to it.
            val previousTab = Ref.IntRef()
            tabBar.setOnTabSelectedListener(TabSelectListener(this, previousTab,
                    TabMessageHandler(this, previousTab), TabPositionHandler(this, previousTab)))
        }

        if (!CloudProvider.getProvider(activity).isAuthorized) {
            tabBar.getTabAt(1).isEnabled = false

            // If tab was selected: reselect another tab
            if (tabBar.selectedTab === tabBar.getTabAt(1)) {
                tabBar.getTabAt(0).select()
            }
        } else {
            tabBar.getTabAt(1).isEnabled = true
        }

        if (CameraDiscoveryService.sharedInstance(activity).getDiscoveredCameras().isEmpty()) {
            tabBar.getTabAt(2).isEnabled = false

            // If tab was selected: reselect another tab
            if (tabBar.selectedTab === tabBar.getTabAt(2)) {
                tabBar.getTabAt(0).select()
            }
        } else {
            tabBar.getTabAt(2).isEnabled = true
        }
    }

    /**
     * The internal provider hides download, the cloud provider hides upload, and any other
     * provider shows both.
     */
    fun updateBottomBar() {
        val view = activity.window.decorView.findViewById<View>(android.R.id.content)
        var downloadButon = view.findViewById<View>(R.id.download)
        var uploadButon = view.findViewById<View>(R.id.upload)

        if (provider is InternalProvider) {
            downloadButon.visibility = View.GONE
        } else {
            downloadButon.visibility = View.VISIBLE
        }

        if (provider is CloudProvider) {
            uploadButon.visibility = View.GONE
        } else {
            uploadButon.visibility = View.VISIBLE
        }
    }


    /**
     * Starts again from the first page with the current filter.
     */
    fun refresh() {
        isPaging = false
        isFirstFetch = true
        fetchNextPage()
    }

    /**
     * Cancels any fetch in flight, then loads the first page, the next page by continuation, or
     * stops.
     */
    fun fetchNextPage() {
        cancellationTokenSource?.cancel()
        cancellationTokenSource = CancellationTokenSource()

        if (isFirstFetch) {
            // During pull-to-refresh the old items stay on screen until the new page arrives and
            // the callback clears them.
            if (!refreshLayout.isRefreshing) {
                medias.clear()
            }
            (gridView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
            fetchTask = provider.getMediaList(filter, cancellationTokenSource?.token)
        } else if (continuation != null) {
            fetchTask = provider.getMediaList(continuation, cancellationTokenSource?.token)
        } else {
            if (fetchTask == null) {
            }
            // With no continuation there is nothing more to load, so paging stops and the loading
            // cell is dropped; the last page is not appended again.
            isPaging = false
            (gridView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
            return
        }
        // Runs on the UI thread; a cancelled task adds nothing, but the refresh spinner is stopped
        // in every case.
        fetchTask?.continueWith({ task ->
            if (!task.isCancelled) {
                // Add all media
                val localMediaList = task.result
                if (localMediaList != null) {
                    continuation = localMediaList.continuation
                    // A full page is taken to mean more may follow: 25 items sets isPaging, 12
                    // clears it. If a full last page has no continuation, the next call takes the
                    // stop branch.
                    val pageSize = 25
                    isPaging = localMediaList.media.size == pageSize

                    // No longer fetching first time
                    isFirstFetch = false

                    // Refresh gridview
                    if (refreshLayout.isRefreshing) {
                        medias.clear()
                    }

                    medias.addAll(localMediaList.media)
                    (gridView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                }
            }

            // Stop spinner
            refreshLayout.isRefreshing = false
        }, Task.UI_THREAD_EXECUTOR)
    }

    /**
     * Rebuilds the adapter 100 ms later so the column count and width match the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Set up the grid adapter again after a short delay
        runDelayedOnUiThread(100, {
            setupGridAdapter()
        })
    }

    /**
     * Column width is the display width divided by the column count, for example 1080 / 3 = 360
     * px, and cells are square at that size.
     */
    private fun setupGridAdapter() {
        val numColumns = resources.getInteger(R.integer.browser_columns)
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val columnWidth = displayMetrics.widthPixels / numColumns
        gridView.numColumns = numColumns
        gridView.columnWidth = columnWidth
        gridView.adapter = GridAdapter(activity)
    }

    inner class GridAdapter(context: Context) : ArrayAdapter<Media>(context, 0) {

        /**
         * Adds one trailing loading cell while paging, before the first fetch, or while a fetch is
         * running; for example, 25 media while paging gives 26.
         */
        override fun getCount(): Int {
            if (isPaging || fetchTask == null || !fetchTask!!.isCompleted) {
                return medias.size + 1
            } else {
                return medias.size
            }
        }

        override fun getItem(i: Int): Media? {
            if (i < medias.size) {
                return medias[i]
            }
            return null
        }

        override fun getItemId(i: Int): Long {
            return 0
        }

        /**
         * The position just past the last media is the loading cell. A null or GridItem
         * convertView is replaced by an inflated loading view, and any other view is reused as is.
         */
        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View? {
            var output: View? = convertView
            if (i == medias.size) {
                if (convertView == null || convertView is GridItem) {
                    val loadingView = activity.inflateLayout(R.layout.manage_media_loading_item, viewGroup, false)
                    val layoutParams = AbsListView.LayoutParams(gridView.columnWidth, gridView.columnWidth)
                    loadingView.layoutParams = layoutParams
                    output = loadingView
                }
            } else {
                val item = if (convertView != null && convertView is GridItem) convertView else GridItem(activity)
                item.index = i

                val media = getItem(i)
                item.media = media

                // With a loading cell present, count - 2 is the last media cell; for example, with
                // 25 media and count 26, drawing position 24 requests the next page.
                if (fetchTask != null && fetchTask!!.isCompleted && isPaging && i == count - 2) {
                    fetchNextPage()
                }

                output = item

            }
            return output
        }

    }

}

/**
 * Reified form of getService, so the caller does not pass the class.
 */
private inline fun <reified T>ServiceBinder<T>.getService(): Task<T> {
    return this.getService(T::class.java)
}
