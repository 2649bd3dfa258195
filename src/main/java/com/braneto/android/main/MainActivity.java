/*
 * Hosts two tabs, an explore feed and a media manager, and switches between them by toggling
 * container visibility and swapping the action bar's custom view. onCreate loads shared storage on
 * a background thread while touches are blocked. It registers a camera discovery listener that
 * checks for camera updates and refreshes the connected icon, and it builds both action bars with
 * their filter popups. EventBus events show or hide the update icon, and they set a flag that the
 * next onResume consumes to open the files tab on camera media. Select mode on the files tab
 * slides the two bottom bars past each other.
 */
package com.braneto.android.main;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.analytics.BublHockeyApp;
import com.braneto.android.base.BublTaskActivity;
import com.braneto.android.bublcloud.MediaType;
import com.braneto.android.camera.CameraDiscoveryService;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.camera.CameraUpdateManager;
import com.braneto.android.camera.UpdateAvailableEvent;
import com.braneto.android.camera.UpdateUnavailableEvent;
import com.braneto.android.cameraConnection.CameraDetailActivity;
import com.braneto.android.cameraConnection.CameraUpdateActivity;
import com.braneto.android.cameraConnection.CameraUpdatedActivity;
import com.braneto.android.explore.FeedFragment;
import com.braneto.android.managemedia.ManageMediaFragment;
import com.braneto.android.mediaviewer.MediaActivity;
import com.braneto.android.model.CameraUpdate;
import com.braneto.android.model.ProviderType;
import com.braneto.android.onboarding.Onboarding;
import com.braneto.android.record.LastCaptureShowAllFilesEvent;
import com.braneto.android.record.RecordActivity;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.Provider;
import com.braneto.android.ui.SettingsActivity;
import com.braneto.android.util.NetworkFeatureBlocker;
import com.braneto.android.util.SVProgressHUD;
import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class MainActivity extends BublTaskActivity implements ManageMediaFragment.SelectModeListener {

    @InjectView(R.id.home_icon) ImageView homeIcon;
    @InjectView(R.id.home_dot) ImageView homeDot;
    @InjectView(R.id.files_icon) ImageView filesIcon;
    @InjectView(R.id.files_dot) ImageView filesDot;
    @InjectView(R.id.connected_icon) ImageView connectedIcon;
    @InjectView(R.id.bottom_bar) View bottomBar;
    @InjectView(R.id.files_bottom_bar) View filesBottomBar;
    @InjectView(R.id.explore_container) View exploreContainer;
    @InjectView(R.id.files_container) View filesContainer;
    @InjectView(R.id.shadow_bar) View shadowBar;

    /**
     * Found inside the explore action bar, so it can only be seen while that bar is the custom
     * view. The update events toggle it.
     */
    View updateIcon;

    /**
     * Both fragments come from the layout, and onCreate and onResume look them up again each time
     * they run.
     */
    ManageMediaFragment manageMediaFragment;
    FeedFragment exploreFragment;

    /**
     * Kept so that onDestroy removes the same instance that onCreate added.
     */
    CameraDiscoveryService.CameraDiscoveryServiceListener listener;

    /**
     * Set by LastCaptureShowAllFilesEvent and cleared by the next onResume after it opens the
     * files tab.
     */
    private boolean isLastCaptureShowAllFiles  = false;

    /**
     * used to avoid the camera screen to be opened twice.
     */
    private boolean recordViewInvoked = false;

    /**
     * Each bar is inflated once in onCreate. home() and files() swap them in as the action bar's
     * custom view.
     */
    View exploreActionBar;
    View filesActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Must come after setContentView, because the views are looked up in the activity's
        // content.
        ButterKnife.inject(this);

        // The incoming intent is copied with its extras and redirected to MediaActivity. Setup of
        // this activity still continues beneath it.
        if (getIntent().getBooleanExtra("deeplink", false)) {
            Intent deeplink = new Intent(getIntent());
            deeplink.setClass(this, MediaActivity.class);
            startActivity(deeplink);
        }

        // The HUD and the not-touchable flag are undone together in the continuation below.
        SVProgressHUD.showWithStatus(this, "Loading...");
        // block touches while the storage is loading.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The continuation runs on the UI thread because it touches the window. continueWith runs
        // even when the storage task fails, so touches are restored and the HUD is dismissed in
        // either case.
        Task.callInBackground(new Callable<BublStorage>() {
            public BublStorage call() throws Exception {
                return BublStorage.sharedInstance(MainActivity.this);
            }
        }).continueWith(new Continuation<BublStorage, Void>() {
            public Void then(Task<BublStorage> task) throws Exception {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                SVProgressHUD.dismiss(MainActivity.this);

                CloudProvider.getProvider(MainActivity.this);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        // These callbacks only need updateUI, which posts its work to the UI thread, so they can
        // be called from whichever thread discovery uses.
        listener = new CameraDiscoveryService.CameraDiscoveryServiceListener() {

            public void onCameraDiscovered(final CameraDiscoveryService.Camera camera) {
                // check if camera is up to date.
                final CameraUpdateManager cameraUpdateManager = new CameraUpdateManager(MainActivity.this, camera);
                cameraUpdateManager.checkForUpdateAvailable().continueWith(new Continuation<Void, Void>() {
                    public Void then(Task<Void> task) throws Exception {
                        if (task.isFaulted() && task.getError() instanceof CameraUpdateManager.CameraUpToDateException) {
                            Realm realm = Realm.getDefaultInstance();
                            // A stored CameraUpdate for this serial, together with an up-to-date
                            // camera, means the update was installed. The confirmation screen is
                            // shown once and the record is deleted so it does not appear again.
                            CameraUpdate update = realm.where(CameraUpdate.class).equalTo("serial", camera.getSerial()).findFirst();

                            if (update != null) {
                                // the camera has been updated since the update was recorded.
                                Intent intent = new Intent(MainActivity.this, CameraUpdatedActivity.class);
                                startActivity(intent);

                                // remove the update record
                                realm.beginTransaction();
                                update.deleteFromRealm();
                                realm.commitTransaction();
                            }

                            // Closes the instance opened for this callback, whether or not a
                            // record was found.
                            realm.close();
                        }
                        return null;
                    }
                });

                // Runs at once, without waiting for the update check to finish.
                updateUI();
            }

            public void onCameraLost(CameraDiscoveryService.Camera camera) {
                updateUI();
            }

            public void onCameraDisconnected(CameraProvider provider) {
                updateUI();
            }

            public void onCameraConnected(CameraProvider provider) {
                updateUI();
            }
        };
        CameraDiscoveryService.sharedInstance(this).addListener(listener);

        LayoutInflater inflater = LayoutInflater.from(this);
        exploreActionBar = inflater.inflate(R.layout.actionbar, null);
        exploreActionBar.findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        exploreActionBar.findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a title string and a site path.
                NetworkFeatureBlocker.openWebIfInternetIsAvailable(MainActivity.this,
                        getString(R.string.buy_a_braneto), "/braneto-buy-now");
            }
        });

        // Looked up after setContentView, since both fragments come from the inflated layout.
        FragmentManager fm = getFragmentManager();
        exploreFragment = (FeedFragment) fm.findFragmentById(R.id.explore_fragment);
        manageMediaFragment = (ManageMediaFragment) fm.findFragmentById(R.id.files_fragment);

        exploreActionBar.findViewById(R.id.filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ImageView dropdownIcon = (ImageView) exploreActionBar.findViewById(R.id.dropdown_icon);
                // The arrow shows its selected state while the popup is open. Both dismissing the
                // popup and picking an item restore it.
                dropdownIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_selected_icon));

                PopupMenu popup = new PopupMenu(MainActivity.this, exploreActionBar.findViewById(R.id.filter_button));
                popup.inflate(R.menu.filter);

                // force the popup menu to show its icons
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        try {
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                        break;
                    }
                }

                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        dropdownIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_icon));
                    }
                });

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        dropdownIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_icon));
                        TextView label = (TextView) exploreActionBar.findViewById(R.id.filter_label);

                        // The explore feed filters by the strings "photo" and "video", and null
                        // means no filter, labelled as featured. An unknown id returns false so
                        // the menu handles it.
                        switch (item.getItemId()) {
                            case R.id.photos:
                                label.setText(R.string.photos);
                                exploreFragment.setFilter("photo");
                                return true;
                            case R.id.video:
                                label.setText(R.string.videos);
                                exploreFragment.setFilter("video");
                                return true;
                            case R.id.all:
                                label.setText(R.string.featured);
                                exploreFragment.setFilter(null);
                                return true;
                            default:
                                return false;
                        }
                    }

                });
                popup.show();
            }

        });

        // Same layout pattern as the explore bar, but with select and close buttons that enter and
        // leave select mode.
        filesActionBar = inflater.inflate(R.layout.manage_media_actionbar, null);
        View settingsButton = filesActionBar.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);

            }
        });

        final View closeButton = filesActionBar.findViewById(R.id.close_button);
        View selectButton = filesActionBar.findViewById(R.id.select_button);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaBottomBar();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               hideMediaBottomBar();
            }
        });

        filesActionBar.findViewById(R.id.filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ImageView dropdownIcon = (ImageView) filesActionBar.findViewById(R.id.dropdown_icon);
                dropdownIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_selected_icon));

                // Uses the same icon-forcing popup as the explore bar. Here the filter is a
                // MediaType, and ALL is used instead of null.
                PopupMenu popup = new PopupMenu(MainActivity.this, filesActionBar.findViewById(R.id.filter_button));
                popup.inflate(R.menu.filter);

                // force the popup menu to show its icons
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        try {
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                        break;
                    }
                }

                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        dropdownIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_icon));
                    }
                });

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        dropdownIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_icon));
                        TextView label = (TextView) filesActionBar.findViewById(R.id.filter_label);

                        switch (item.getItemId()) {
                            case R.id.photos:
                                label.setText(R.string.photos);
                                manageMediaFragment.setFilter(MediaType.PHOTO);
                                return true;
                            case R.id.video:
                                label.setText(R.string.videos);
                                manageMediaFragment.setFilter(MediaType.VIDEO);
                                return true;
                            case R.id.all:
                                label.setText(R.string.show_all_media);
                                manageMediaFragment.setFilter(MediaType.ALL);
                                return true;
                            default:
                                return false;
                        }
                    }

                });
                popup.show();
            }
        });

        // Must be found before any update event arrives, because the event handlers use it
        // directly.
        updateIcon = exploreActionBar.findViewById(R.id.update_available);

        ActionBar actionBar = getActionBar();
        // The explore bar is the initial custom view. Tab switches replace it later.
        actionBar.setCustomView(exploreActionBar);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        updateUI();

        Onboarding.showOnboardingIfNotShownBefore(this);
        // Registered last and unregistered in onDestroy, so the event handlers run only while the
        // views above exist.
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus delivers onEvent on the posting thread, so this handler only sets a flag and does
     * no UI work.
     */
    public void onEvent(LastCaptureShowAllFilesEvent event) {
        isLastCaptureShowAllFiles = true;
    }

    /**
     * onEventMainThread handlers run on the main thread, so they can change view visibility.
     */
    public void onEventMainThread(UpdateAvailableEvent event) {
        updateIcon.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(UpdateUnavailableEvent event) {
        updateIcon.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The listener must be removed before the activity goes away, otherwise discovery keeps
        // calling into it.
        CameraDiscoveryService.sharedInstance(null).removeListener(listener);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The connected state is decided by the count of discovered cameras. For example, a count of 0
     * shows camera_disconnected, and a count of 1 or more shows camera_connected.
     */
    final void updateUI() {
        runOnUiThread(new Runnable() {

            public void run() {
                boolean isCameraConnected = CameraDiscoveryService.sharedInstance(MainActivity.this).getDiscoveredCameras().size() > 0;
                connectedIcon.setImageDrawable(getResources().getDrawable(isCameraConnected ? R.drawable.camera_connected : R.drawable.camera_disconnected));
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the icon for camera changes that happened while the activity was not in front.
        updateUI();
        BublHockeyApp.checkForCrashes(this);
        BublHockeyApp.registerForUpdates(this);

        FragmentManager fm = getFragmentManager();
        // Looked up again so the fields point to the fragments that are currently attached.
        exploreFragment = (FeedFragment) fm.findFragmentById(R.id.explore_fragment);
        manageMediaFragment = (ManageMediaFragment) fm.findFragmentById(R.id.files_fragment);


        if (isLastCaptureShowAllFiles) {
            // open the files tab on the camera's media.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    manageMediaFragment.setPreferredProviderTabOnAppear(ProviderType.CAMERA);
                    files();
                }
            });

            isLastCaptureShowAllFiles = false;
        }
    }

    protected void onPause() {
        super.onPause();
        // Pairs with registerForUpdates in onResume.
        BublHockeyApp.unregisterForUpdates();
    }

    /**
     * The files bar moves up by its own height, for example -120 for a 120-pixel bar, while the
     * main bar moves down out of view. A ViewPropertyAnimator keeps its listener, so setting it to
     * null stops showExploreBottomBar's margin listener from firing here.
     */
    public void showMediaBottomBar() {
        manageMediaFragment.setSelectMode(true);
        filesBottomBar.animate().translationY(-filesBottomBar.getHeight());
        bottomBar.animate().translationY(bottomBar.getHeight()).setListener(null);
    }

    /**
     * Both bars return to their resting position. The listener is cleared for the same reason as
     * in showMediaBottomBar.
     */
    public void hideMediaBottomBar() {
        bottomBar.animate().translationY(0).setListener(null);
        filesBottomBar.animate().translationY(0);
        manageMediaFragment.setSelectMode(false);
    }

    /**
     * After the bar has slid in, the explore container gets a bottom margin equal to the height of
     * the bar's first child, so the content is not covered.
     */
    public void showExploreBottomBar() {
        bottomBar.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // make room for the bottom bar once it is shown.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exploreContainer.getLayoutParams();
                params.setMargins(0, 0, 0, ((ViewGroup) bottomBar).getChildAt(0).getHeight());
                exploreContainer.setLayoutParams(params);
            }
        });
    }

    /**
     * The margin is removed first so the content fills the space while the bar slides down by its
     * full height.
     */
    public void hideExploreBottomBar() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exploreContainer.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        exploreContainer.setLayoutParams(params);
        bottomBar.animate().translationY(bottomBar.getHeight()).setListener(null);
    }

    @OnClick(R.id.camera_button)
    public void showCameraScreen() {
        // The check and set happen under one lock, so a second call within the 500 ms window
        // returns at once. The delayed task below clears the flag whichever branch is taken.
        synchronized (this) {
            if (recordViewInvoked) {
                return;
            }

            recordViewInvoked = true;
        }

        CameraDiscoveryService discovery = CameraDiscoveryService.sharedInstance(this);
        CameraDiscoveryService.Camera camera = discovery.getDiscoveredCamera();

        // With no camera found, the detail screen opens. A mandatory update opens the update
        // screen instead of connecting.
        if (camera == null) {
            Intent intent = new Intent(MainActivity.this, CameraDetailActivity.class);
            startActivity(intent);
        } else if (camera.getUpdateType() == CameraDiscoveryService.Camera.UpdateType.MANDATORY) {
            Intent intent = new Intent(MainActivity.this, CameraUpdateActivity.class);
            startActivity(intent);
        } else {
            final Task<CameraProvider> task = discovery.connect(camera);
            // Only a connection that has finished without a fault within 250 ms leads to
            // recording. For example, a connect that takes 100 ms opens RecordActivity, while one
            // still pending at 250 ms opens the detail screen even if it succeeds later.
            Task.delay(250).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> delayTask) throws Exception {
                    if (task.isCompleted() && !task.isFaulted()) {
                        Intent intent = new Intent(MainActivity.this, RecordActivity.class);

                        Provider provider = task.getResult();
                        // The connected provider goes to RecordActivity through the intent's
                        // extras.
                        BublProviderUtils.createBundleWithProvider(provider, intent);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, CameraDetailActivity.class);
                        startActivity(intent);
                    }

                    return null;
                }
            });
        }

        Task.delay(500).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // allow opening again after half a second.
                synchronized (MainActivity.this) {
                    recordViewInvoked = false;
                }

                return null;
            }
        });
    }

    @OnClick(R.id.home_button)
    public void home() {
        // Dismisses any HUD still showing, such as the loading one from onCreate.
        SVProgressHUD.dismiss(this);

        homeIcon.setImageDrawable(getResources().getDrawable(R.drawable.home_selected));
        homeDot.setVisibility(View.VISIBLE);
        filesIcon.setImageDrawable(getResources().getDrawable(R.drawable.media_unselected));
        filesDot.setVisibility(View.INVISIBLE);


        // Tapping home while explore is already shown only scrolls the feed to the top. Otherwise
        // the containers, fragment visibility callbacks and action bar are all switched together.
        if (exploreContainer.getVisibility() == View.VISIBLE) {
           exploreFragment.scrollToTop();
        } else {
            exploreContainer.setVisibility(View.VISIBLE);
            filesContainer.setVisibility(View.GONE);
            exploreFragment.didBecomeVisible();
            manageMediaFragment.didBecomeInvisible();
            getActionBar().setCustomView(exploreActionBar);
        }

        // The shadow bar shows only on the files tab.
        shadowBar.setVisibility(View.GONE);
    }

    @OnClick(R.id.files_button)
    public void files() {
        homeIcon.setImageDrawable(getResources().getDrawable(R.drawable.home_unselected));
        homeDot.setVisibility(View.INVISIBLE);
        filesIcon.setImageDrawable(getResources().getDrawable(R.drawable.media_selected));
        filesDot.setVisibility(View.VISIBLE);

        // Switching to the files tab makes this activity the select-mode listener again each time.
        // Tapping files while the tab is already shown scrolls the grid back to the first item.
        if (filesContainer.getVisibility() == View.GONE) {

           manageMediaFragment.setSelectModeListener(this);
           exploreContainer.setVisibility(View.GONE);
           filesContainer.setVisibility(View.VISIBLE);
           exploreFragment.didBecomeInvisible();
           manageMediaFragment.didBecomeVisible();
           getActionBar().setCustomView(filesActionBar);
        } else {
            manageMediaFragment.getGridView().smoothScrollToPosition(0);
        }

        shadowBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode, then returns from files to explore, and only after that
        // falls through to the default behaviour. The null check covers a missing files fragment.
        if (manageMediaFragment != null && manageMediaFragment.isSelectMode()) {
            hideMediaBottomBar();
        } else if (filesContainer.getVisibility() == View.VISIBLE) {
            home();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the fragment when it changes mode itself, so the bottom bars stay in step with it.
     */
    @Override
    public void didEnterSelectMode() {
        showMediaBottomBar();
    }

    @Override
    public void didExitSelectMode() {
        hideMediaBottomBar();
    }
}
