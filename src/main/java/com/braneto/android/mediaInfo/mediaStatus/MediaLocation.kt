package com.braneto.android.mediaInfo.mediaStatus

import android.content.Context
import com.braneto.android.R
import com.braneto.android.camera.CameraProvider
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.InternalProvider
import com.braneto.android.storage.Provider

/**
 * The class to retain information about the media's location.
 *
 * a) Is it on the device?
 * b) Is it on the cloud?
 * c) Is it on the camera?
 *
 */
class MediaLocation {

    companion object {
        @JvmStatic
        fun getDisplayNameForProvider(context: Context, providerType: Int): String {
            // Only the cloud type and 8 get their own names; every other type, including unknown
            // ones, falls back to index 0 rather than failing.
            return context.getString(when (providerType) {
                CloudProvider.PROVIDER_TYPE -> providerDisplayNameArray[1]
                CameraProvider.PROVIDER_TYPE -> providerDisplayNameArray[2]
                else -> providerDisplayNameArray[0]
            })
        }

        /**
         * Order matters: getDisplayNameForProvider reads index 0 as the default, index 1 for the
         * cloud type and index 2 for type 8.
         */
        @JvmStatic
        val providerDisplayNameArray : Array<Int> = arrayOf(
            R.string.my_device,
            R.string.bubl_cloud,
            R.string.braneto)
    }

    /**
     * Providers that the media exists on.
     */
    var providers:MutableList<Provider> = arrayListOf()

    /**
     * No longer used.
     */
    private var numberOfLocations : Int = 0
    /**
     * True if local provider exists in the media's providers list.
     */
    private var isOnDevice : Boolean = false
    /**
     * True if cloud provider exists in the media's providers list.
     */
    private var isOnCloud : Boolean = false
    /**
     * True if camera provider exists in the media's providers list.
     */
    private var isOnCamera : Boolean = false
    /**
     * The local provider for the media, if it exists.
     */
    private var internalProvider : InternalProvider? = null
    /**
     * The cloud provider for the media, if it exists.
     */
    private var cloudProvider : CloudProvider? = null
    /**
     * The camera provider for the media, if it exists.
     */
    private var cameraProvider : CameraProvider? = null

    /**
     * Sets the media's camera provider.
     *
     * @param cameraProvider the media's camera provider.
     */
    fun setCameraProvider(cameraProvider: CameraProvider?) {
        this.cameraProvider = cameraProvider
    }

    /**
     * Returns the media's camera provider if it exists.
     *
     * @return the media's camera provider.
     */
    fun getCameraProvider() : CameraProvider? {
        // Looks in providers, not in the stored field. The first entry with type 8 wins. If there
        // is none, or that entry is not a CameraProvider, the result is null because as? does not
        // throw.
        return this.providers.filter { it.providerType == CameraProvider.PROVIDER_TYPE }.firstOrNull() as? CameraProvider
    }

    /**
     * Sets the media's cloud provider.
     *
     * @param cloudProvider the media's cloud provider.
     */
    fun setCloudProvider(cloudProvider: CloudProvider?) {
        this.cloudProvider = cloudProvider
    }

    /**
     * Returns the media's cloud provider if it exists.
     *
     * @return the media's cloud provider.
     */
    fun getCloudProvider() : CloudProvider? {
        // The first cloud-type entry wins, and the result is null when the type is absent or the
        // cast fails.
        return this.providers.filter { it.providerType == CloudProvider.PROVIDER_TYPE }.firstOrNull() as? CloudProvider
    }

    /**
     * Sets the media's local provider.
     *
     * @param internalProvider the media's local provider.
     */
    fun setInternalProvider(internalProvider: InternalProvider?) {
        this.internalProvider = internalProvider
    }

    /**
     * Returns the media's local provider if it exists.
     *
     * @return the media's local provider.
     */
    fun getInternalProvider() : InternalProvider? {
        // Type 1 is treated as local here. The first match wins, and the result is null when it is
        // absent or not an InternalProvider.
        return this.providers.filter { it.providerType == InternalProvider.ProviderType }.firstOrNull() as? InternalProvider
    }

    /**
     * Sets the media's number of locations.
     *
     * @param numberOfLocations the media's number of locations.
     */
    fun setNumberOfLocations(numberOfLocations: Int) {
        this.numberOfLocations = numberOfLocations
    }

    /**
     * Returns the media's number of locations.
     *
     * @return the media's number of locations.
     */
    fun getNumberOfLocations(): Int {
        // Counts entries in providers, so two entries of the same type count as 2, and an empty
        // list gives 0.
        return providers.size
    }

    /**
     * Sets true if media is on camera.
     *
     * @param isOnCamera the media's camera value.
     */
    fun setOnCamera(isOnCamera: Boolean) {
        this.isOnCamera = isOnCamera
    }

    /**
     * Returns true if media is on camera.
     *
     * @return the media's camera value.
     */
    fun isOnCamera(): Boolean {
        return existsOnProvider(CameraProvider.PROVIDER_TYPE)
    }

    /**
     * Sets true if media is on cloud.
     *
     * @param isOnCloud the media's cloud value.
     */
    fun setOnCloud(isOnCloud: Boolean) {
        this.isOnCloud = isOnCloud
    }

    /**
     * Returns true if media is on cloud.
     *
     * @return the media's cloud value.
     */
    fun isOnCloud(): Boolean {
        return existsOnProvider(CloudProvider.PROVIDER_TYPE)
    }

    /**
     * Sets true if media is on local provider.
     *
     * @param isOnDevice the media's local value.
     */
    fun setOnDevice(isOnDevice: Boolean) {
        this.isOnDevice = isOnDevice
    }

    /**
     * Returns true if media is on local provider.
     *
     * @return the media's local value.
     */
    fun isOnDevice(): Boolean {
        return existsOnProvider(InternalProvider.ProviderType)
    }

    /**
     * Returns true if media exists on provider with type provided by
     * type parameter.
     *
     * @param type the type of provider to be checked for the media.
     * @return the media's existence value on the provider requested.
     */
    fun existsOnProvider(type : Int): Boolean {
        // True when at least one entry matches the type, and false for an empty list.
        return this.providers.filter { it.providerType == type }.size > 0
    }

}
