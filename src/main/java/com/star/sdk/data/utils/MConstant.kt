/*
 * Holds process-wide mutable SDK settings and identifiers, plus a clock corrected by a stored
 * offset.
 */
package com.star.sdk.data.utils

import com.star.sdk.data.bean.IpInfoBean

object MConstant {

    // 对接平台
    const val PLANT_ID = "10"

    var SECRET_ID = ""
    var APP_SECRET = ""
    var AES_KEY = ""
    var DEVICE_ID: String? = null
    var DISTINCT_ID: String? = null
    var ACCOUNT_ID: String? = null
    var ROLE_ID: String? = null
    var SERVER_ID: String? = null

    var isDeBug = false

    var ipInfoBean: IpInfoBean? = null

    // 本地时间和网络时间差
    var timeDifference: Long? = null

    var IS_SENSOR_PRESSURE = true

    /**
     * System time minus timeDifference, or zero when it is unset: 1000 ms with a difference of 200
     * gives 800. Each read is logged.
     */
    val currentUtcTime: Long
        get() {
            val currentTime = System.currentTimeMillis() - (timeDifference ?: 0L)
            WCommonUtil.wLogD("获取到当前时间为：$currentTime", isForce = true)
            return currentTime
        }
}
