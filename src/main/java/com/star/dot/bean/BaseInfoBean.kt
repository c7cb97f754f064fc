/*
 * Base event record whose fields are filled once at construction from MConstant, the clock, locale
 * and zone, after which a log_id is hashed from them plus a random UUID.
 */
package com.star.dot.bean

import android.os.Build
import com.star.dot.tools.DateTimeUtil
import com.star.dot.tools.MConstant
import com.star.dot.tools.WCommonUtil
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

open class BaseInfoBean {
    var event_name  :String?                       = null       //事件名称
    var log_id      :String?                       = null       //系统编号
    /**
     * abs keeps it non-negative: now 1000 and difference 1500 gives 500.
     */
    val created_at: Long=(abs(System.currentTimeMillis()-MConstant.timeDifference))

    val zone: String                = DateTimeUtil.getZone()       //玩家时区
    val device_id: String?          = MConstant.DEVICE_ID           //设备唯一标识
    val role_id: String?            = MConstant.ROLE_ID ?:MConstant.DEVICE_ID
    val game_id: Int?               = MConstant.GAME_ID
    val country:String                 = Locale.getDefault().country //设备国家代码
    val device_os:Int                  = 1 //设备操作系统

    init {
        // Placed after all property initializers so the hashed ids are already set.
        createLogId()
    }

    /**
     * 生成log_id
     */
    fun createLogId() {
        this.log_id = "Android_" +
                WCommonUtil
                    .md5("${UUID.randomUUID()}${Build.TIME}${Build.ID}${this.game_id}${this.role_id}${this.device_id}")
    }



}
