package com.star.dot.listener

/**
 * 获取上传日志接口返回结果
 */
interface UploadLogFileListener {
    /**
     * 获取上传日志接口返回结果
     */
    fun uploadResultBack(code: Int = 0, msg: String? = null)
}
