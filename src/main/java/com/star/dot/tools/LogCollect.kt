/*
 * Keeps two private log files in app storage. readLogCart copies this process's latest 500 logcat
 * lines into logFileNameErr on a background thread, replacing the previous copy. collectLog
 * buffers timestamped messages in logList, and on every twentieth entry writeLogToFile appends the
 * batch to logFileName as one JSON array. Callers can call writeLogToFile directly to flush a
 * shorter batch. The three-argument collectLog and writeLogToFile both lock the object, so logList
 * is only touched under that lock.
 */
package com.star.dot.tools

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.star.dot.base.DotDataApplication
import com.star.dot.tools.file.FileHelper
import java.io.IOException
import java.text.SimpleDateFormat

object LogCollect {
    val logFileName: String by lazy { "star_log_ordinary.txt" }

    internal val logFileNameErr: String by lazy { "star_log_err.txt" }

    private val logList = mutableListOf<Any>()
    private val gson = Gson()

    private const val maxLogListSize = 20
    private const val maxFileSize = 1024 * 1024L// 1 Mb

    private val rootPath: String? by lazy { DotDataApplication.INSTANT.filesDir?.absolutePath }
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * 读取日志内容
     */
    fun readLogCart(context: Context) {
        Log.e("", "开始收集")
        // With -t 500, logcat prints the last 500 lines and exits, so the copy loop below reaches
        // end of stream.
        val cmd = "logcat -t 500 --pid=" + android.os.Process.myPid()
        try {
            // 读取日志内容
            val process = Runtime.getRuntime().exec(cmd)
            val inputStream = process.inputStream
            Log.e("", "收集结果：" + inputStream.available())
            val logThread = object : Thread() {
                override fun run() {
                    try {
                        val buffer = ByteArray(1024)
                        // MODE_PRIVATE truncates the file, so each call keeps only the newest
                        // dump.
                        context.openFileOutput(logFileNameErr, Context.MODE_PRIVATE)?.use { output ->
                            while (true) {
                                val len = inputStream.read(buffer)
                                if (-1 == len) break
                                output.write(buffer, 0, len)
                                output.flush()
                            }
                        }
                    } catch (e: Exception) {
                        Log.d("writelog", "read logcat process failed. message: " + e.message)
                    } finally {
                        // Closes the process's streams and ends it once its output is copied.
                        process.destroy()
                    }

                }
            }
            logThread.start()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("", "收集异常：" + e.message)
        }
    }

    fun collectLog(tag: String? = null, msg: String? = null) {
        if (DotDataApplication.applicationIsInitialized()) {
            // Before the application is initialized, the message is dropped and only a debug line
            // is logged.
            collectLog(DotDataApplication.INSTANT, tag, msg)
        } else {
            Log.d("STAR_LOG", "请先初始化 DotDataApplication")
        }
    }

    /**
     * Holds the same lock as writeLogToFile, so adds, the shared formatter and the flush do not
     * interleave across threads.
     */
    @Synchronized
    fun collectLog(context: Context? = DotDataApplication.INSTANT, tag: String? = null, msg: String? = null) {
        if (TextUtils.isEmpty(msg)) return
        val time = sdf.format(System.currentTimeMillis())
        // This is built as a plain string, not JSON. gson later encodes it as one quoted array
        // element.
        val logMsg = "{Time:$time,Tag:$tag,LogMsg:$msg}"
        logList.add(logMsg)
        if (logList.size >= maxLogListSize) {
            writeLogToFile(context)
        }
    }

    @Synchronized
    fun writeLogToFile(context: Context? = DotDataApplication.INSTANT) {
        if (logList.size > 0) {
            try {
                // Each batch is a separate array, so the file holds arrays back to back, such as
                // [..][..], rather than one array.
                val json = gson.toJson(logList)
                val byteArray = json.toByteArray(charset = Charsets.UTF_8)
                logList.clear()
                val addSize = byteArray.size.toLong()// 将要写入文件的内容所占的字节数
                val staySize = FileHelper.getFileSize(context, logFileName)// 目前日志文件内容的字节数
                val resultSize = addSize + staySize
                // Example: 1,040,000 bytes on file plus an 8,576-byte batch gives 1,048,576, which
                // equals maxFileSize. The old file is deleted and the file restarts with just this
                // batch.
                if (resultSize >= maxFileSize) {// 超出预期内容大小，清空目标文件
                    FileHelper.deleteFile(context, logFileName)
                }
                // With a null context nothing is written, and the batch has already been cleared.
                context?.apply {
                    // MODE_APPEND adds this batch after the earlier ones.
                    openFileOutput(logFileName, Context.MODE_APPEND)?.use {
                        it.write(byteArray)
                    }
                }
            } catch (e: Exception) {
                Log.e("STAR_LOG_E", "运行日志文件写入失败：${e.message}")
                WCommonUtil.wLogE("运行日志文件写入失败：${e.message}")
            }
        }
    }
}
