/*
 * Produces a texture for a landscape file name, either from a fresh enough cached copy or from the
 * landscape host over HTTP. The download runs on OkHttp's threads. Every outcome is posted to the
 * main looper, where finishWith or errorFinish completes the task. A downloaded file is written to
 * the cache only when it decodes as an image, so a bad response is never cached. Cancelling drops
 * the call and any result already posted.
 */
package download

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import app.net.HttpClientFactory
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask
import yo.lib.gl.Renderer
import yo.lib.mp.model.YoModel

/** Loads a texture file from the landscape server; the file is kept in the cache and reused for cacheMs. */
class TextureDownloadTask(renderer: Renderer, private val fileName: String, private val cacheMs: Long) : TextureTask() {
    /**
     * Files sit under textures/ in the app cache directory, keyed by their file name alone.
     */
    private val file = File(renderer.context.cacheDir, "textures/$fileName")
    private val handler = Handler(Looper.getMainLooper())
    private var call: Call? = null

    override fun doStart() {
        // With cacheMs 60000, a file written 30 s ago is decoded from disk, and one 90 s old is
        // fetched again.
        if (file.isFile && System.currentTimeMillis() - file.lastModified() < cacheMs) {
            finishWith(decode(file.readBytes()))
            return
        }
        val url = "http://landscape." + YoModel.getRootDomain() + "/" + fileName
        call = client.newCall(Request.Builder().url(url).build()).apply {
            enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response; a non-2xx status yields null bytes and an HttpError
                    // carrying that status.
                    val bytes = response.use { if (it.isSuccessful) it.body()!!.bytes() else null }
                    if (bytes == null) return post { errorFinish(HttpError(response.code(), "Texture load failed", url)) }
                    val texture = decode(bytes)
                    if (texture != null) {
                        // The textures directory is created on the first write.
                        file.parentFile!!.mkdirs()
                        file.writeBytes(bytes)
                    }
                    post { finishWith(texture) }
                }

                override fun onFailure(call: Call, e: IOException) = post { errorFinish(RsError("loadError", "Texture load failed", e.message)) }
            })
        }
    }

    private fun post(block: () -> Unit) {
        handler.post(block)
    }

    private fun decode(bytes: ByteArray): MpTexture? {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return MpTexture(bitmap.width, bitmap.height, pixels)
    }

    private fun finishWith(texture: MpTexture?) {
        // A task that was cancelled before the posted result runs ignores it.
        if (!isRunning) return
        if (texture == null) return errorFinish(RsError("decodeError", "Not an image", fileName))
        this.texture = texture
        done()
    }

    override fun doCancel() {
        call?.cancel()
        // Clears every pending post on this task's own handler, so a result queued before the
        // cancel is not delivered.
        handler.removeCallbacksAndMessages(null)
    }

    private companion object {
        val client by lazy { HttpClientFactory.newBuilder().build() }
    }
}
