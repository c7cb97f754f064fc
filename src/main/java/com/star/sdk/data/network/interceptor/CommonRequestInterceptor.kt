/*
 * Adds the platform, secret id, OS and SDK version headers to every outgoing OkHttp request, then
 * passes the copy down the chain.
 */
package com.star.sdk.data.network.interceptor

import com.star.sdk.data.utils.MConstant
import com.star.sdk.data.utils.WCommonUtil
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class CommonRequestInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            val originalRequest = chain.request()
            val requestBuilder = originalRequest.newBuilder()
            requestBuilder.addHeader("XH-OS","android")
            requestBuilder.addHeader("XH-P-ID",MConstant.PLANT_ID)
            requestBuilder.addHeader("XH-SECRET-ID",MConstant.SECRET_ID)
            requestBuilder.addHeader("XH-SDK-VERSION","2.0.1")
            return chain.proceed(requestBuilder.build())
        } catch (ex: Throwable) {
            WCommonUtil.wLogE("CommonRequestInterceptor>>拦截器异常：$ex", isForce = true)
            if (ex is IOException) {
                throw ex
            } else {
                throw IOException(ex)
            }
        }
    }
}
