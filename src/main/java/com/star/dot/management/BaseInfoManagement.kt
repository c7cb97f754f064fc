/*
 * Reports device details to a server and fetches the server clock offset and the client IP, using
 * one shared OkHttp client and a three-thread pool. One instance is built through the synchronized
 * getInstance, which keeps the context it is first given. setEnvironment picks the base URL and
 * then queues the IP probe and the time request. createBaseInfo builds or refreshes the device
 * bean and queues its upload. Every request runs on the pool and only writes MConstant fields or
 * logs, so callers get no result and failures are only logged.
 */
package com.star.dot.management

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.star.dot.bean.BaseInfoRequestBean
import com.star.dot.bean.BaseRequestBean
import com.star.dot.bean.BaseResponseBean
import com.star.dot.bean.DeviceInfoBean
import com.star.dot.bean.NetworkProbeResponseBean
import com.star.dot.network.CommonRequestInterceptor
import com.star.dot.network.RSAUtil
import com.star.dot.network.RetryAndChangeUrlInterceptor
import com.star.dot.network.UrlConstant
import com.star.dot.tools.MConstant
import com.star.dot.tools.SystemUtils
import com.star.dot.tools.WCommonUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

class BaseInfoManagement {

    /**
     * Default base URL until setEnvironment changes it; each request path is appended to it.
     */
    private var BASE_URL: String ="https://primary.example"

    // 设备信息
    private var deviceInfoBean: DeviceInfoBean? = null

    // 定义一个单例，通过同步方法构造BaseInfoManagement
    companion object {
        private var instance: BaseInfoManagement? = null
            private set

        private var mContext: Context? = null

        @Synchronized
        fun getInstance(context: Context?): BaseInfoManagement? {
            if (instance == null) {
                // The context is stored only on the first call; later calls with another context
                // leave it unchanged, and a null first context stays null for all later memory and
                // package reads.
                mContext = context
                instance = BaseInfoManagement()
            }
            return instance
        }
    }

    /**
     * 设置服务器环境
     */
    fun setEnvironment(environmentType: Int = 0) {
        // Environment 2 and any other unlisted number fall into the else branch, which takes the
        // first entry of MConstant.BASE_URLS_OPEN, so that list must not be empty.
        this.BASE_URL = when (environmentType) {
            0 -> {
                "https://testing.example"
            }

            1 -> {
                "https://primary.example"
            }

            3 -> {
                "https://staging.example"
            }

            else -> {
                // The whole URL list goes to the same interceptor instance that okHttpClient adds,
                // so retries can switch between these hosts.
                retryAndChangeUrlInterceptor.setAllBaseUrl(MConstant.BASE_URLS_OPEN)
                MConstant.BASE_URLS_OPEN[0]
            }
        }
        // Both calls only queue work and return at once; the IP and time offset are set later on
        // pool threads.
        getIP()
        getServiceTime()
    }

    private val gson: Gson by lazy {
        Gson()
    }

    private val mediaType = MediaType.parse("application/json; charset=utf-8")
    private val pool: ExecutorService = Executors.newScheduledThreadPool(3)
    private val retryAndChangeUrlInterceptor: RetryAndChangeUrlInterceptor by lazy {
        RetryAndChangeUrlInterceptor()
    }
    /**
     * Application interceptors run in the order added, so the common interceptor sees each request
     * first and the logging interceptor last.
     */
    private val okHttpClient: OkHttpClient by lazy {
        //日志拦截器
        val loggingInterceptor = HttpLoggingInterceptor()
        //超时时间
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)   //连接时间
            .readTimeout(15, TimeUnit.SECONDS)      //读取时间
            .writeTimeout(15, TimeUnit.SECONDS)     //写入时间
            .addInterceptor(CommonRequestInterceptor())         // 通用拦截
            .addInterceptor(retryAndChangeUrlInterceptor)  // 失败重试拦截
            .addInterceptor(loggingInterceptor)                 // 日志拦截器
            .build()
    }

    /**
     * 构造基础信息
     */
    fun createBaseInfo(roleId: String? = null) {
        // 静态数据
        if (deviceInfoBean == null) {
            // On the first call only, memory, storage, package and version are read once and
            // cached in deviceInfoBean.
            val totalRom = SystemUtils.getTotalInternalMemorySize()             // ROM总内存
            val freeRom = SystemUtils.getAvailableInternalMemorySize()          // ROM可用内存
            val totalRam = SystemUtils.getTotalMem(mContext)                    // RAM总内存
            val freeRam = SystemUtils.getAvailMem(mContext)                     // RAM可用内存
            val gameName = mContext?.packageName                        // 游戏包名
            val appVersion = SystemUtils.getVersion(mContext)                   // 游戏版本号
            deviceInfoBean = DeviceInfoBean(
                device_memory = totalRam, available_memory = freeRam,
                device_storage = totalRom, available_storage = freeRom, package_name = gameName, app_version = appVersion
            )
        } else {
            // Later calls keep the cached values and only run initOtherInfo on the existing bean.
            deviceInfoBean?.apply {
                initOtherInfo()
            }
        }

        deviceInfoBean?.apply {
            // role_id is overwritten on every call, and a null roleId falls back to
            // MConstant.ROLE_ID.
            this.role_id = roleId ?: MConstant.ROLE_ID
        }

        deviceInfoBean?.apply {
            this.app_key = MConstant.APP_KEY
        }

        // 上报基础设备信息
        uploadBaseInfo(deviceInfoBean)
    }


    /**
     * 设备信息上报
     */
    private fun uploadBaseInfo(dataBean: DeviceInfoBean?) {
        val baseRequestBean = BaseInfoRequestBean(data = dataBean)
        val strJson = gson.toJson(baseRequestBean)
        // The string returned by RSAUtil.buildSign, not the raw JSON, becomes the POST body.
        val rqString = RSAUtil.buildSign(strJson)
        WCommonUtil.wLogD("设备信息上报：$strJson\nrqString:$rqString")
        val requestBody = RequestBody.create(mediaType, rqString)
        // The URL is built on the caller's thread, so it uses BASE_URL as it is when
        // createBaseInfo runs.
        val request = Request.Builder()
            .url(BASE_URL + UrlConstant.LOG_IM_DEVICE_INFO)
            .post(requestBody)
            .build()
        pool.execute {
            try {
                // use closes the response even if reading the body throws.
                okHttpClient.newCall(request).execute().use { response ->
                    val result = response.body()?.string()
                    WCommonUtil.wLogD("${response.isSuccessful}>>设备信息上报响应结果：${result}")
                }
            } catch (e: Throwable) {
                // Catching Throwable keeps any error inside the pool task, where it is only
                // logged.
                WCommonUtil.wLogD("设备信息上报响应异常：${e.message}")
            }
        }
    }


    /**
     * 获取服务器时间
     */
    private fun getServiceTime() {
        // Here BASE_URL is read inside the task, so it takes the value current when the thread
        // runs.
        pool.execute {
            try {
                val baseRequestBean = BaseRequestBean()
                val strJson = gson.toJson(baseRequestBean)
                val rqString = RSAUtil.buildSign(strJson)
                val requestBody = RequestBody.create(mediaType, rqString)
                val request = Request.Builder()
                    .url(BASE_URL + UrlConstant.SYSTEM_TIME)
                    .post(requestBody)
                    .build()
                okHttpClient.newCall(request).execute().use { response ->
                    val resultString = response.body()?.string()
                    WCommonUtil.wLogE("${response.isSuccessful}>>getServiceTime 响应结果：${resultString}")
                    // Only a successful, non-empty reply changes timeDifference; any other reply
                    // keeps the previous value.
                    if (response.isSuccessful && !TextUtils.isEmpty(resultString)) {
                        val baseResponseBean =
                            gson.fromJson(resultString, BaseResponseBean::class.java)
                        // 无时间戳时时间差记为0
                        MConstant.timeDifference =
                            baseResponseBean.data?.timestamp?.let {
                                // The server timestamp is in seconds and the local clock in
                                // milliseconds, so local 1,700,000,005,000 ms and server
                                // 1,700,000,000 s give 5,000 ms, positive when the device is
                                // ahead.
                                System.currentTimeMillis() - it * 1000
                            } ?: 0L
                        WCommonUtil.wLogE("本地UTC时间和服务器时间差为：${MConstant.timeDifference}")
                    }
                }
            } catch (e: Throwable) {
                WCommonUtil.wLogE("getServiceTime 响应异常：${e.message}")
            }
        }
    }

    /**
     * 网络探测获取IP
     */
    private fun getIP() {
        pool.execute {
            try {
                // A plain GET with no signed body, unlike the other two requests.
                val request = Request.Builder()
                    .url(BASE_URL + UrlConstant.NETWORK_PROBE)
                    .get()
                    .build()
                okHttpClient.newCall(request).execute().use { response ->
                    val resultString = response.body()?.string()
                    WCommonUtil.wLogE("${response.isSuccessful}>>getIP 响应结果：${resultString}")
                    if (response.isSuccessful && !TextUtils.isEmpty(resultString)) {
                        val networkProbeResponseBean =
                            gson.fromJson(resultString, NetworkProbeResponseBean::class.java)
                        // MConstant.IP changes only when the reply carries an IP; a missing one
                        // keeps the old value.
                        networkProbeResponseBean?.data?.IP?.let {
                            MConstant.IP = it
                        }
                    }
                }
            } catch (e: Throwable) {
                WCommonUtil.wLogE("getIP 响应异常：${e.message}")
            }
        }
    }

}
