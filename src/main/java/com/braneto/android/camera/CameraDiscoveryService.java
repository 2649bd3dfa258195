package com.braneto.android.camera;

import android.content.Context;

import bolts.Task;

import com.braneto.android.R;
import com.braneto.android.notificationsystem.BublNotificationManager;
import com.braneto.android.scarlet.OscClient;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.Provider;
import com.braneto.android.util.NetworkConnectionMonitor;
import com.braneto.android.util.Preferences;

import de.greenrobot.event.EventBus;

import io.socket.SocketIO;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Allows simple camera discovery on the Android client by checking for braneto access points.
 *
 */
public class CameraDiscoveryService {

    public static class Camera {
        public enum UpdateType {
            NONE,
            OPTIONAL,
            MANDATORY
        }

        private String serial;
        private String name;
        private String host;
        private int port;
        private boolean isNode;
        private UpdateType updateType;

        public Camera(String serial, String name, String host, int port) {
            super();
            this.serial = serial;
            this.name = name;
            this.host = host;
            this.port = port;
            this.isNode = false;
            this.updateType = UpdateType.NONE;
        }

        public int getPort() {
            return port;
        }

        public String getSerial() {
            return serial;
        }

        public String getName() {
            return name;
        }

        public String getHost() {
            return host;
        }

        public boolean isNode() {
            return isNode;
        }

        /**
         * Marking a camera as a node forces a MANDATORY update. Clearing the flag leaves
         * updateType unchanged.
         */
        public void setNode(boolean value) {
            isNode = value;
            if (isNode) {
                updateType = UpdateType.MANDATORY;
            }
        }

        public UpdateType getUpdateType() {
            return updateType;
        }

        public void setUpdateType(UpdateType updateType) {
            this.updateType = updateType;
        }

        /**
         * All four fields must match. discoveredCameras.contains and remove rely on this, so a
         * camera seen again with a different SSID counts as a new one.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Camera) {
                Camera c = (Camera)o;
                return (serial.equals(c.serial) &&
                        name.equals(c.name) &&
                        host.equals(c.host) &&
                        c.port == port);
            } else {
                return super.equals(o);
            }
        }

        /**
         * Returns a new OscClient object using the discovered Camera's IP and port
         *
         * @return OscClient
         */
        public OscClient getClient() {
            return new OscClient(getHost(), getPort());
        }

        /**
         * Returns a new SocketIO object using the discovered Camera's IP and port 3000
         *
         * @return SocketIO
         */
        public SocketIO getSocket() {
            try {
                // The socket always uses port 3000, whatever the camera's port field holds.
                return new SocketIO(String.format("http://%s:%d", host, 3000));
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public interface CameraDiscoveryServiceListener {
        void onCameraDiscovered(Camera camera);
        void onCameraLost(Camera camera);
        void onCameraConnected(CameraProvider cameraProvider);
        void onCameraDisconnected(CameraProvider cameraProvider);
    }

    private final List<CameraDiscoveryServiceListener> listeners = new ArrayList<CameraDiscoveryServiceListener>();
    private final List<Camera> discoveredCameras = new ArrayList<Camera>();
    private Context context;

    private static CameraDiscoveryService sharedInstance = null;

    /**
     * This is a singleton, call sharedInstance and do not create your own version.
     */
    private CameraDiscoveryService(Context context) {
        this.context = context;
        // The current network is checked once before the receiver is registered, so a camera that
        // is already joined is found when the service is created.
        networkChanged();
        NetworkConnectionMonitor.registerNetworkChangeReceiver((Context ctx, final boolean isConnected) ->
                CameraDiscoveryService.this.networkChanged());
    }

    /**
     * Will return the shared instance of CameraDiscoveryService, will create one internally if it
     * is not found.
     *
     * @param context A context to allow us to check for networks
     *
     * @return the shared instance
     */
    public static CameraDiscoveryService sharedInstance(Context context) {
        // Only the first caller's context is kept for the life of the singleton.
        if (sharedInstance == null) {
            sharedInstance = new CameraDiscoveryService(context);
        }
        return sharedInstance;
    }

    public void addListener(CameraDiscoveryServiceListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(CameraDiscoveryServiceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public List<Camera> getDiscoveredCameras() {
        // This returns the live list, not a copy, so changes to it alter discovery state.
        return discoveredCameras;
    }

    public Camera getDiscoveredCamera() {
        // Returns null when no camera has been discovered.
        return discoveredCameras.size() > 0 ? discoveredCameras.get(0) : null;
    }

    /**
     * Called on network change event and resolves whether or not a braneto is disconnected
     * or connected.
     */
    private synchronized void networkChanged() {
        // check if we're on a braneto access point
        final Camera braneto = branetoAP();
        if (braneto != null) {
            discoverCamera(braneto);
        } else {
            // we might have been connected
            if (discoveredCameras.size() > 0) {
                // Only the first discovered camera is dropped on each network change.
                loseCamera(discoveredCameras.get(0));
            }
        }
    }

    /**
     * If this client is connected to a braneto access point, then this method will return the Camera object
     *
     * @return Camera object if currently connected to an AP, otherwise null
     */
    private Camera branetoAP() {
        String ssid = NetworkConnectionMonitor.getWifiNetworkSSID(context);
        // This is a substring test, so any SSID containing "Braneto_" qualifies.
        if (ssid != null && ssid.contains("Braneto_")) {
            String macAddress = NetworkConnectionMonitor.getWifiNetworkMacAddress(context);
            // The MAC is lowercased with colons removed so it can match
            // CameraProvider.getMacAddress. For example, "AA:BB:CC:01:02:03" becomes
            // "aabbcc010203".
            macAddress = macAddress.replace(":", "");
            macAddress = macAddress.toLowerCase();

            // Every access point camera gets the same fixed host and port 80, unless the
            // "camera-address" preference ("host:port") names another, such as a stand-in camera.
            String address = Preferences.getString(context, "camera-address");
            if (address != null) {
                int colon = address.lastIndexOf(':');
                return new Camera(macAddress, ssid, address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            }
            return new Camera(macAddress, ssid, CameraProvider.HOST, CameraProvider.PORT);
        }
        return null;
    }

    /**
     * If we've already connected then we should have an existing CameraProvider object. Fetch it
     * from the storage system and return it.
     *
     * @param camera The Camera to check for
     *
     * @return CameraProvider contains existing CameraProvider or null
     */
    private synchronized CameraProvider existingCameraProvider(Camera camera) {
        // 8 is the camera provider type
        final Collection<Provider> providers = BublStorage.sharedInstance(context).providersForType(CameraProvider.PROVIDER_TYPE);
        // Every provider of type 8 is cast to CameraProvider and matched by MAC address against
        // the camera serial.
        for (Provider p : providers) {
            final CameraProvider cp = (CameraProvider) p;
            if (cp.getMacAddress().equals(camera.getSerial())) {
                return cp;
            }
        }
        return null;
    }

    /**
     * Build or return the existing CameraProvider object for the passed in Camera.
     *
     * @return CameraProvider
     */
    private synchronized CameraProvider cameraProvider(Camera camera) {
        CameraProvider cameraProvider = existingCameraProvider(camera);
        if (cameraProvider == null) {
            cameraProvider = new CameraProvider(context, camera.getName(), camera.getSerial());
            // The new provider is stored so later lookups return it instead of creating another.
            BublStorage.sharedInstance(context).addProvider(cameraProvider);
        }
        return cameraProvider;
    }

    /**
     * Explicitly connect to a camera at its host:port.
     *
     * @return Task
     */
    public synchronized Task<CameraProvider> connect(Camera camera) {
        final CameraProvider cp = cameraProvider(camera);
        // A connect failure skips onSuccess and reaches continueWithTask. That step posts the
        // notice and returns the same task, so the caller still sees the fault.
        return cp.connect(camera.getHost(), camera.getPort())
                .onSuccess(task -> cp)
                .continueWithTask(task -> {
                    if (task.isFaulted()) {
                        BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(
                                context.getString(R.string.notification_camera_connection_failed));
                    }
                    return task;
                });
    }

    /**
     * Used by the networkChanged event to see if a braneto has been found
     */
    protected synchronized void discoverCamera(Camera camera) {
        // An equal camera that is already listed is ignored, so a repeated network event does not
        // reconnect or notify again.
        if (!discoveredCameras.contains(camera)) {
            discoveredCameras.add(camera);
            CameraProvider cameraProvider = cameraProvider(camera);
            if (cameraProvider != null) {
                cameraProvider.connectHint(camera.getHost(), camera.getPort());
            }

            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(
                    context.getString(R.string.notification_camera_connection_completed));

            CameraUpdateManager updateManager = new CameraUpdateManager(context, camera);
            // Listeners are told after the update check ends, whether or not it failed.
            // UpdateAvailableEvent is posted only on success.
            updateManager.checkForUpdateAvailable()
                .continueWith(task -> {
                    synchronized(listeners) {
                        for (CameraDiscoveryServiceListener listener : listeners) {
                            listener.onCameraDiscovered(camera);
                        }
                    }

                    if (!task.isFaulted()) {
                        EventBus.getDefault().post(new UpdateAvailableEvent(camera));
                    }

                    return null;
                });

        }
    }

    /**
     * Used by the network changed and connection methods to determine that a camera we were
     * using has become disconnected.
     */
    protected synchronized void loseCamera(Camera camera) {
        if (discoveredCameras.contains(camera)) {
            discoveredCameras.remove(camera);
            // Only an existing provider is looked up, so losing a camera never creates one.
            CameraProvider cameraProvider = existingCameraProvider(camera);
            if (cameraProvider != null) {
                cameraProvider.disconnect();
            }

            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(
                    context.getString(R.string.notification_camera_connection_lost));
            for (CameraDiscoveryServiceListener listener : listeners) {
                listener.onCameraLost(camera);
            }

            EventBus.getDefault().post(new UpdateUnavailableEvent(camera));
        }
    }

    public synchronized void notifyConnection(CameraProvider provider) {
        for (CameraDiscoveryServiceListener listener : listeners) {
            listener.onCameraConnected(provider);
        }
    }

    public synchronized void notifyDisconnection(CameraProvider provider) {
        // The network is re-checked first. If the access point is gone, the camera is dropped
        // before listeners hear of the disconnect; if it is still joined, discoverCamera does
        // nothing.
        networkChanged();
        for (CameraDiscoveryServiceListener listener : listeners) {
            listener.onCameraDisconnected(provider);
        }
    }
}
