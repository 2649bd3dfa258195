/*
 * Supplies rendered thumbnails for media. A hit in the LRU cache, keyed by media UUID, returns an
 * already completed task. A miss queues a fetch-then-render chain on one background thread and
 * returns a pending task, which later gets the bitmap (then cached) or the error.
 */
package com.braneto.android.thumbnails

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import bolts.Task
import bolts.TaskCompletionSource
import com.braneto.android.storage.BublStorage
import com.braneto.android.storage.Media
import java.util.UUID
import java.util.concurrent.Executors

// Cache size and entry sizes are measured in kilobytes
val thumbnailCache = object : LruCache<UUID, Bitmap>(1024 * 20) {
    // Sizes are whole kilobytes: a 100x100 ARGB_8888 bitmap of 40000 bytes counts as 39 of the
    // 20480 allowed.
    override fun sizeOf(key: UUID, bitmap: Bitmap): Int {
        return bitmap.byteCount / 1024
    }
}

val thumbnailExecutor = Executors.newSingleThreadExecutor()

fun Media.getRenderedThumbnail(context: Context): Task<Bitmap> {
  val thumbnail = thumbnailCache[this.uuid]
  return if (thumbnail != null) {
    Task.forResult(thumbnail)
  } else {
    val tcs = TaskCompletionSource<Bitmap>()
    thumbnailExecutor.execute {
      BublStorage.sharedInstance().cache.getThumbnail(context, this).onSuccessTask {
        BublStorage.sharedInstance().getThumbnailRenderer().renderThumbnail(it.result, this)
      }.continueWith {
        if (it.isFaulted) tcs.setError(it.error) else {
          tcs.setResult(it.result)
          thumbnailCache.put(uuid, it.result)
        }
      }
    }
    tcs.task
  }
}
