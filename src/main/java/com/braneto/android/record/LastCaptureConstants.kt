/*
 * Holds the result extra key and its possible string values for the last-capture screen's result.
 */
package com.braneto.android.record

class LastCaptureConstants {
    companion object {
        val resultKey = "resultKey"
        val resultDeletedRecentMedia = "deletedRecentMedia"
        val resultOpenAllFiles = "openAllFiles"
    }
}
