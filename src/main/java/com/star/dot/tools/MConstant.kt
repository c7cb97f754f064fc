/*
 * Holds process-wide settings and identifiers as plain mutable fields that other classes write and
 * read directly, for example AdvertisingIdClient storing ADID. There is no locking or change
 * notification.
 */
package com.star.dot.tools

import com.star.dot.bean.OtherInfoBean

object MConstant {
    // 开放网关地址列表
    var BASE_URLS_OPEN: Array<String> = arrayOf(
        BASE_URL_AWS_OPEN, BASE_URL_GOOGLE_OPEN, BASE_URL_AKAMAI_OPEN, BASE_URL_DOMESTIC_OPEN
    )
        /**
         * Only this object may reassign the array, but any caller can still change its elements.
         * It lists the four production gateways in order. Reading constants declared further down
         * works because const values are inlined at compile time.
         */
        private set

    // 开放环境(dev)
    const val BASE_URL_DEV_OPEN = "https://open-gateway.dev.example"

     // (AWS)
    private const val BASE_URL_AWS_OPEN = "https://open-gateway.prod-a.example"

     // (Google)
    private const val BASE_URL_GOOGLE_OPEN = "https://open-gateway.prod-b.example"

     // (Akamai)
    private const val BASE_URL_AKAMAI_OPEN = "https://open-gateway.cdn.example"

     // (国内)
    private const val BASE_URL_DOMESTIC_OPEN = "https://open-gateway.prod-c.example"

    // 开放环境(pre)
    const val BASE_URL_PRE_OPEN = "https://open-gateway.pre.example"

    // 开放环境(release)
    const val BASE_URL_RELEASE_OPEN = "https://open-gateway.release.example"

    var streamPrefix: String? = null

    var ROLE_ID: String? = null

    var GAME_ID: Int? = null

    var isDeBug = false

    var ADID: String? = null

    var DEVICE_ID: String? = null
    var timeDifference: Long = 0

    var screenWidth = 0
    var screenHeight = 0

    var IP: String? = null

    var sdkVersionName: String? = "2.14.0"

    var APP_KEY: String? = null
    var accountID: String? = null
    var serverID: String? = null
    var isRunOnEmulator: Int = 0

    var IS_SENSOR_PRESSURE = false

    var otherInfoBean: OtherInfoBean? = null
}
