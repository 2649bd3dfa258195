/*
 * Holds a media file's size, resolution and video length, and formats each for display.
 */
package com.braneto.android.storage

data class MediaMetadata (
  var fileSize: Double = 0.0,
  var resolution: Size = Size(3030, 3040),
  // video length in seconds
  var videoLength: Int = 0
)

fun MediaMetadata.fileSizeFormatted(): String {
  return when {
    // Zero or negative sizes read as "Streaming"; otherwise bytes become megabytes, e.g. 3145728
    // gives "3.00 MB".
    fileSize <= 0 -> "Streaming"
    else -> "${(fileSize / 1024 / 1024).format(2)} MB"
  }
}

fun MediaMetadata.videoLengthFormatted(): String {
  // For example, 125 seconds gives "02:05"; minutes never roll over into hours.
  return String.format("%02d:%02d", videoLength / 60, videoLength % 60)
}

fun MediaMetadata.resolutionFormatted(): String {
  return String.format("%dx%d", resolution.width, resolution.height)
}

fun Double.format(digits: Int) = java.lang.String.format("%.${digits}f", this)
