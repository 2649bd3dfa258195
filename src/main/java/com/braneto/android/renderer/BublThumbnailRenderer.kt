/*
 * Turns media images into small thumbnail bitmaps and returns each result as a bolts Task
 * completed through a TaskCompletionSource. createThumbnail decodes a stream and scales it to a
 * square, and renderThumbnail passes a bitmap to one of two renderers. Square bitmaps go to the
 * multiplex renderer with calibration metadata, and other bitmaps go to the equirect renderer
 * without it. renderImageTask hops to a background thread, queues the drawing on the chosen
 * renderer and completes when the framed image comes back.
 */
package com.braneto.android.renderer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import bolts.Task
import bolts.TaskCompletionSource
import com.braneto.android.calibration.model.CalibrationMetadata
import com.braneto.android.calibration.parser.BublExifReader
import com.braneto.android.storage.Media
import com.braneto.android.util.BublQueue
import com.braneto.android.util.BublUtil
import java.io.InputStream

class BublThumbnailRenderer {

    /**
     * Renderer output edge in pixels; createThumbnail scales to twice this, 512 by 512.
     */
    val kSize: Int = 256

    protected var queue: BublQueue
    protected var multiplexRenderer: BublRenderer
    protected var equirectRenderer: BublRenderer
    protected var multiplexRenderTasks: MutableList<Task<Any>> = arrayListOf()
    protected var equirectRenderTasks: MutableList<Task<Any>> = arrayListOf()

    init {
        // Both renderers and the decode in createThumbnail post their work to this one queue.
        queue = BublQueue.createSerial()
        multiplexRenderer = BublRenderer(kSize, kSize, queue, null)
        multiplexRenderer.skipEquirect = true
        // Offsets are added to the renderer's starting angles: PI/20 is 9 degrees of longitude and
        // 3*PI/20 is 27 degrees of latitude, the same for both renderers.
        multiplexRenderer.longitude += (Math.PI / 20).toFloat()
        multiplexRenderer.latitude += (3 * Math.PI / 20).toFloat()
        equirectRenderer = BublRenderer(kSize, kSize, queue, null)
        equirectRenderer.skipEquirect = false
        equirectRenderer.equirectInput = true
        equirectRenderer.longitude += (Math.PI / 20).toFloat()
        equirectRenderer.latitude += (3 * Math.PI / 20).toFloat()
    }

    fun createThumbnail(stream: InputStream): Task<Bitmap> {
        val tcs = TaskCompletionSource<Bitmap>()
        queue.async(object : BublQueue.Callback {
            override fun invoke() {
                val options = BitmapFactory.Options()
                options.inSampleSize = 2
                val original = BitmapFactory.decodeStream(stream, null, options)
                if (original != null) {
                    val scale = Bitmap.createScaledBitmap(original, 2 * kSize, 2 * kSize, true)
                    original.recycle()
                    tcs.setResult(scale)
                } else {
                    tcs.setError(null)
                }
            }
        })
        return tcs.task
    }

    fun renderThumbnail(image: Bitmap, media: Media): Task<Bitmap> {
        val tcs = TaskCompletionSource<Bitmap>()
        // Squareness alone picks the path: a 512x512 bitmap from createThumbnail goes to the
        // multiplex renderer, and a 1024x512 one goes to the equirect renderer.
        val isImageMultiplex = image.width == image.height
        val renderer = if (isImageMultiplex) multiplexRenderer else equirectRenderer
        val renderTasks = if (isImageMultiplex) multiplexRenderTasks else equirectRenderTasks
        val calibrationMetadata = if (isImageMultiplex) BublExifReader.metadataForMedia(media) else null
        // Copies the render's result or error into tcs, and returns the continuation so the next
        // queued render waits until this one is reported.
        fun startRender(): Task<Any> {
            return renderImageTask(renderer, image, calibrationMetadata).continueWith<Any> { task ->
                if (task.isFaulted) {
                    tcs.setError(task.error)
                } else {
                    tcs.setResult(task.result)
                }
            }
        }
        // Renders for one renderer run one at a time in call order. Each new render is chained
        // after the last queued task, and a chained render drops the oldest entry before it
        // starts. The list is changed under its lock: a chained render starts on the thread
        // that completed the one before.
        synchronized(renderTasks) {
            // With nothing pending, the render starts at once.
            if (renderTasks.size == 0) {
                renderTasks.add(startRender())
            } else {
                val task = renderTasks.last().continueWithTask {
                    synchronized(renderTasks) { renderTasks.removeAt(0) }
                    startRender()
                }
                renderTasks.add(task)
            }
        }
        return tcs.task
    }

    fun renderImageTask(renderer: BublRenderer, image: Bitmap, metadata: CalibrationMetadata?): Task<Bitmap> {
        val tcs = TaskCompletionSource<Bitmap>()
        Task.callInBackground {
            renderer.async(object : BublQueue.Callback {
                override fun invoke() {
                    renderer.fillInputTexture(image)
                    // Scale and inversion are set on every call because each renderer object is
                    // reused across thumbnails.
                    renderer.scale = 2f / 5f
                    // Media without metadata renders as not inverted.
                    renderer.invertedInput = metadata?.isInvertedInput() ?: false
                    renderer.render()
                    renderer.frameImageAsync(object : BublUtil.Method1<Bitmap> {
                        override fun invoke(thumbnail: Bitmap) {
                            tcs.setResult(thumbnail)
                        }
                    })
                }
            })
        }
        return tcs.task
    }
}
