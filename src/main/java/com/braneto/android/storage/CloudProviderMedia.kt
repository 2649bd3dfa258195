/*
 * Cloud media item whose cloud id comes from the registered CloudProvider, falling back to its
 * local UUID.
 */
package com.braneto.android.storage

class CloudProviderMedia(val cloudProvider: CloudProvider): Media(cloudProvider) {

    fun getCloudUuidString(): String {
        return CloudProvider.getProvider(getProvider().settings.context).getCloudUuidString(this)
                 ?: getUUID().toString()
    }
}
