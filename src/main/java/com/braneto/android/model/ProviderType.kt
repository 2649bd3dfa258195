/*
 * Maps a storage provider's type value to one of four cases. Camera, cloud and internal types
 * match their provider constants, and any other type becomes NONE.
 */
package com.braneto.android.model

import com.braneto.android.camera.CameraProvider
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.InternalProvider
import com.braneto.android.storage.Provider

enum class ProviderType {
    NONE, CLOUD, INTERNAL, CAMERA;


    companion object {
        @JvmStatic
        fun fromProvider(provider: Provider): ProviderType {
            return when(provider.providerType) {
                CameraProvider.PROVIDER_TYPE -> CAMERA
                CloudProvider.PROVIDER_TYPE -> CLOUD
                InternalProvider.ProviderType -> INTERNAL
                else -> NONE
            }
        }
    }
}
