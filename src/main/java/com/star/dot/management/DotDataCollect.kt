/*
 * Packages the runtime log into a signed multipart upload and records hardware details, working
 * through the shared DotDataManagement. uploadLogFile checks for a role id, calls
 * LogCollect.writeLogToFile, reads the log file into memory and builds a form with ts, seed,
 * upload_type, an RSA signature and the file. It then posts the form on management.pool and passes
 * a code and message to the listener: -3 when there is no role id, -1 when the file is missing, -2
 * on any exception, otherwise the server's code. A code of 20000 deletes the local log.
 * hardwareInfoCollect turns a HardwareInfoBean into JSON and hands it to management.writeFile.
 */
package com.star.dot.management

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.star.dot.base.DotDataApplication
import com.star.dot.bean.HardwareInfoBean
import com.star.dot.bean.ResponseBean
import com.star.dot.bean.UploadRunTimeLogFileRequestBean
import com.star.dot.listener.UploadLogFileListener
import com.star.dot.network.RSAUtil
import com.star.dot.network.UrlConstant
import com.star.dot.tools.LogCollect
import com.star.dot.tools.MConstant
import com.star.dot.tools.WCommonUtil
import com.star.dot.tools.file.FileHelper
import java.io.File
import java.security.NoSuchAlgorithmException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

class DotDataCollect constructor(
    private val mContext: Context?,
    private val management: DotDataManagement
) {

    private val rootPath: String? by lazy {
        DotDataApplication.INSTANT.filesDir?.absolutePath
    }

    private val gson: Gson by lazy {
        Gson()
    }

    val mediaType = MediaType.parse("text/x-markdown; charset=utf-8")

    fun uploadLogFile(listener: UploadLogFileListener? = null) {
        if (TextUtils.isEmpty(MConstant.ROLE_ID)) {
            listener?.uploadResultBack(-3, "请先调用setGameInfo方法设置roleId")
            return
        }
        // Runs before the existence check, so a file written by this call can pass the check
        // below.
        LogCollect.writeLogToFile()
        val logFile = File(rootPath + "/" + LogCollect.logFileName)
        if (!logFile.exists() || !logFile.isFile) {
            listener?.uploadResultBack(-1, "日志文件不存在!")
            return
        }
        val baseUrl = management.getBaseUrl()
        val request =
            UploadRunTimeLogFileRequestBean()
        // The signature covers the JSON of the same bean whose ts, seed and upload_type are sent
        // as separate fields below, so the fields and the signature come from one object.
        val sign = RSAUtil.buildSign(management.gson.toJson(request), true)
        // The server-adjusted time is used only in the uploaded file name; abs keeps it positive.
        // For example, now 1000 and difference 1500 give 500.
        val uploadTime =
            Math.abs(System.currentTimeMillis() - MConstant.timeDifference)
        // The file part is named GAME_ID_roleId_uploadTime_RunTime_Log.txt.
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("ts", request.ts.toString())
            .addFormDataPart("seed", request.seed.toString())
            .addFormDataPart("upload_type", request.upload_type)
            .addFormDataPart("signature", sign)
            // 日志内容此刻读出：上传途中再写入的日志不会使请求长度不符
            .addFormDataPart(
                "file",
                MConstant.GAME_ID.toString() + "_" + (MConstant.ROLE_ID ?: MConstant.DEVICE_ID) + "_" + uploadTime + "_RunTime_Log.txt",
                RequestBody.create(mediaType, logFile.readBytes())
            )
            .build()
        WCommonUtil.wLogE("运行日志文件 baseUrl：$baseUrl")
        val httpRequest = Request.Builder()
            .url(baseUrl + UrlConstant.RUNTIME_UPLOAD_URL)
            .header("Content-Type", "multipart/form-data")
            .post(builder).build()
        // The request runs on a pool thread, so the listener is called back on that thread, not on
        // the caller's thread.
        management.pool.execute {
            var mRespondCode = 0
            var mRespondMsg: String? = null
            try {
                WCommonUtil.wLogE("运行日志 开始上传文件：" + logFile.getName())
                val response = management.okHttpClient.newCall(httpRequest).execute()
                // use closes the response, and with it the body, even if parsing throws.
                response.use { response ->
                    val body = response.body()
                    val bodyStr: String? = body?.string()
                    WCommonUtil.wLogE(response.isSuccessful.toString() + ">>运行日志 响应结果：" + bodyStr)
                    // A non-empty body is read as a ResponseBean, and a null result gives code 0.
                    // An empty body falls back to the HTTP status, so an empty 200 reply reports
                    // 200 and keeps the file.
                    if (!TextUtils.isEmpty(bodyStr)) {
                        val responseBean: ResponseBean? =
                            management.gson.fromJson(bodyStr, ResponseBean::class.java)
                        mRespondCode = responseBean?.code ?: 0
                        mRespondMsg = responseBean?.message
                    } else {
                        mRespondCode = response.code()
                        mRespondMsg = response.message()
                    }
                    if (20000 == mRespondCode) { //上传成功，删除文件
                        FileHelper.deleteFile(mContext, LogCollect.logFileName)
                    }
                    listener?.uploadResultBack(mRespondCode, mRespondMsg)
                }
            } catch (e: Throwable) {
                WCommonUtil.wLogE("运行日志 响应异常：" + e.message)
                // Network failures, JSON parse errors and listener exceptions thrown inside the
                // try all end here with code -2.
                listener?.uploadResultBack(-2, e.message)
            }
        }
    }

    /**
     * 收集硬件信息
     *
     * @param openId     平台id
     * @param openIdType 平台id类型
     * @param email      可以为空
     */
    @Throws(NoSuchAlgorithmException::class)
    fun hardwareInfoCollect(openId: String? = null, openIdType: String? = null, email: String? = null) {
        val bean =
            HardwareInfoBean()
        // mContext may be null and is passed through as it is.
        bean.initInfo(mContext)

        bean.open_id = openId
        bean.open_id_type = openIdType
        bean.email = email

        // Serialised with this class's own lazy Gson rather than management.gson.
        val hardwareInfoStr = gson.toJson(bean)
        WCommonUtil.wLogD("收集到的硬件信息：$hardwareInfoStr")

        // 写入文件
        management.writeFile(hardwareInfoStr)
    }
}
