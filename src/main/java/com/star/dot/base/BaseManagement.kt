/*
 * Gives subclasses one Gson instance per object plus the pool, retry interceptor and HTTP client
 * from NetWorkApi, each fetched lazily.
 */
package com.star.dot.base

import com.google.gson.Gson
import com.star.dot.network.NetWorkApi
import com.star.dot.network.RetryAndChangeUrlInterceptor
import java.util.concurrent.ExecutorService
import okhttp3.OkHttpClient

/**
 * 基类
 *
 */
open class BaseManagement {

    //********************************** 属性声明 **********************************//
    /***gson*/
    val gson = Gson()

    /**线程池*/
    val pool: ExecutorService by lazy {
        // Read on first access only, so building a subclass does not touch NetWorkApi.
        NetWorkApi.pool
    }

    /**网络拦截器*/
    protected val retryAndChangeUrlInterceptor: RetryAndChangeUrlInterceptor by lazy {
        NetWorkApi.retryAndChangeUrlInterceptor
    }

    /**用于网络请求的网络类*/
    val okHttpClient: OkHttpClient by lazy {
        NetWorkApi.okHttpClient
    }

}
