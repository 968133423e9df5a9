/*
 * Sends text as a JSON POST body on OkHttp and hands the response text to the base task. doStart
 * or doRetry calls load, which checks the internet lock, builds the request with the task's
 * headers and enqueues it. OkHttp's callback then posts each outcome to the main thread. There,
 * onLoadSuccess and onLoadError end the task unless it was cancelled. activeCall holds the call in
 * flight for doCancel, and the response body passes through ResponseBodyWrapper by way of this
 * client's interceptor.
 */
package app.net

import support.Logger as AppLog
import core.ErrorReporter
import rs.lib.mp.thread.ThreadManager as ThreadHub
import locale.Localization as Strings
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import java.io.IOException

class AndroidPostTextTask(
    url: String,
    text: String
) : BaseTextHttpTask(url, text) {

    private var activeCall: Call? = null
    /**
     * Each task builds its own client so that its interceptor can call this instance's
     * interceptResponse.
     */
    private val httpClient: OkHttpClient = HttpClientFactory.newBuilder().run {
        addInterceptor { chain -> interceptResponse(chain) }
        build()
    }

    private fun interceptResponse(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalResponse = chain.proceed(request)
        val body = checkNotNull(originalResponse.body())
        // checkNotNull fails when the response has no body; otherwise the body is swapped for the
        // wrapper.
        return originalResponse.newBuilder().body(ResponseBodyWrapper(this, body)).build()
    }

    private fun load(manual: Boolean) {
        ThreadHub.main().clear()
        // Nothing is sent while access is locked, and the task fails at once.
        if (InternetAccess.isLocked()) {
            val error = RsError("internetAccessLocked", "Update error")
            error.setDetails("InternetAccessLocked")
            errorFinish(error)
            return
        }

        // The body is always labelled as JSON, whatever the text holds; OkHttp encodes the string
        // as UTF-8 when the media type names no charset.
        val mediaType = MediaType.parse("application/json")
        val body = RequestBody.create(mediaType, text)

        // A malformed URL or header makes the builder throw IllegalArgumentException, which is
        // reported with the URL and ends the task with an error.
        val request = try {
            val builder = Request.Builder().url(url)
            headers.forEach { (name, value) -> builder.addHeader(name, value) }
            builder.post(body).build()
        } catch (e: IllegalArgumentException) {
            ErrorReporter.setValue("url", url)
            ErrorReporter.report(e)
            errorFinish(RsError(e, e.message))
            return
        }

        val call = httpClient.newCall(request)
        // Stored for doCancel; each retry overwrites it.
        activeCall = call

        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The early returns inside use still close the response.
                response.use { r ->
                    if (!r.isSuccessful) {
                        val error = HttpError(r.code(), Strings.get("Update error"), r.message())
                        ThreadHub.main().post { errorFinish(error) }
                        return
                    }
                    // Unlike the GET task, a missing body is passed on as null rather than
                    // failing; a body that breaks off while read fails as a load error.
                    val text = try {
                        r.body()?.string()
                    } catch (e: IOException) {
                        ThreadHub.main().post { onLoadError(e) }
                        return
                    }
                    ThreadHub.main().post { onLoadSuccess(text) }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Cancelling the call also lands here, and onLoadError ignores it once isCancelled
                // is set.
                ThreadHub.main().post { onLoadError(e) }
            }
        })
    }

    private fun onLoadSuccess(text: String?) {
        // Text posted before a cancel but run after it is dropped.
        if (isCancelled) return
        deliverText(text)
        done()
    }

    private fun onLoadError(e: IOException) {
        if (isCancelled) return
        // Being offline at failure time gives noConnection, otherwise loadError, and both carry
        // the exception message as details.
        if (!NetworkStatus.isConnected) {
            errorFinish(RsError("noConnection", Strings.get("No connection"), e.message))
        } else {
            errorFinish(RsError("loadError", Strings.get("Update error"), e.message))
        }
    }

    override fun doCancel() {
        // This runs before the call is cancelled, matching the start of load.
        ThreadHub.main().clear()
        activeCall?.cancel()
    }

    override fun doRetry(isManual: Boolean) {
        AppLog.debug("AndroidPostTextTask.doRetry(), url=${url}")
        load(isManual)
    }

    override fun doStart() {
        load(manual)
    }

    // Response body whose source is read through a wrapping source.
    private class ResponseBodyWrapper(private val host: AndroidPostTextTask, private val responseBody: ResponseBody) : ResponseBody() {

        /**
         * An empty ForwardingSource forwards all reads as they are.
         */
        private fun wrapSource(source: Source): Source = object : ForwardingSource(source) {}

        override fun contentType(): MediaType? = responseBody.contentType()
        override fun contentLength(): Long = responseBody.contentLength()

        /**
         * The source is created once on first use, so repeated source() calls share one buffer and
         * no read-ahead bytes are lost.
         */
        private val bufferedSource: BufferedSource by lazy {
            val source: Source = wrapSource(responseBody.source())
            Okio.buffer(source)
        }

        override fun source(): BufferedSource = bufferedSource
    }
}
