/*
 * Adds three fixed headers (source, OS and SDK version) to each request before passing it down the
 * OkHttp chain. Any non-IOException thrown while building or proceeding is wrapped in an
 * IOException, so it surfaces through OkHttp's usual IOException failure path.
 */
package com.star.dot.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 公共参数拦截
 *
 */
class CommonRequestInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            val requestBuilder: Request.Builder = chain.request().newBuilder()
            requestBuilder.addHeader(
                "Xh-Source",
                "dot"
            )
            requestBuilder.addHeader(
                "Xh-Os",
                "android"
            )
            requestBuilder.addHeader(
                "Xh-Sdk-Version",
                "2.14.0"
            )
            return chain.proceed(requestBuilder.build())
        } catch (t: Throwable) {
            // An IOException is rethrown as it is, so it is not wrapped twice.
            if (t is IOException) {
                throw t
            }
            throw IOException(t)
        }
    }
}
