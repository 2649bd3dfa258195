/*
 * Runtime error that carries the response message and a numeric code.
 */
package com.braneto.android.bublcloud

class NetworkErrorException(val responseMessage : String, val code: Int) : RuntimeException(responseMessage) {
}
