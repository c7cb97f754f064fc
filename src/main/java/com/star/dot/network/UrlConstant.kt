/*
 * Collects the relative request paths as compile-time string constants, each starting with a
 * slash, for the networking code to reference.
 */
package com.star.dot.network

object UrlConstant {
    const val CONFIG_URL = "/common/config"

    /**
     * 数据上报地址
     */
    const val DOT_DATA_UPLOAD_URL = "/report/file"

    /**
     * im设备信息上报
     */
    const val LOG_IM_DEVICE_INFO = "/report"

    /**
     * 延迟测试
     */
    const val NETWORK_PROBE = "/v1/network/probe"

    /**
     * 系统时间
     */
    const val SYSTEM_TIME = "/system-time"

    /**
     * 上报S3地址
     */
    const val RUNTIME_UPLOAD_URL = "/report/file/s3"
}
