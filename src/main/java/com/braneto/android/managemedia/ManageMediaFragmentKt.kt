package com.braneto.android.managemedia

import bolts.Task

import com.braneto.android.networkservice.ServiceBinder

/**
 * Reified T supplies the Class argument, so callers name only the type.
 */
private inline fun <reified T>ServiceBinder<T>.getService(): Task<T> {
    return this.getService(T::class.java)
}
