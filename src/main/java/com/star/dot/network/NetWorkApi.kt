/*
 * Holds a process-wide worker pool and one lazily built OkHttpClient that callers share.
 */
package com.star.dot.network

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object NetWorkApi {

    /**
     * A scheduled pool with three core threads, exposed only as a plain ExecutorService.
     */
    val pool: ExecutorService = Executors.newScheduledThreadPool(3)

    val retryAndChangeUrlInterceptor: RetryAndChangeUrlInterceptor by lazy {
        RetryAndChangeUrlInterceptor()
    }

    /**
     * Interceptors run in the order added, so headers are set before the retry interceptor and the
     * logger sees them. HttpLoggingInterceptor's default level logs nothing.
     */
    val okHttpClient: OkHttpClient by lazy {
        val loggingInterceptor =
            HttpLoggingInterceptor()
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS).addInterceptor(
                CommonRequestInterceptor()
            )
            .addInterceptor(
                retryAndChangeUrlInterceptor
            )
            .addInterceptor(loggingInterceptor)
            .build()
    }
}
