/*
 * A tap-collection config whose period counters are checked and reset by isCanCollect and stored
 * per configId.
 */
package com.star.sdk.data.bean

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * 屏幕点击采集配置：以首次按下为起点的 interval 天内最多采集 collection_limit 次点击，
 * 周期结束后开始新的周期。
 */
data class EventConfigBean(
    var configId: String,
    var eventConfigId: String? = null,
    var interval: Int? = null,
    var collection_limit: Int? = null,
    /** 本周期首次按下的日期(yyyyMMdd) */
    var starDate: Long? = null,
    /** 本周期内的点击数 */
    var clickRnk: Long? = 0L,
    /** 累计点击数 */
    var totalClickRnk: Long? = 0L
) {
    /**
     * 当前日期(yyyyMMdd)是否还可以采集；周期已过时从此日重新计数。
     */
    fun isCanCollect(currentDate: Long): Boolean {
        // A missing or 0 starDate means no period has started, so nothing is reset.
        val start = starDate ?: 0L
        // Example: with interval 1, starDate day D and currentDate day D+1, the gap is 1 day,
        // which is at least 1. The period ends, starDate is cleared and clickRnk drops to 0, while
        // totalClickRnk is kept.
        if (start != 0L && interval != null && daysBetween(start, currentDate) >= interval!!) {
            starDate = null
            clickRnk = 0L
        }
        // No limit means collection is always allowed; with limit 10, clickRnk 9 allows and 10
        // refuses.
        return collection_limit == null || (clickRnk ?: 0L) < collection_limit!!
    }

    private fun daysBetween(from: Long, to: Long): Long {
        // Parsing both dates in UTC makes each day exactly 24 hours long, so toDays returns whole
        // days.
        val format = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val millis = format.parse(to.toString())!!.time - format.parse(from.toString())!!.time
        return TimeUnit.MILLISECONDS.toDays(millis)
    }
}
