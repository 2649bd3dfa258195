/*
 * Shows a scrolling feed of media rows that pages its content from a Provider. onCreateView binds
 * the views, installs the adapter and falls back to an experiences provider when none was set.
 * didBecomeVisible, reached from onResume, watches connectivity and either refetches or just
 * redraws. fetchItems loads the first page or the next one through the stored continuation, sorts
 * it newest first and appends it, and the adapter asks for the next page when its last real row is
 * bound. The fetch callback and the adapter share items, fetchTask and fetchContinuation, while
 * scroll callbacks render rows and run a parallax effect on one row.
 */
package com.braneto.android.explore;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Point;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.braneto.android.R;
import com.braneto.android.base.BublApplication;
import com.braneto.android.bublcloud.MediaType;
import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.login.LoginActivity;
import com.braneto.android.main.MainActivity;
import com.braneto.android.main.VisibilityListener;
import com.braneto.android.mediaviewer.MediaActivity;
import com.braneto.android.notificationsystem.BublNotificationManager;
import com.braneto.android.storage.AlbumsProvider;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.ExperiencesProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.storage.MediaList;
import com.braneto.android.storage.Provider;
import com.braneto.android.util.BublBolts;
import com.braneto.android.util.BublUtil;
import com.braneto.android.util.NetworkConnectionMonitor;
import com.braneto.android.util.SVProgressHUD;
import com.braneto.android.util.ShareIntent;
import com.crashlytics.android.Crashlytics;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedFragment extends ListFragment implements AbsListView.OnScrollListener, FeedItem.ExploreFeedItemDelegate, VisibilityListener {
    /**
     * Set through setProvider before the view is created; otherwise onCreateView picks one.
     */
    protected Provider provider;
    protected List<Media> items;
    protected Task fetchTask;
    /**
     * Opaque token for the next page. When it is null, the next fetch starts from the first page
     * with the type filter, and the adapter shows no paging row.
     */
    protected Object fetchContinuation;
    /**
     * Set by refreshItems; when that fetch completes, a new adapter is installed instead of
     * notifying the existing one.
     */
    protected boolean isInitialFetch = false;
    /**
     * Only "photo" and "video" narrow the type; null or any other string fetches all types.
     */
    protected String filter = null;
    protected Display display;
    protected URL previousBwsUrl;
    @InjectView(R.id.refresh_layout)
    protected SwipeRefreshLayout refreshLayout;
    @InjectView(R.id.no_internet_view)
    View noInternetView;
    protected BroadcastReceiver receiver;

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public FeedFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        ButterKnife.inject(this, rootView);
        setListAdapter(new ExploreFeedAdapter());
        // Items survive the view being recreated, so the list is only created when missing.
        if (items == null) {
            items = new ArrayList<Media>();
        }

        if (provider == null) {
            // Reuses the first registered experiences provider; a new one is registered so later
            // lookups find the same instance.
            Provider prov = BublUtil.collectionFirst(BublStorage.sharedInstance(getActivity()).providersForType(ExperiencesProvider.ProviderType));
            if (prov == null) {
                prov = new ExperiencesProvider(getActivity());
                BublStorage.sharedInstance(getActivity()).addProvider(prov);
            }
            provider = prov;
        }
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(() -> refreshItems());
        }


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list view exists only after onCreateView, so the scroll listener is attached here.
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        didBecomeVisible();
    }

    @Override
    public void didBecomeVisible() {
        if (!NetworkConnectionMonitor.isInitialized()) {
            // The first visible call initializes the monitor with a callback; later calls check
            // the current state directly.
            NetworkConnectionMonitor.initializeMonitor(getActivity(), (context, isReachable) -> {
                handleInternetConnectivity();
            });
        } else {
            handleInternetConnectivity();
        }
        // Kept so didBecomeInvisible can unregister this same receiver.
        receiver = NetworkConnectionMonitor.registerInternetChangeReceiver((context, isReachable) -> {
            handleInternetConnectivity();
        });
        display = getActivity().getWindowManager().getDefaultDisplay();
        // previousBwsUrl is null until the first didBecomeInvisible (or while no address is known),
        // so the first visit fetches; afterwards a different URL object refetches and anything else
        // only redraws.
        if (previousBwsUrl == null || RegionManager.INSTANCE.getBublCloudUrl() != previousBwsUrl) {
            refreshItems();
        } else {
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            // The 1 ms post lets the list lay out its children after the notify, because rendering
            // and parallax read the child views.
            getListView().postDelayed(() -> {
                renderItems();
                startParallaxView();
            }, 1);
        }
    }

    private void handleInternetConnectivity() {
        if (getActivity() != null) {
            // Connectivity callbacks may come off the UI thread, so the view change is posted to
            // it; nothing happens once the fragment is detached.
            getActivity().runOnUiThread(() -> {
                if (!NetworkConnectionMonitor.isInternetAvailable()) {
                    noInternetView.setVisibility(View.VISIBLE);
                } else {
                    noInternetView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        didBecomeInvisible();
    }

    @Override
    public void didBecomeInvisible() {
        stopParallaxView();
        NetworkConnectionMonitor.unregisterReceiver(receiver);
        // Compared in the next didBecomeVisible to decide between a refetch and a redraw.
        previousBwsUrl = RegionManager.INSTANCE.getBublCloudUrl();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes buffered HTTP cache entries to the file system when the fragment stops.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
        // Visits each visible child, with the count given by last minus first, inclusive. For
        // example, positions 3 to 6 give i = 0..3, which is four children. Each FeedItem has its
        // media detached.
        for (int i = 0; i <= getListView().getLastVisiblePosition() - getListView().getFirstVisiblePosition(); i++) {
            View childView = getListView().getChildAt(i);
            if (childView instanceof FeedItem) {
                ((FeedItem) childView).setMedia(null);
            }
        }
    }

    public void fetchItems() {
        MediaType typeFilter = MediaType.ALL;
        if (filter == null) {
            typeFilter = MediaType.ALL;
        } else if (filter.equals("photo")) {
            typeFilter = MediaType.PHOTO;
        } else if (filter.equals("video")) {
            typeFilter = MediaType.VIDEO;
        }
        Task<MediaList<Media>> task;
        // A pending continuation takes precedence; the type filter is only passed when starting
        // from the first page.
        if (fetchContinuation != null) {
            task = provider.getMediaList(fetchContinuation);
        } else {
            task = provider.getMediaList(typeFilter);
        }
        // The callback runs on the UI thread because it updates views and the adapter.
        this.fetchTask = task.continueWith(newTask -> {
            // A failed fetch keeps the list as it was and stops the spinner.
            if (newTask.isFaulted()) {
                refreshLayout.setRefreshing(false);
                return null;
            }
            // An unfiltered album feed shows the album's title in the action bar label.
            if (filter == null && provider instanceof AlbumsProvider) {
                TextView titleView = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.filter_label);
                titleView.setText(((AlbumsProvider) provider).getAlbum().getTitle());
            }
            // The first page replaces the list, and continuation pages append to it.
            if (fetchContinuation == null) {
                items = new ArrayList<Media>();
            }
            MediaList<Media> mediaList = newTask.getResult();
            List<Media> medias = mediaList.getMedia();
            // Sorts newest first within this page only. For example, timestamps 5, 9, 7 become 9,
            // 7, 5. Pages are appended, so the order across pages comes from the provider.
            Collections.sort(medias, (media1, media2) -> media2.getTimestamp().compareTo(media1.getTimestamp()));
            items.addAll(medias);
            // A null continuation ends paging, because the adapter then neither adds the paging
            // row nor requests more.
            fetchContinuation = mediaList.getContinuation();
            if (isInitialFetch) {
                isInitialFetch = false;
                setListAdapter(new ExploreFeedAdapter());
                // Errors while rendering or starting parallax are logged to Crashlytics instead of
                // propagating.
                getListView().postDelayed(() -> {
                    try {
                        renderItems();
                        startParallaxView();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }, 1);
            } else {
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                getListView().postDelayed(() -> renderItems(), 1);
            }
            refreshLayout.setRefreshing(false);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected void refreshItems() {
        // The flag is set even when detached; in that case nothing is fetched and it stays set for
        // the next refresh.
        isInitialFetch = true;
        if (getActivity() != null) {
            // Clearing the continuation makes fetchItems start again from the first page.
            fetchContinuation = null;
            fetchItems();
        }
    }

    public void setFilter(String filter) {
        // Compares by reference, so passing a different String object triggers a refresh even when
        // the text is equal.
        if (this.filter != filter) {
            // The spinner is turned off by the fetch callback.
            refreshLayout.setRefreshing(true);
            this.filter = filter;
            refreshItems();
        }
    }

    public void scrollToTop() {
        // Jumps to the first row, then renders once the list has laid out the new children.
        getListView().setSelectionAfterHeaderView();
        getListView().postDelayed(() -> renderItems(), 1);
    }

    @Override
    public void exploreFeedItemSelected(Media media) {
        Intent mediaLoaderIntent = new Intent(getActivity(), MediaActivity.class);
        // The media is packed into the intent so MediaActivity can load it.
        BublProviderUtils.createBundleWithMedia(media, mediaLoaderIntent);
        startActivity(mediaLoaderIntent);
    }

    @Override
    public void exploreFeedShareButtonPressed(Media media) {
        startActivity(Intent.createChooser(ShareIntent.getShareIntent(getActivity(), media), "Share via"));
    }

    @Override
    public void onMore(Media media) {
        // The dialog is attached to the application's current activity.
        AlertDialog.Builder alert = new AlertDialog.Builder(BublApplication.getInstance().getCurrentActivity());

        alert.setTitle(R.string.report);
        alert.setMessage(R.string.report_as_inappropriate);
        alert.setPositiveButton(R.string.report, (di, button) -> {
            // Only an authorized user can report; anyone else is sent to the login screen.
            if (CloudProvider.getProvider(getActivity()).isAuthorized()) {
                SVProgressHUD.showWithStatus(getActivity(), getString(R.string.reporting));
                CloudProvider.getProvider(getActivity()).reportMedia(media)
                    .continueWith(task -> {
                        SVProgressHUD.dismiss(getActivity());
                        if (task.isFaulted()) {
                            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(getString(R.string.reporting_failed));
                        } else {
                            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(getString(R.string.content_reported));
                        }
                        return null;
                    });
            } else {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });

        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    private int previousY = 0;
    private int scrollY = 0;
    private int scrollingDirection = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View child = view.getChildAt(0);
        if (child != null) {
            // Estimates the scroll offset as the first visible position times the first child's
            // height, minus that child's top. For example, position 2, height 400 and top -50 give
            // 850. The estimate is exact only while rows share that height.
            scrollY = -child.getTop() + view.getFirstVisiblePosition() * child.getHeight();
            if (previousY != scrollY) {
                // A falling offset means moving toward the top (1), a rising one means moving down
                // (-1), and no change gives 0.
                if (previousY > scrollY) {
                    scrollingDirection = 1;
                } else {
                    scrollingDirection = -1;
                }
                previousY = scrollY;
            } else {
                scrollingDirection = 0;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change stops the parallax; it restarts only once scrolling is idle,
        // after the rows are rendered.
        stopParallaxView();
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            renderItems();
            startParallaxView();
        }
        if (getActivity() instanceof MainActivity) {
            // Moving up shows the bottom bar and moving down hides it; direction 0 leaves it
            // unchanged.
            if (scrollingDirection == 1) {
                ((MainActivity) getActivity()).showExploreBottomBar();
            } else if (scrollingDirection == -1) {
                ((MainActivity) getActivity()).hideExploreBottomBar();
            }
        }
    }


    /**
     * Render visible items
     */
    protected void renderItems() {
        for (int i = 0; i <= getListView().getLastVisiblePosition() - getListView().getFirstVisiblePosition(); i++) {
            View childView = getListView().getChildAt(i);
            // The null check covers positions whose child is not laid out yet.
            if (childView != null && childView instanceof FeedItem) {
                ((FeedItem) childView).render();
            }
        }
    }

    /**
     * The single row currently running parallax, kept so stopParallaxView can end it.
     */
    FeedItem parallaxView;

    protected void startParallaxView() {
        View childView = getListView().getChildAt(0);
        if (childView != null) {
            // If the first child's bottom sits above the list's mid-height, the second child is
            // used. For example, a list 1000 px tall and a bottom at 400 select child 1.
            if (childView.getBottom() < getListView().getHeight()/2) {
                childView = getListView().getChildAt(1);
            }
            if (childView != null && childView instanceof FeedItem) {
                parallaxView = (FeedItem) childView;
                parallaxView.startParallax();
            }
        }
    }

    protected void stopParallaxView() {
        if (parallaxView != null) {
            parallaxView.stopParallax();
            parallaxView = null;
        }
    }

    protected class ExploreFeedAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Adds one row for the paging indicator while a next-page fetch runs, or for the
            // fetching/empty placeholder when there are no items. For example, 10 items with page
            // two loading give 11, and 0 items give 1.
            int ret = items.size();
            if ((BublBolts.inProgress(fetchTask) && fetchContinuation != null) || ret == 0) {
                ret += 1;
            }
            return ret;
        }

        @Override
        public Object getItem(int i) {
            // Only valid for positions below items.size(); the extra indicator row is never looked
            // up here.
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View viewHolder;
            Point size = new Point();
            display.getSize(size);
            if (i < items.size()) {
                // Binding the last real row requests the next page; the in-progress check keeps a
                // second request from starting while one runs.
                if (!BublBolts.inProgress(fetchTask) && fetchContinuation != null && i == items.size() - 1) {
                    fetchItems();
                }
                FeedItem item;
                // Only an existing FeedItem is reused; a recycled placeholder is replaced by a new
                // FeedItem.
                if (view != null && view instanceof FeedItem) {
                    item = ((FeedItem) view);
                    viewHolder = view;
                } else {
                    item = new FeedItem(getActivity());
                    viewHolder = item;
                }

                item.setDelegate(FeedFragment.this);
                item.setShowAuthor(getActivity() instanceof MainActivity);
                item.setMedia((Media) getItem(i));
                // Each media row spans the display width and three quarters of its height. For
                // example, 1920 px gives 1440.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(size.x, (int) Math.round(size.y * 0.75));
                item.setLayoutParams(params);
            } else if (items.size() == 0) {
                RelativeLayout pagingView;
                // With no items, the single row fills the whole display and shows either the
                // fetching layout or the empty layout.
                if (BublBolts.inProgress(fetchTask)) {
                    pagingView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.explore_feed_fetching, null, false);
                } else {
                    pagingView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.explore_feed_empty, null, false);
                }
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(size.x, size.y);
                pagingView.setLayoutParams(params);
                viewHolder = pagingView;
            } else {
                // Otherwise this is the trailing paging row, 200 px tall, shown while the next
                // page loads.
                RelativeLayout pagingView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.explore_feed_paging, null, false);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(size.x, 200);
                pagingView.setLayoutParams(params);
                viewHolder = pagingView;
            }
            return viewHolder;
        }
    }

}
