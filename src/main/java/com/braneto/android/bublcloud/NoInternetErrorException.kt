/*
 * Runtime error whose response message is also its exception message.
 */
package com.braneto.android.bublcloud

class NoInternetErrorException(val responseMessage: String) : RuntimeException(responseMessage) {
}
