/*
 * Provides device identifiers: a random id kept per installation in shared preferences, and the
 * wlan0 MAC address.
 */
package com.star.dot.tools

import android.content.Context
import java.net.NetworkInterface
import java.util.UUID

object DeviceUtils {
    private const val KEY_DEVICE_ID = "star_dot_device_id"

    /**
     * 设备唯一标识：首次生成后存入 SharedPreferences(StarUnion_preferences)，同一安装内不变
     */
    fun getDeviceId(context: Context?): String? {
        // Without a context there is nothing to read or write, so the result is null.
        context ?: return null
        WCommonUtil.getDataFromSharedPreferences(context, KEY_DEVICE_ID)?.let { return it }
        // A new random UUID is made only when no stored id is found; apply() saves it
        // asynchronously while the same value is returned at once.
        val deviceId = UUID.randomUUID().toString()
        context.getSharedPreferences("StarUnion_preferences", Context.MODE_PRIVATE)
            .edit().putString(KEY_DEVICE_ID, deviceId).apply()
        return deviceId
    }

    /**
     * wlan0 的 MAC 地址，如 "aa:bb:cc:dd:ee:ff"；没有该网卡或读取失败时为 null
     */
    fun getMac(): String? {
        return try {
            NetworkInterface.getByName("wlan0")?.hardwareAddress
                ?.joinToString(":") { String.format("%02x", it) }
        } catch (e: Exception) {
            null
        }
    }
}
