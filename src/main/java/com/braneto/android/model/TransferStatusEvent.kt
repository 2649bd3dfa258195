/*
 * Posted on EventBus when a transfer's status changes, identified by UUID.
 */
package com.braneto.android.model

import java.util.UUID

data class TransferStatusEvent(val uuid: UUID) {
}
