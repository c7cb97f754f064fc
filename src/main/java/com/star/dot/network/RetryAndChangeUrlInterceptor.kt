/*
 * An OkHttp interceptor that retries a failed call against other base URLs. After an IOException
 * or a non-2xx response, it swaps the current base-URL prefix for the next entry of allBaseUrl and
 * proceeds again. It makes at most one attempt per entry. doRequest turns IOExceptions into null
 * except on the final attempt, and intercept closes every unsuccessful response before retrying.
 * setAllBaseUrl replaces allBaseUrl and retryCount together.
 */
package com.star.dot.network

import com.star.dot.tools.MConstant
import com.star.dot.tools.WCommonUtil
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RetryAndChangeUrlInterceptor : Interceptor {

    private var allBaseUrl: Array<String> = MConstant.BASE_URLS_OPEN
    /**
     * Total attempts equal the number of base URLs, so three URLs allow at most three requests.
     */
    private var retryCount: Int = allBaseUrl.size

    fun setAllBaseUrl(allBaseUrl: Array<String>) {
        this.allBaseUrl = allBaseUrl
        retryCount = allBaseUrl.size
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response? {
        try {
            val request = chain.request()
            var newUrl: String
            // With one URL or none, the first attempt is already the last, so its IOException
            // propagates.
            var response = doRequest(chain, request, retryCount <= 1)
            var tryCount = 0
            var oldUrl = request.url().toString()
            logE("拦截器当前请求：" + "url:" + oldUrl + "\n" + "isSuccessful:" + response)
            while ((response == null || !response.isSuccessful) && tryCount < retryCount - 1) {
                response?.close() // 未成功的响应须先关闭，才能发起下一次请求
                // With three URLs the swaps go 0→1, then 1→2. If the URL does not contain
                // allBaseUrl[oldIndex], the replace changes nothing and the same URL is tried
                // again.
                val oldIndex = tryCount % allBaseUrl.size
                val newIndex = ++tryCount % allBaseUrl.size
                newUrl = switchServer(oldUrl, oldIndex, newIndex)
                logE(">>>拦截器-切换地址：" + "url:" + newUrl)
                oldUrl = newUrl
                val newRequest = request.newBuilder().url(newUrl).build() //创建新的请求
                response = doRequest(chain, newRequest, tryCount >= retryCount - 1) //请求数据
                logE("$tryCount" + ">>>拦截器-进入循环：" + "response:" + response)
            }
            // This may be the last unsuccessful response, which is returned unchanged.
            return response
        } catch (e: Throwable) {
            if (e is IOException) {
                throw e
            }
            // Other throwables are wrapped so callers only ever see an IOException.
            throw IOException(e)
        }
    }

    /**
     * 连接失败时返回 null 以切换到下一个地址；最后一次尝试的异常照常抛出。
     */
    @Throws(IOException::class)
    private fun doRequest(chain: Interceptor.Chain, request: Request, isLast: Boolean): Response? {
        return try {
            chain.proceed(request)
        } catch (e: IOException) {
            if (isLast) throw e
            logE("拦截器请求失败：${e.message}")
            null
        }
    }

    /**
     * 当index大于URLS最大索引，直接返回当前地址
     *
     * @param oldUrl   oldUrl
     * @param oldIndex oldIndex
     * @param newIndex newIndex
     * @return 切换后的full_url
     */
    private fun switchServer(oldUrl: String, oldIndex: Int, newIndex: Int): String {
        return if (newIndex < allBaseUrl.size || oldIndex < allBaseUrl.size) (oldUrl.replace(allBaseUrl[oldIndex], allBaseUrl[newIndex])) else oldUrl
    }

    private fun logE(msg: String) {
        WCommonUtil.wLogE(msg)
    }
}
