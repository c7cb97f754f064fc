/*
 * Records screen touches as local SQLite events and uploads them in batches. dispatchTouchEvent
 * counts clicks and saves one event per down and per up, together with the updated config. Every
 * ten seconds a Timer starts a background thread that sends all stored rows for the current config
 * id through NetWorkApi.eventReport. Both paths share the config and the counters. initConfig must
 * run first, because it restores the counters, decides whether collection is open and starts the
 * timer; a successful upload deletes the sent rows and runs it again.
 */
package com.star.sdk.data.controls

import android.content.Context
import android.hardware.Sensor
import android.view.MotionEvent
import com.google.gson.Gson
import com.star.sdk.data.bean.DataReportBean
import com.star.sdk.data.bean.EventBean
import com.star.sdk.data.bean.EventConfigBean
import com.star.sdk.data.bean.EventScreenTouchBean
import com.star.sdk.data.network.NetWorkApi
import com.star.sdk.data.sqlite.SQLiteDB
import com.star.sdk.data.utils.MConstant
import com.star.sdk.data.utils.WCommonUtil
import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class ScreenTouchEventControls(private val context: Context, private var config: EventConfigBean) {

    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Delay before the first upload check and the gap between checks, in milliseconds: 10,000,
     * which is 10 s.
     */
    private val periodTime = 1000L * 10

    private val sdf: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyMMdd")
    }

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    private var isOpen = false

    /**
     * 点击数
     */
    private var clickRnk = 0L
    /**
     * clickRnk counts every saved down and up, while totalClickRnk counts whole clicks, so one
     * full click adds 2 to the first and 1 to the second.
     */
    private var totalClickRnk = 0L
    /**
     * Shared by the down and the up of one touch, and cleared after ACTION_UP.
     */
    private var randomUUID: String? = null

    init {

        MConstant.IS_SENSOR_PRESSURE =
            WCommonUtil.getSensor(context, Sensor.TYPE_PRESSURE) != null

        initConfig()

    }

    private fun initConfig() {
        // 根据配置信息获取事件之前保存的信息
        val eventConfigBeanTemp = SQLiteDB.getInstance(context)?.queryEventConfig(config.configId)
        WCommonUtil.wLogD("查询到的配置信息：${gson.toJson(eventConfigBeanTemp)}")
        // 如果为空，则说明之前没有使用过
        if (eventConfigBeanTemp == null) {
            // 将配置保存
            config.starDate = null
            config.clickRnk = 0L
            config.totalClickRnk = 0L
            SQLiteDB.getInstance(context)?.saveEventConfig(config)
        } else {
            // 之前使用过
            if (eventConfigBeanTemp.interval != config.interval || eventConfigBeanTemp.collection_limit != config.collection_limit) {
                // 如果和之前的配置不同，则那新配置替换旧的配置
                config.starDate = null
                config.clickRnk = 0L
                // Only the click total survives a change of interval or collection_limit; the
                // per-config count and the start date begin again.
                config.totalClickRnk = eventConfigBeanTemp.totalClickRnk
                SQLiteDB.getInstance(context)?.updateEventConfig(config)
            } else {
                // 检测当前配置是否可以继续收集数据
                if (!eventConfigBeanTemp.isCanCollect(currentDate)) {
                    // Returns before startTimer, so this call starts no timer.
                    isOpen = false
                    return
                }
                // 使用之前的配置
                config = eventConfigBeanTemp
            }
        }
        totalClickRnk = config.totalClickRnk ?: 0L
        // Rebuilds the per-event counter from whole clicks: a totalClickRnk of 3 gives a clickRnk
        // of 6, and the next down then saves 7 with a total of 4.
        clickRnk = totalClickRnk * 2

        isOpen = true
        startTimer()
    }

    @Synchronized
    fun updateAccountInfo() {
        initConfig()
    }

    // 查询本地全部屏幕点击事件上传服务器
    private fun queryAllScreenEventData() {
        Thread {
            val eventConfigId = config.eventConfigId ?: config.configId
            val eventList = SQLiteDB.getInstance(context)?.queryAllScreenEventData(eventConfigId)
            if (!eventList.isNullOrEmpty()) {
                // Stopping the timer means no further tick starts while this batch is being sent.
                stopTimer()
                val jsonStr = gson.toJson(eventList)
                WCommonUtil.wLogD("查询本地事件记录结果(size:${eventList.size})：${jsonStr}")
                NetWorkApi.eventReport(jsonStr) { isSuccess, _ ->
                    if (isSuccess) {
                        eventList.forEach {
                            SQLiteDB.getInstance(context)
                                ?.deleteData("where number = '${it.number}' and configId = '${it.configId}'")
                        }
                        // Runs initConfig again, which reloads the config and restarts the timer
                        // when collection is still allowed.
                        updateAccountInfo()
                    } else {
                        // The rows stay for the next tick.
                        startTimer()
                    }
                }
            }
        }.start()
    }

    @Synchronized
    fun dispatchTouchEvent(ev: MotionEvent?) {
        val action = ev?.actionMasked
        if (!isOpen) {
            return
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // 按下
                randomUUID = UUID.randomUUID().toString()
                totalClickRnk++
                clickRnk++
                config.clickRnk = (config.clickRnk ?: 0L) + 1
                config.totalClickRnk = totalClickRnk
                val eventScreenTouchPress = EventScreenTouchBean(
                    config.interval,
                    config.collection_limit,
                    totalClickRnk,
                    uuid = randomUUID
                )
                saveEventData(eventScreenTouchPress.init(context, ev), clickRnk)
                if ((config.starDate ?: 0L) == 0L) {
                    config.starDate = currentDate
                }
            }

            MotionEvent.ACTION_UP -> {
                // 弹起
                if (randomUUID == null || 0L == totalClickRnk) {
                    // 如果uuid为空的话，即按下时
                    randomUUID = UUID.randomUUID().toString()
                    totalClickRnk++
                    config.totalClickRnk = totalClickRnk
                }
                clickRnk++
                val eventScreenTouchPress = EventScreenTouchBean(
                    config.interval,
                    config.collection_limit,
                    totalClickRnk,
                    uuid = randomUUID
                )
                saveEventData(eventScreenTouchPress.init(context, ev), clickRnk)
                // 检测当前配置是否可以继续收集数据
                isOpen = config.isCanCollect(currentDate)
                randomUUID = null
            }
        }
    }

    private fun saveEventData(eventScreenTouchBean: EventScreenTouchBean, clickRnk: Long) {
        val json = gson.toJson(
            EventBean(eventName = "st_app_screen_touch", eventBody = eventScreenTouchBean).init(
                context
            )
        )
        val dataReportBean = DataReportBean(data = json)
        val number =
            SQLiteDB.getInstance(context)
                ?.saveEventScreenTouch(dataReportBean, clickRnk, config.eventConfigId ?: config.configId)
        // The config is written on every saved event so that the counters and the start date
        // outlast the process.
        SQLiteDB.getInstance(context)?.updateEventConfig(config)
        WCommonUtil.wLogD("(saveNumber:$number)屏幕点击事件jsonStr：${json}")
    }


    /**
     * Today's date as one number made from the year, month and day digits of the offset-corrected
     * clock; it is what isCanCollect receives.
     */
    private val currentDate: Long
        get() = sdf.format(MConstant.currentUtcTime).toLong()

    internal fun startTimer() {
        // Cancels any previous timer first, so at most one timer from this instance is running.
        stopTimer()
        timerTask = object : TimerTask() {
            override fun run() {
                queryAllScreenEventData()
            }
        }
        timer = Timer()
        timer!!.schedule(timerTask, periodTime, periodTime)
    }

    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
            timerTask = null
        }
    }
}
