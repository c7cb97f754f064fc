/*
 * One touch sample. init reads the action and the last pointer's position, size and pressure from
 * a MotionEvent, plus MConstant's pressure-sensor flag.
 */
package com.star.sdk.data.bean

import android.content.Context
import android.view.MotionEvent
import com.star.sdk.data.utils.MConstant

/**
 * 一次屏幕触摸事件，up 与同一次点击的 down 共用 uuid
 */
data class EventScreenTouchBean(
    val interval: Int?,
    val collection_limit: Int?,
    val totalClickRnk: Long?,
    var action: Int? = null,
    var pointer_count: Int? = null,
    var pointer_index: Int? = null,
    var x_pos: Float? = null,
    var y_pos: Float? = null,
    var size: Float? = null,
    var pressure: Float? = null,
    var is_pressure: Int? = null,
    val uuid: String? = null
) {
    fun init(context: Context, ev: MotionEvent?): EventScreenTouchBean {
        is_pressure = if (MConstant.IS_SENSOR_PRESSURE) 1 else 0
        // A null event leaves every motion field null, and only is_pressure is set.
        if (ev != null) {
            // The last index is the highest pointer, so with two fingers down index 1 is read.
            val index = ev.pointerCount - 1
            // actionMasked strips the pointer index, so a second finger going down reads as
            // ACTION_POINTER_DOWN (5).
            action = ev.actionMasked
            pointer_count = ev.pointerCount
            pointer_index = index
            x_pos = ev.getX(index)
            y_pos = ev.getY(index)
            size = ev.getSize(index)
            pressure = ev.getPressure(index)
        }
        return this
    }
}
