/*
 * Data class event that carries one CameraDiscoveryService camera, compared by value.
 */
package com.braneto.android.camera

public data class UpdateUnavailableEvent(val camera: CameraDiscoveryService.Camera)
