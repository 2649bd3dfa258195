/*
 * States a transfer can hold, stored by name in TransferInProgress.
 */
package com.braneto.android.model

enum class TransferStatus {
    DEFAULT,
    WAITING,
    DOWNLOADING,
    UPLOADING,
    PROCESSING,

    READY,
    FAILED,
    CANCELLED
}
