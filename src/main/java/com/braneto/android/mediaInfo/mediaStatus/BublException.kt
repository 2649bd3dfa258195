/*
 * Exception that carries an integer code and a message, which is also passed to the base Exception
 * so getMessage returns it.
 */
package com.braneto.android.mediaInfo.mediaStatus

class BublException(val code: Int, val detailedMessage: String):
    Exception(detailedMessage) {
}
