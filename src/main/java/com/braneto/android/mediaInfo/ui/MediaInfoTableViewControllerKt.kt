@file:JvmName("MediaInfoTableViewControllerKt")

package com.braneto.android.mediaInfo.ui

import com.braneto.android.storage.AlbumsProvider
import com.braneto.android.storage.CloudProvider

/**
 * Without a model this is always false.
 */
fun MediaInfoTableViewController.isMediaOnCloud(): Boolean {
    model?.let {
        return it.media.provider.providerType == CloudProvider.PROVIDER_TYPE ||
                it.media.provider.providerType == 6 ||
                it.media.provider.providerType == AlbumsProvider.PROVIDER_TYPE
    }

    return false
}
