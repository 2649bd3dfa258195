/*
 * Data class event that carries one CameraDiscoveryService camera, compared by value.
 */
package com.braneto.android.camera

public data class UpdateAvailableEvent(val camera: CameraDiscoveryService.Camera)
