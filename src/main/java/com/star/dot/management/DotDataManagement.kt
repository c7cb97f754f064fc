/*
 * Buffers analytics events and touch records as JSON arrays in app-private files, and uploads each
 * file as a signed multipart form. It also fetches a remote switch that turns click collection on.
 * setBaseInfo or setEnvironment picks the server, stores the stream prefix and game id, starts the
 * config request and re-uploads leftover event files; addDotData and dispatchTouchEvent both feed
 * writeFile. writeFile appends to the newest event file and closes it with "]" for upload once it
 * nears the size limit, while a one-minute timer closes and uploads the newest file when writing
 * stalls. uploadMap counts attempts per file name and is shared by the writer, the timer thread,
 * the worker pool and delayed retries under this object's lock, so writeFile starts a new file
 * instead of appending to one already handed off.
 */
package com.star.dot.management

import android.content.Context
import android.hardware.Sensor.TYPE_PRESSURE
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.widget.Toast
import com.google.gson.reflect.TypeToken
import com.star.dot.base.BaseManagement
import com.star.dot.bean.ConfigResponseBean
import com.star.dot.bean.DotDataBean
import com.star.dot.bean.OtherInfoBean
import com.star.dot.bean.RequestConfigBean
import com.star.dot.bean.ResponseBean
import com.star.dot.bean.ScreenClickBean
import com.star.dot.bean.UploadLogFileRequestBean
import com.star.dot.listener.UploadLogFileListener
import com.star.dot.network.RSAUtil
import com.star.dot.network.UrlConstant
import com.star.dot.tools.DeviceUtils
import com.star.dot.tools.EmulatorChecker
import com.star.dot.tools.LogCollect
import com.star.dot.tools.MConstant
import com.star.dot.tools.ScreenUtils
import com.star.dot.tools.WCommonUtil
import com.star.dot.tools.WCommonUtil.wLogD
import com.star.dot.tools.WCommonUtil.wLogE
import com.star.dot.tools.file.FileHelper
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Only one instance is built, by getInstance; the init block and rootPath read the context stored
 * by that first call.
 */
class DotDataManagement : BaseManagement() {

    /**
     * 从配置文件中获取是否采集点击事件的开关
     */
    private var collectScreenClickStatus: Boolean = false
    /**
     * Shared by an ACTION_DOWN and the following ACTION_UP so both click records carry the same
     * id.
     */
    private var randomUUID: String? = null

    companion object {
        private var mContext: Context? = null
        private var instance: DotDataManagement? = null

        /**
         * A non-null context replaces the stored one on every call, but the instance, rootPath and
         * the init values are built only once, so a later context reaches only code that reads
         * mContext afterwards, such as collect on first use.
         */
        @Synchronized
        fun getInstance(context: Context?): DotDataManagement? {
            if (context != null) {
                mContext = context
            }
            if (instance == null) {
                instance = DotDataManagement()
            }
            return instance
        }
    }

    /**
     * Built on first access with whatever mContext holds then; uploads take their file media type
     * from it.
     */
    private val collect: DotDataCollect by lazy { DotDataCollect(mContext, this) }

    /**
     * Only names with this prefix count as event files in initDot and getLastFileName.
     */
    private val startFileName = "star_dot_"
    /**
     * Files are closed after a write that brings them to maxFileSize - difference, 61440 - 1024 =
     * 60416 bytes, or before a write that would push them past 61440 bytes.
     */
    private val maxFileSize = 60 * 1024L
    private val difference = 1024L
    /**
     * Read once at construction; startUploadDotData(String) joins it with a file name to get the
     * File it uploads.
     */
    private val rootPath = mContext?.filesDir?.absolutePath
    private var timer: Timer? = null
    /**
     * The timer first fires one period after it starts, then every 60 seconds.
     */
    private val periodTime = 60 * 1000L

    //上传失败后重传时间
    private val delayMillis = 3 * 60 * 1000L

    //配置重试时间
    private val configDelayMillis = 60 * 1000L

    //上传失败后重传次数
    private val uploadMaxNumber = 5

    //key: name value: number
    private val uploadMap: HashMap<String, Int> = HashMap()

    /**
     * Bound to the Looper of the thread that builds the instance; on a thread without one it is
     * null and delayed config and upload retries are skipped.
     */
    private val mHandler: Handler? = Looper.myLooper()?.let { Handler(it) }

    /**
     * Upload and config URLs are this base plus a path from UrlConstant.
     */
    private var baseUrlOpen = "https://prod.api.example"

    /**
     * Null until setBaseInfo runs; addDotData refuses events while it is empty, and
     * startUploadDotData skips files while it is null.
     */
    private var streamPrefix: String? = null

    /**
     * Fills the shared device values once per instance: device id, pressure sensor presence, an
     * emulator flag stored as 1 or 0, and screen size.
     */
    init {
        MConstant.DEVICE_ID = DeviceUtils.getDeviceId(mContext)
        MConstant.IS_SENSOR_PRESSURE = WCommonUtil.getSensor(mContext, TYPE_PRESSURE) != null
        val runOnEmulator = EmulatorChecker.isEmulator(mContext)
        wLogD("是否是模拟器isRunOnEmulator：$runOnEmulator", isSave = true)
        MConstant.isRunOnEmulator = if (runOnEmulator) 1 else 0
        MConstant.screenWidth = ScreenUtils.getScreenWidth(mContext)
        MConstant.screenHeight = ScreenUtils.getScreenHeight(mContext)
    }

    fun setBaseInfo(streamPrefix: String?, gameId: String?) {
        setBaseInfo(1, streamPrefix, gameId)
    }

    /**
     * 设置基础App基础信息
     * @param environmentType ： 0 develop，1 release，3 preversion，其他使用 BASE_URLS_OPEN
     * @param streamPrefix ： 打点前缀
     * @param gameId ： 主体id
     *
     */
    fun setBaseInfo(environmentType: Int = 1, streamPrefix: String?, gameId: String?) {
        MConstant.isDeBug = environmentType < 2
        //初始化环境选择
        when (environmentType) {
            0 -> {
                retryAndChangeUrlInterceptor.setAllBaseUrl(arrayOf("https://dev.api.example"))
                baseUrlOpen = "https://dev.api.example"
            }

            1 -> {
                retryAndChangeUrlInterceptor.setAllBaseUrl(arrayOf("https://prod.api.example"))
                baseUrlOpen = "https://prod.api.example"
            }

            3 -> {
                retryAndChangeUrlInterceptor.setAllBaseUrl(arrayOf("https://staging.api.example"))
                baseUrlOpen = "https://staging.api.example"
            }

            else -> {
                // Any other type hands the whole BASE_URLS_OPEN list to the interceptor but uses
                // only its first entry for the direct upload and config URLs.
                retryAndChangeUrlInterceptor.setAllBaseUrl(MConstant.BASE_URLS_OPEN)
                baseUrlOpen = MConstant.BASE_URLS_OPEN[0]
            }
        }
        MConstant.streamPrefix = streamPrefix
        this.streamPrefix = streamPrefix
        // A gameId that is not a decimal integer makes toInt throw NumberFormatException, after
        // the URL and prefix have already been applied.
        MConstant.GAME_ID = gameId?.toInt()
        BaseInfoManagement.getInstance(mContext)?.setEnvironment(environmentType)
        // The config request and leftover uploads run after the URL is chosen, so they target the
        // new server.
        initConfig()
        initDot()
        collect.hardwareInfoCollect()
    }


    /**
     * 切换环境
     */
    fun setEnvironment(environmentType: Int = 1) {
        //初始化环境选择
        when (environmentType) {
            0 -> {
                retryAndChangeUrlInterceptor.setAllBaseUrl(arrayOf("https://dev.api.example"))
                baseUrlOpen = "https://dev.api.example"
            }

            1 -> {
                retryAndChangeUrlInterceptor.setAllBaseUrl(arrayOf("https://prod.api.example"))
                baseUrlOpen = "https://prod.api.example"
            }

            3 -> {
                retryAndChangeUrlInterceptor.setAllBaseUrl(arrayOf("https://staging.api.example"))
                baseUrlOpen = "https://staging.api.example"
            }

            else -> {
                retryAndChangeUrlInterceptor.setAllBaseUrl(MConstant.BASE_URLS_OPEN)
                baseUrlOpen = MConstant.BASE_URLS_OPEN[0]
            }
        }
        // Keeps the stream prefix and game id already set; until setBaseInfo has run, the leftover
        // files found here are skipped because streamPrefix is null.
        initConfig()
        initDot()
        BaseInfoManagement.getInstance(mContext)?.setEnvironment(environmentType)
    }


    /**
     * 游戏部分信息
     */
    fun setGameInfo(accountId: String? = null, roleId: String? = null, serverId: String? = null) {

        wLogD("设置游戏信息accountId：" + accountId + ">>>roleId:" + roleId + ">>serverId" + serverId)

        MConstant.accountID = accountId
        MConstant.serverID = serverId
        // Base info is rebuilt only when the role differs from the stored one, and before ROLE_ID
        // is updated.
        if (roleId != MConstant.ROLE_ID) {
            BaseInfoManagement.getInstance(mContext)?.createBaseInfo(roleId)
        }
        MConstant.ROLE_ID = roleId
    }


    /**
     * Check for legacy files that need to be uploaded.
     * 检查需要上传的遗留文件。
     */
    private fun initDot() {
        //启动时查看一下遗留文件。
        val fileList = mContext?.fileList()
        // Gathers every prefixed name first, then uploads each; a name already in uploadMap has
        // its count raised by this extra attempt.
        val list = ArrayList<String>()
        fileList?.let { fileNameList ->
            for (element in fileNameList) {
                if (!TextUtils.isEmpty(element) && element.startsWith(startFileName)) {
                    list.add(element)
                }
            }
            for (f in list) {
                startUploadDotData(f)
            }
        }
    }

    /**
     * Initiate timer task.
     */
    private fun startTimer() {

        // Stopping first keeps at most one Timer alive.
        stopTimer()
        wLogE("开始定时任务")
        timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                startLastLogFile()
            }
        }
        // Runs on the Timer's own thread, which is why startLastLogFile is synchronized.
        timer?.schedule(task, periodTime, periodTime)
    }

    /**
     * Cancel the timer task.
     * 取消定时器任务。
     */
    private fun stopTimer() {
        wLogE("取消定时任务")
        timer?.let {
            // A cancelled Timer cannot be rescheduled, so it is dropped and the next writeFile
            // builds a new one.
            it.cancel()
            timer = null
        }
    }

    /**
     * 检查是否存在需要上传的打点文件，需要则对其执行上传操作。
     */
    @Synchronized
    fun startLastLogFile() {
        val lastFileName = getLastFileName()
        lastFileName?.let {
            val uploadNumber = uploadMap[lastFileName]
            // The latest file is uploaded only if it has no upload record yet, and is then closed
            // with "]" first, or if its attempts exceed uploadMaxNumber, when it is closed already.
            if (uploadNumber == null || uploadNumber > uploadMaxNumber) {
                if (uploadNumber == null) FileHelper.fileWrite(mContext, lastFileName, "]")
                startUploadDotData(lastFileName)
            }
        }
    }

    /**
     * @param eventName ：打点后缀 \
     * @param roleId ：角色id\
     * @param extension ：自定义JsonObject对象 \
     * 新增打点数据，并写入文件
     */
    fun addDotData(
        eventName: String,
        roleId: String? = null,
        extension: String? = null,
    ) {
        // Both values come from setBaseInfo; without them the event is dropped after a toast.
        if (TextUtils.isEmpty(streamPrefix) || MConstant.GAME_ID == null) {
            Toast.makeText(mContext, "请先调用setBaseInfo方法", Toast.LENGTH_SHORT).show()
            return
        }
        // Overwrites the shared role id without the base-info refresh that setGameInfo performs.
        MConstant.ROLE_ID = roleId
        val dotDataBean = DotDataBean(
            eventName = eventName,
            distinctId = roleId,
        )
        dotDataBean.createLogId()
        var jsonStr = gson.toJson(dotDataBean)
        jsonStr = dotDataBean.mergeJson(jsonStr, extension)
        wLogE("新增打点》》》》jsonStr:$jsonStr")
        writeFile(jsonStr)
    }

    /**
     * 写文件
     */
    @Synchronized
    fun writeFile(jStr: String) {
        // The first write after the timer was stopped restarts it, so an idle file is closed one
        // period later.
        if (timer == null) startTimer()
        // getFileName may close and upload the previous file before it returns.
        val fileName = getFileName(jStr)

        var lastFile: String? = null
        mContext?.fileList()?.let { files ->
            for (e in files) {
                if (e == fileName) {
                    lastFile = e
                    break
                }
            }
        }

        // A file not yet on disk opens the JSON array with "[", later records are joined with ",",
        // so a closed file holds [a,b,...].
        val jsonStr = if (lastFile == null) "[$jStr" else ",$jStr"
        wLogE("fileName:$fileName\njsonStr:$jsonStr", isLong = false)
        if (FileHelper.fileWrite(mContext, fileName, jsonStr)) {
            // Example: a 60000-byte file receiving a 500-byte record reaches 60500, at least
            // 60416, so it is closed and uploaded now.
            if (FileHelper.getFileSize(mContext, fileName) >= maxFileSize - difference) {
                FileHelper.fileWrite(mContext, fileName, "]")
                startUploadDotData(fileName)
            }
        }
    }

    fun dispatchTouchEvent(event: MotionEvent?) {
        // Only ACTION_DOWN and ACTION_UP are recorded, and only after the config reply turned
        // collection on.
        if (collectScreenClickStatus && event != null) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A fresh id per press; the matching UP reuses it, and an UP with no earlier
                    // DOWN carries null.
                    randomUUID = UUID.randomUUID().toString()
                    val screenClickBean = ScreenClickBean(
                        random_uuid = randomUUID
                    )
                    screenClickBean.createScreenClickBean(event)
                    val jsonStr = gson.toJson(screenClickBean)
                    writeFile(jsonStr)
                }

                MotionEvent.ACTION_UP -> {
                    val screenClickBean = ScreenClickBean(
                        random_uuid = randomUUID
                    )
                    screenClickBean.createScreenClickBean(event)
                    val jsonStr = gson.toJson(screenClickBean)
                    writeFile(jsonStr)

                }
            }

        }

    }

    fun setCollectScreenClickStatus(collectScreenClickStatus: Boolean) {
        this.collectScreenClickStatus = collectScreenClickStatus
    }


    /**
     * Gets the file name of the print file to write JSON data based on whether the current file exceeds 60KB.
     * @param jsonStr Data to be written to the file.
     *
     * 获取打点文件名，根据当前文件是否超过60KB，写入JSON数据到对应文件。
     * @param jsonStr 要写入文件的数据。
     */
    private fun getFileName(jsonStr: String): String {
        var fileName: String? = getLastFileName()

        fileName?.let {
            // A file in uploadMap has already been closed and handed to upload, so new records go
            // to a fresh file.
            if (uploadMap.containsKey(it)) {
                fileName = createFileName()
            } else {
                // Example: 61000 bytes on disk plus a 600-byte record gives 61600, above 61440, so
                // the old file is closed and uploaded and the record starts a new file.
                val fileSize =
                    FileHelper.getFileSize(mContext, it).plus(jsonStr.toByteArray().size)
                if (fileSize > maxFileSize) {
                    FileHelper.fileWrite(mContext, it, "]")
                    startUploadDotData(it)
                    fileName = createFileName()
                }
            }
        }

        return fileName ?: createFileName()
    }


    /**
     * 获取上次最新的的打点文件名。
     */
    private fun getLastFileName(): String? {
        mContext?.fileList()?.let { fileNameList ->
            for (i in (fileNameList.size - 1) downTo 0) {
                val item = fileNameList[i]
                if (item.startsWith(startFileName)) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * 创建打点文件名。
     */
    private fun createFileName(): String {
        return "$startFileName${System.currentTimeMillis()}.json"
    }


    /**
     * 根据打点文件名执行打点上传操作。
     */
    private fun startUploadDotData(fileName: String?) {
        // An empty or null name is ignored; otherwise it is resolved against rootPath.
        if (TextUtils.isEmpty(fileName)) return
        startUploadDotData(File("$rootPath/${fileName}"))
    }

    /**
     * 上传打点文件。
     * The timer thread, callers, retries and the pool's result all take this object's lock before
     * they touch uploadMap or an event file, so a file is closed and counted once per attempt.
     */
    @Synchronized
    private fun startUploadDotData(file: File) {
        // Files already deleted by a finished upload and calls before setBaseInfo are ignored, so
        // stale retries end here.
        if (file.exists() && file.isFile && streamPrefix != null) {
            val key = file.name
            val uploadNumber = uploadMap[key]
            val start = uploadNumber == null
            // Counts this attempt: the first gets 1, each later attempt adds one.
            uploadNumber?.let { uploadMap[key] = it + 1 } ?: uploadMap.put(key, 1)
            if (start) FileHelper.fileRead(mContext, key)
            val uploadLogFileRequestBean = UploadLogFileRequestBean()
            // The signature covers the JSON of the same bean whose ts, seed, stream_prefix and
            // real_time are sent as separate parts.
            val buildSign = RSAUtil.buildSign(gson.toJson(uploadLogFileRequestBean), true)
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("ts", uploadLogFileRequestBean.ts)
                .addFormDataPart("seed", uploadLogFileRequestBean.seed.toString())
                .addFormDataPart("stream_prefix", uploadLogFileRequestBean.stream_prefix!!)
                .addFormDataPart("real_time", uploadLogFileRequestBean.real_time)
                .addFormDataPart("signature", buildSign)
                .addFormDataPart("file", file.name, RequestBody.create(collect.mediaType, file))
                .build()

            wLogE("baseUrlOpen：$baseUrlOpen")
            val request = Request.Builder()
                .url("$baseUrlOpen${UrlConstant.DOT_DATA_UPLOAD_URL}")
                .header("Content-Type", "multipart/form-data")
                .post(body)
                .build()

            // execute blocks a pool thread rather than the caller until the response or an
            // exception arrives.
            pool.execute {
                try {
                    wLogE("开始上传文件：${file.name}")
                    val response = okHttpClient.newCall(request).execute()
                    response.use { res ->
                        val responseString: String? = res.body()?.string()
                        val responseBean =
                            gson.fromJson(responseString, ResponseBean::class.java)
                        wLogE("${res.isSuccessful}>>响应结果：$responseString")
                        // Success needs an HTTP 2xx status and code 20000 in the body; only then
                        // is the file deleted and its count dropped.
                        if (res.isSuccessful && 20000 == responseBean.code) {
                            // Held under the object lock so it does not interleave with writeFile,
                            // the timer or a retry touching the same map or file.
                            synchronized(this@DotDataManagement) {
                                uploadMap.remove(file.name)
                                FileHelper.deleteAllFile(mContext, file.name)
                            }
                        } else {
                            retryUpload(file)
                        }

                        // Only the call that began this file's upload stops the timer; retries
                        // leave it running.
                        if (start) stopTimer()

                    }
                } catch (exception: Throwable) {
                    wLogE("响应异常：${exception.message}")
                    // Network and parse errors take the same retry path as a rejected response.
                    retryUpload(file)
                    if (start) stopTimer()
                }
            }
        }
    }

    /**
     * 点击事件控制开关
     */
    private fun initConfig() {
        val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
        val requestConfigBean = RequestConfigBean()
        // The signed string itself becomes the JSON body of the config request.
        val buildSign = RSAUtil.buildSign(gson.toJson(requestConfigBean))
        val body = RequestBody.create(
            jsonMediaType,
            buildSign
        )
        val request = Request.Builder()
            .url("$baseUrlOpen${UrlConstant.CONFIG_URL}")
            .post(body)
            .build()
        pool.execute {
            try {
                val response = okHttpClient.newCall(request).execute()
                response.use { res ->
                    val responseString: String? = res.body()?.string()
                    wLogE("${res.isSuccessful}>>initConfig 响应结果：$responseString")
                    if (res.isSuccessful) {
                        var configResponseBean: ConfigResponseBean? = null
                        if (!TextUtils.isEmpty(responseString)) {
                            configResponseBean =
                                gson.fromJson(responseString, ConfigResponseBean::class.java)
                        }

                        // Only a value shaped as a JSON array of game ids changes the switch;
                        // other non-empty text leaves it as it was.
                        val result = configResponseBean?.data?.value

                        if (!TextUtils.isEmpty(result)) {
                            if (result!!.startsWith("[")) {
                                val gameIds: ArrayList<Int> =
                                    gson.fromJson(result, object : TypeToken<ArrayList<Int>>() {}.type)
                                // Example: value "[3,7]" with GAME_ID 7 turns collection on; with
                                // GAME_ID 5 it turns it off.
                                val index = gameIds.indexOfFirst { it == MConstant.GAME_ID }
                                collectScreenClickStatus = (index > -1)
                            }
                        }
                    } else {
                        configFailure()
                    }

                    wLogE("collectScreenClickStatus：$collectScreenClickStatus")
                }
            } catch (exception: Throwable) {
                wLogE("initConfig 响应异常：${exception.message}")
                configFailure()
            }
        }
    }

    private fun configFailure() {
        // HTTP failures and exceptions retry after configDelayMillis for as long as the Handler
        // exists; a successful reply with an unusable value is not retried.
        mHandler?.postDelayed({
            initConfig()
        }, configDelayMillis)
    }

    /**
     * 失败重试。
     */
    @Synchronized
    private fun retryUpload(file: File) {
        // A missing count is treated as 1; counts 1 to 5 schedule another attempt, so one failing
        // chain makes at most six attempts.
        val uploadNumber = uploadMap[file.name] ?: 1
        if (uploadNumber <= uploadMaxNumber) {
            // After three minutes the retry re-enters startUploadDotData on the Handler's thread,
            // where it is dropped if the file was deleted meanwhile.
            mHandler?.postDelayed({
                startUploadDotData(file)
            }, delayMillis)
        }
    }


    fun onDestroy() {
        wLogE("onDestroy")
        // Only writes collected logs to a file; the timer, pending retries and config retries keep
        // running.
        LogCollect.writeLogToFile(mContext)
    }

    /**
     * 立即上传游戏基础信息
     */
    fun uploadBaseInfo() {
        // Rebuilds base info from the current shared values.
        BaseInfoManagement.getInstance(mContext)?.createBaseInfo()

    }

    /**
     * 设置设备id，如果设备id与自带获取方式有问题，可以由游戏外部传入
     */
    fun setDeviceId(deviceId: String?) {

        // Empty or null ids are ignored, so the id read in init stays.
        if (!TextUtils.isEmpty(deviceId)) {
            MConstant.DEVICE_ID = deviceId
        }
    }


    /**
     * 设置其他参数，如idfa，idfv，apps_flyer_id，af_sdk_version，device_token，res_version
     */
    fun setOtherInfo(
        idfa: String? = null,
        idfv: String? = null,
        apps_flyer_id: String? = null,
        af_sdk_version: String? = null,
        device_token: String? = null,
        res_version: String? = null
    ) {

        // Replaces all six values together, so any argument left out becomes null, then resends
        // base info.
        MConstant.otherInfoBean =
            OtherInfoBean(idfa, idfv, apps_flyer_id, af_sdk_version, device_token, res_version)
        BaseInfoManagement.getInstance(mContext)?.createBaseInfo()

    }


    /**
     * 主动上传日志文件
     */
    fun uploadLogFile(listener: UploadLogFileListener? = null) {
        collect.uploadLogFile(listener)
    }

    fun getBaseUrl(): String {
        // Returns the server chosen by the last setBaseInfo or setEnvironment call, or the
        // default.
        return baseUrlOpen
    }

    /**
     * 游戏自己收集一些日志需要调用这里
     */
    fun collectLog(tag: String? = null, msg: String? = null) {
        LogCollect.collectLog(tag, msg)
    }

    /**
     * 调用登陆接口时
     * @param openId :帐号id\
     * @param openIdType :帐号类型\
     * @param email :帐号对应的邮箱
     */
    fun setBindInfo(openId: String? = null, openIdType: String? = null, email: String? = null) {
        collect.hardwareInfoCollect(openId, openIdType, email)
    }


    fun requestCountryCode(ipAddressOperation: String?) {

    }

}
