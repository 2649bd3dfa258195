package com.braneto.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.view.inputmethod.InputMethodManager;

import com.braneto.android.R;
import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.customviews.NoInternetFragment;
import com.braneto.android.login.WebViewActivity;
import com.crashlytics.android.Crashlytics;

import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one registered activity, its no-internet fragment and its network receiver in static
 * fields, so only one activity is covered at a time.
 */
public class NetworkFeatureBlocker {
    private static String fragmentTag = "noInternetFragment";
    private static NoInternetFragment noInternetFragment;
    private static Activity activity;
    private static BroadcastReceiver networkChangeReceiver;
    /**
     * A single background thread that runs the delayed keyboard-hiding retries, so they never run
     * on the UI thread.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();


    public static void openWebIfInternetIsAvailable(final Activity activity, final String title, final String pathLeaf) {
        runIfInternetIsAvailable(activity, () -> {
            try {
                WebViewActivity.openWebViewActivity(activity, title, new URL(RegionManager.INSTANCE.getBublWebUrl(), pathLeaf).toString());
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        });
    }

    /**
     * Without internet, the function is dropped and a dialog is shown on the UI thread. With
     * internet, it runs at once on the caller's thread.
     */
    public static void runIfInternetIsAvailable(final Activity activity, final Runnable function) {
        if (!NetworkConnectionMonitor.isInternetAvailable()) {
            activity.runOnUiThread(() -> {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.internet_popup_unavailable_title);
                alert.setMessage(R.string.internet_popup_unavailable_content);
                alert.setNeutralButton(R.string.internet_popup_unavailable_action_ok, null);
                alert.show();
            });
        } else {
            function.run();
        }
    }

    /**
     * Registers an activity so that a no-internet fragment is shown over it while there is no network connection,
     * and starts listening for network changes.
     *
     * @param activity Activity for which network related features must be hidden when there is no network connection.
     */
    public static void registerActivityToFeatureBlocker(final Activity activity) {
        // Registering the same activity again skips the fragment setup; the receiver is replaced
        // below, the earlier one unregistered.
        if (NetworkFeatureBlocker.activity != activity) {
            NetworkFeatureBlocker.activity = activity;
            FragmentManager fragmentManager = NetworkFeatureBlocker.activity.getFragmentManager();
            // Reuses a fragment already added under this tag, so the activity never gets a second
            // copy.
            noInternetFragment = (NoInternetFragment) fragmentManager.findFragmentByTag(fragmentTag);
            if (noInternetFragment == null) {
                noInternetFragment = new NoInternetFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // android.R.id.content places the fragment over the activity's whole content view.
                fragmentTransaction.add(android.R.id.content, noInternetFragment, fragmentTag);
                fragmentTransaction.commit();
            }
        }
        NetworkConnectionMonitor.unregisterReceiver(networkChangeReceiver);
        networkChangeReceiver = NetworkConnectionMonitor.registerInternetChangeReceiver((context, internetAvailable) -> updateActivityView());
        // Applies the current state at once instead of waiting for the first network change.
        updateActivityView();
    }


    /**
     * Clears the registered activity and stops listening for network changes.
     */
    public static void unregisterActivityFromFeatureBlocker() {
        noInternetFragment = null;
        // updateActivityView and hideSoftKeyboard read this field, so they need a new registration
        // after this.
        activity = null;
        NetworkConnectionMonitor.unregisterReceiver(networkChangeReceiver);
    }


    /**
     * Shows or hides the no-internet fragment depending on NetworkConnectionMonitor.isInternetAvailable().
     */
    private static void updateActivityView() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (NetworkConnectionMonitor.isInternetAvailable()) {
            fragmentTransaction.hide(noInternetFragment);
        } else {
            fragmentTransaction.show(noInternetFragment);
            // One attempt now plus up to 3 retries 500 ms apart, about 1.5 s in all.
            hideSoftKeyboard(3);
        }
        fragmentTransaction.commit();
    }


    /**
     * Hides the soft keyboard. If no view has focus yet, retries every 500 ms; numberOfAttempts determines how many
     * more times it is tried.
     *
     * @param numberOfAttempts attempt count
     */
    public static void hideSoftKeyboard(int numberOfAttempts) {
        // Without a focused view there is no window token to pass, so it waits and tries again.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } else if (numberOfAttempts > 0) {
            Runnable task = () -> hideSoftKeyboard(numberOfAttempts - 1);
            worker.schedule(task, 500, TimeUnit.MILLISECONDS);
        }
    }
}
