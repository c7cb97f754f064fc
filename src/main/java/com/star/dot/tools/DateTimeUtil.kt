/*
 * Gives the device's default time zone id for records.
 */
package com.star.dot.tools

import java.util.TimeZone

object DateTimeUtil {
    /**
     * 玩家时区，如 "Asia/Shanghai"
     */
    fun getZone(): String = TimeZone.getDefault().id
}
