package com.star.dot.bean

/**
 * 上传运行日志文件请求参数
 */
data class UploadRunTimeLogFileRequestBean(
    val ts: Long = System.currentTimeMillis() / 1000,
    val seed: Int = 1,
    val upload_type: String = "runtime_log",
)
