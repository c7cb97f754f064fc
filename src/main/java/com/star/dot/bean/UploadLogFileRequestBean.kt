package com.star.dot.bean

import com.star.dot.tools.MConstant

/**
 * 上传日志文件请求参数
 */
data class UploadLogFileRequestBean(
    val ts: String = System.currentTimeMillis().toString(),
    val seed: Int = 0,
    val stream_prefix: String? = MConstant.streamPrefix,
    val real_time: String = "2",
)
