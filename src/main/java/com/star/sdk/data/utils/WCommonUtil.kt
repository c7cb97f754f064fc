/*
 * Logs under one tag, gated by MConstant.isDeBug, and looks up a default sensor.
 */
package com.star.sdk.data.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Log

object WCommonUtil {
    private const val TAG = "STAR_SDK_DATA"

    /** isForce 为 true 时不论 MConstant.isDeBug 都输出 */
    fun wLogD(msg: String, isForce: Boolean = false) {
        // Logs are dropped unless debugging is on or isForce is passed; wLogE uses the same rule.
        if (isForce || MConstant.isDeBug) Log.d(TAG, msg)
    }

    fun wLogE(msg: String, isForce: Boolean = false) {
        if (isForce || MConstant.isDeBug) Log.e(TAG, msg)
    }

    fun getSensor(context: Context?, type: Int): Sensor? {
        // A null context and a missing sensor type both give null.
        val sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        return sensorManager?.getDefaultSensor(type)
    }
}
