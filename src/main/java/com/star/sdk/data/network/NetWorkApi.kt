/*
 * Posts stored events to BASE_URL plus the report path through one shared OkHttp client. The
 * answer is reduced to a success flag and a message, which are handed to a callback.
 */
package com.star.sdk.data.network

import com.star.sdk.data.network.interceptor.CommonRequestInterceptor
import com.star.sdk.data.utils.WCommonUtil
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

object NetWorkApi {
    /** 事件上报服务地址，可由调用方改为其他环境 */
    var BASE_URL = "https://data-gateway.prod.example"

    /** 事件上报路径 */
    const val EVENT_REPORT_URL = "/v1/event/report"

    /**
     * Built on first use with 15 s connect, read and write timeouts, and every request passes
     * through CommonRequestInterceptor.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(CommonRequestInterceptor())
            .build()
    }

    /**
     * 同步上报本地事件(JSON数组)；HTTP 成功且服务端 code 为 20000 时 isSuccess 为 true。
     */
    fun eventReport(json: String, callback: (isSuccess: Boolean, msg: String?) -> Unit) {
        // BASE_URL is read on each call, so a change takes effect from the next report.
        val request = Request.Builder()
            .url(BASE_URL + EVENT_REPORT_URL)
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
            .build()
        var isSuccess = false
        var msg: String?
        try {
            // execute() blocks, so this must run off the main thread; the callback runs on the
            // calling thread after the request ends.
            okHttpClient.newCall(request).execute().use { res ->
                val body = res.body()?.string()
                WCommonUtil.wLogD("${res.isSuccessful}>>事件上报响应结果：$body")
                val result = if (body.isNullOrEmpty()) null else JSONObject(body)
                // Both checks must pass: HTTP 200 with code 40001 gives false, and so does HTTP
                // 500 with code 20000.
                isSuccess = res.isSuccessful && result?.optInt("code") == 20000
                // With no body the HTTP reason phrase is used; a JSON body without a message gives
                // an empty string.
                msg = result?.optString("message") ?: res.message()
            }
        } catch (e: Throwable) {
            // A network failure or a body that isn't JSON lands here, and isSuccess stays false.
            WCommonUtil.wLogE("事件上报异常：${e.message}", isForce = true)
            msg = e.message
        }
        callback(isSuccess, msg)
    }
}
