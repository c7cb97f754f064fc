/*
 * An event envelope; init stamps it with the package name and with the ids and time currently held
 * in MConstant.
 */
package com.star.sdk.data.bean

import android.content.Context
import com.star.sdk.data.utils.MConstant

/**
 * 事件信封：事件名、事件体和当前用户的各 id
 */
data class EventBean(
    val eventName: String,
    val eventBody: Any?,
    var packageName: String? = null,
    var deviceId: String? = null,
    var distinctId: String? = null,
    var accountId: String? = null,
    var roleId: String? = null,
    var serverId: String? = null,
    var time: Long? = null
) {
    /**
     * Copies MConstant's values at the moment of the call, so ids changed later don't reach an
     * envelope already built. It returns this for chaining.
     */
    fun init(context: Context): EventBean {
        packageName = context.packageName
        deviceId = MConstant.DEVICE_ID
        distinctId = MConstant.DISTINCT_ID
        accountId = MConstant.ACCOUNT_ID
        roleId = MConstant.ROLE_ID
        serverId = MConstant.SERVER_ID
        time = MConstant.currentUtcTime
        return this
    }
}
