package app.net

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that puts the given User-Agent header on each request.
 */
class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // Put the custom User-Agent on the request
        val request = original.newBuilder()
            .header("User-Agent", userAgent)
            .build()

        return chain.proceed(request)
    }
}
