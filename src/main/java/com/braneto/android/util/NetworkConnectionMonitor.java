package com.braneto.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.braneto.android.bublcloud.RegionManager;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Relays system connectivity broadcasts as local broadcasts and keeps one process-wide cached flag
 * for whether the cloud endpoint answered.
 */
public class NetworkConnectionMonitor extends BroadcastReceiver {

    static final String TAG = "NetworkConnectionMonitor";
    static final String NETWORK_STATUS_CHANGED_KEY = "NetworkStatusChangedKey";
    static final String INTERNET_STATUS_CHANGED_KEY = "InternetStatusChangedKey";

    private static LocalBroadcastManager notifications;
    private static boolean initialized = false;
    private static boolean internetAvailable;

    /**
     * Initializes the network connection monitor.
     * @param context application context
     * @param callback callback called after the internet availability is checked
     */
    public static void initializeMonitor(final Context context, final NetworkConnectionCallback callback) {

        // Only the first call has effect; later calls return at once and their callback is never
        // invoked.
        if (initialized) { return; }

        // The flag is set before the check starts, so a call made during the first check does not
        // start a second one.
        initialized = true;
        // notifications must be set before checkInternetAvailable, whose completion step
        // broadcasts through it.
        notifications = LocalBroadcastManager.getInstance(context);

        // Check internet availability in the beginning
        checkInternetAvailable(context, callback);
    }

    /**
     * Returns true if the internet is available, otherwise false.
     */
    public static boolean isInternetAvailable() {

        // Returns the result of the last completed check, false before any has finished; it does
        // not probe.
        return internetAvailable;
    }

    /**
     * Returns whether the network connection monitor has been initialized.
     */
    public static boolean isInitialized() {

        return initialized;
    }

    /**
     * Registers a broadcast receiver to get notifications about internet availability.
     * @param callback the method to invoke when an internet availability change occurs
     * @return receiver (broadcast receiver that was created)
     */
    public static BroadcastReceiver registerInternetChangeReceiver(final NetworkConnectionCallback callback) {

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // The callback reports the cached flag, not a new check.
                if (callback == null) { return; }

                callback.invoke(context, isInternetAvailable());
            }
        };

        // Before initialization the receiver is returned but not registered, so it never fires.
        if (notifications != null) {
            notifications.registerReceiver(receiver, new IntentFilter(INTERNET_STATUS_CHANGED_KEY));
        }

        return receiver;
    }

    /**
     * Registers a broadcast receiver to get notifications about network connectivity
     * @param callback the method to invoke when a network change occurs
     * @return receiver (broadcast receiver that was created)
     */
    public static BroadcastReceiver registerNetworkChangeReceiver(final NetworkConnectionCallback callback) {

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (callback == null) { return; }

                callback.invoke(context, isInternetAvailable());
            }
        };

        // Requires initializeMonitor to have run first, as notifications is used without a null
        // check.
        notifications.registerReceiver(receiver, new IntentFilter(NETWORK_STATUS_CHANGED_KEY));

        return receiver;
    }

    /**
     * Unregisters a broadcast receiver.
     * @param receiver the broadcast receiver
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {

        // Same precondition as registerNetworkChangeReceiver.
        notifications.unregisterReceiver(receiver);
    }

    /**
     * Returns whether the network is available.
     * @param context the application context
     * @return true if the network is available, otherwise false
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null;
    }

    /**
     * Returns whether a Wi-Fi network is connected.
     * @param context the application context
     * @return true if a Wi-Fi network is connected, otherwise false
     */
    public static boolean isWifiNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifiNetInfo != null && wifiNetInfo.isConnected();
    }

    /**
     * Returns the SSID of the connected network.
     * @param context the application context
     * @return the SSID of the connected network
     */
    public static String getWifiNetworkSSID(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiNetInfo != null) {
            if (wifiNetInfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                    return wifiInfo.getSSID();
                }
            }
        }

        return null;
    }

    /**
     * Returns the MAC address of the connected network.
     * @param context the application context
     * @return the MAC address of the connected network
     */
    public static String getWifiNetworkMacAddress(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiNetInfo != null) {
            if (wifiNetInfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // The BSSID is the access point's hardware address, not this device's.
                if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getBSSID())) {
                    return wifiInfo.getBSSID();
                }
            }
        }

        return null;
    }

    /**
     * Starts asynchronously checking for whether the internet is available.
     * @param context application context
     * @param callback method to invoke when the operation completes
     */
    public static void checkInternetAvailable(final Context context, final NetworkConnectionCallback callback) {

        // Without an active network the result is decided at once on the calling thread, and the
        // internet-change broadcast goes out as after a probe.
        if (!isNetworkAvailable(context)) {
            internetAvailable = false;
            if (callback != null) {
                callback.invoke(context, false);
            }
            if (notifications != null) {
                notifications.sendBroadcast(new Intent(INTERNET_STATUS_CHANGED_KEY));
            }
            return;
        }

        // Probe the cloud URL with a HEAD request and a short connect timeout
        RegionManager.getBublCloudUrl(context)
                .onSuccess(new Continuation<URL, Boolean>() {

                    @Override
                    public Boolean then(Task<URL> task) throws Exception {

                        URL url = task.getResult();

                        // This runs on the background executor, since opening a connection on the
                        // UI thread is not allowed.
                        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                        urlc.setRequestMethod("HEAD");
                        // The 1500 ms limit applies to connecting only.
                        urlc.setConnectTimeout(1500);
                        urlc.connect();
                        // Only a 200 response counts; any other status, including a redirect,
                        // marks the internet unavailable.
                        boolean reachable = urlc.getResponseCode() == 200;
                        internetAvailable = reachable;

                        if (internetAvailable) {
                            // The returned task is not awaited, so the check completes without it.
                            RegionManager.getBublWebUrl(context);
                        }

                        return reachable;
                    }
                }, Task.BACKGROUND_EXECUTOR)
                .continueWith(new Continuation<Boolean, Object>() {

                    @Override
                    public Object then(Task task) throws Exception {

                        // continueWith runs even when the URL lookup or the probe threw; either
                        // failure, such as a connect timeout, counts as no internet.
                        if (task.isFaulted()) {
                            internetAvailable = false;
                        }

                        // Callback and broadcast run on the UI thread, after the flag has its
                        // final value.
                        if (callback != null) {
                            callback.invoke(context, internetAvailable);
                        }

                        notifications.sendBroadcast(new Intent(INTERNET_STATUS_CHANGED_KEY));

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (notifications != null) {
            // The network broadcast goes out before the new check starts, so its receivers read
            // the previous cached flag; the internet broadcast follows once the check completes.
            notifications.sendBroadcast(new Intent(NETWORK_STATUS_CHANGED_KEY));
        }

        // The check broadcasts through notifications, so this path expects initializeMonitor to
        // have run.
        checkInternetAvailable(context, null);
    }

    public interface NetworkConnectionCallback {

        /**
         * Called on the UI thread for completed checks, or on the caller's thread when no network
         * is active.
         */
        void invoke(Context context, boolean internetAvailable);
    }
}
