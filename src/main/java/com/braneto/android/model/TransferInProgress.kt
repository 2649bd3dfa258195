/*
 * Exposes the string fields of TransferInProgress as typed enums by storing each value's name.
 * valueOf throws IllegalArgumentException for a stored string that matches no case. Only the
 * status setter posts a TransferStatusEvent, and it needs uuid to parse with UUID.fromString.
 */
@file:JvmName("TransferInProgressKt")

package com.braneto.android.model

import de.greenrobot.event.EventBus
import java.util.UUID

var TransferInProgress.status: TransferStatus
    get() {
        return TransferStatus.valueOf(statusString)
    }
    set(status) {
        statusString = status.name
        // emit change event
        EventBus.getDefault().post(TransferStatusEvent(uuid = UUID.fromString(uuid)))
    }

var TransferInProgress.fromProvider: ProviderType
    get() {
        return ProviderType.valueOf(fromProviderString)
    }
    set(provider) {
        fromProviderString = provider.name
    }

var TransferInProgress.toProvider: ProviderType
    get() {
        return ProviderType.valueOf(toProviderString)
    }
    set(provider) {
        toProviderString = provider.name
    }
