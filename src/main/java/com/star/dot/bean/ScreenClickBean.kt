/*
 * Builds one screen-touch log record whose device, account and environment fields come from global
 * settings and device helpers when the object is constructed. createScreenClickBean then fills the
 * per-event fields on the same instance: the timestamp, the calendar date, a fresh log id and the
 * touch data from a MotionEvent. createLogId is called only from there.
 */
package com.star.dot.bean

import android.os.Build
import android.view.MotionEvent
import com.star.dot.tools.DateTimeUtil
import com.star.dot.tools.DeviceUtils
import com.star.dot.tools.MConstant
import com.star.dot.tools.WCommonUtil
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

/**
 * raw_x_pos and raw_y_pos default to the screen width and height, and createScreenClickBean never
 * overwrites them.
 */
data class ScreenClickBean(
    var log_id: String? = null,
    val event_name: String? = "log_screen_touch_event",
    var created_at: Long? = null, // 创建时间
    val zone: String? = DateTimeUtil.getZone(),
    val device_id: String? = MConstant.DEVICE_ID,
    val role_id: String? = MConstant.ROLE_ID ?: MConstant.DEVICE_ID,
    val game_id: Int? = MConstant.GAME_ID,
    val country: String? = Locale.getDefault().country,
    val device_os: Int = 1,
    val account_id: String? = MConstant.accountID,
    val server_id: String? = MConstant.serverID,
    val device_name: String? = android.os.Build.MODEL,
    val os_version: String = android.os.Build.VERSION.RELEASE,
    val mac_wifi: String? = DeviceUtils.getMac(),
    val media_source: String? = null,
    val ip: String? = null,
    val random_uuid: String? = null, // 同一次点击的按下和弹起共用
    val is_simulator: Int? = MConstant.isRunOnEmulator,//是否是模拟器;0表示真实设备，1表示模拟器设备
    // 滑动动作参数
    var action: Int? = null,
    var pointer_count: Int? = null,
    var pointer_id: String? = null,
    var pointer_index: Int? = null,
    var x_pos: Float? = null,
    var y_pos: Float? = null,
    var raw_x_pos: Int? = MConstant.screenWidth,
    var raw_y_pos: Int? = MConstant.screenHeight,
    var size: Float? = null,
    var pressure: Float? = null,
    var is_pressure: Int? = if (MConstant.IS_SENSOR_PRESSURE) 1 else 0, // 手机是否支持有压感。0表示不支持，1表示支持。
    var year: Int? = null,
    var month: Int? = null,
    var day: Int? = null
) {
    @Throws(NoSuchAlgorithmException::class)
    fun createScreenClickBean(event: MotionEvent?): ScreenClickBean {
        // Applies the stored time offset; abs keeps the result non-negative, e.g. now 1000 with
        // offset 1500 gives 500.
        val currentTime = abs(System.currentTimeMillis() - MConstant.timeDifference)
        calendar.timeInMillis = currentTime
        this.created_at = currentTime
        this.year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so January 0 becomes 1.
        this.month = calendar.get(Calendar.MONTH) + 1
        this.day = calendar.get(Calendar.DATE)
        // A new random UUID goes into the hash on every call, so reusing this instance for press
        // and release still gives each record its own log_id.
        this.createLogId()
        // With a null event, the touch fields keep whatever values they already held.
        if (event != null) {
            // Only the last pointer is recorded; with two fingers down, pointerCount 2 gives index
            // 1.
            val lastPointerIndex = event.pointerCount - 1
            this.action = event.actionMasked
            this.pointer_count = lastPointerIndex + 1
            this.pointer_index = lastPointerIndex
            this.x_pos = event.getX(lastPointerIndex)
            this.y_pos = event.getY(lastPointerIndex)
            this.size = event.getSize(lastPointerIndex)
            this.pressure = event.getPressure(lastPointerIndex)
        }

        // Returns this same mutated instance, not a copy.
        return this
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun createLogId() {
        // The "Android_" prefix is followed by the MD5 of the UUID, build time, build id, game_id,
        // role_id and device_id.
        this.log_id = "Android_${
            WCommonUtil.md5("${UUID.randomUUID()}${
                Build.TIME
            }${Build.ID}${this.game_id}${
                this.role_id
            }${this.device_id}")
        }"
    }
}
