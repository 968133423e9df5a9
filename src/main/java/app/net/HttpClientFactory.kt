/*
 * Gives OkHttp client builders with a UserAgentInterceptor for USER_AGENT already added.
 */
package app.net

import okhttp3.OkHttpClient

object HttpClientFactory {
    const val USER_AGENT = "YoWeather/1.0 (Android)"

    fun newBuilder(): OkHttpClient.Builder = OkHttpClient.Builder().addInterceptor(UserAgentInterceptor(USER_AGENT))
}
