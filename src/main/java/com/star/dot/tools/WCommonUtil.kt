/*
 * Gathers logging, MD5 hashing, sensor lookup, system language and SharedPreferences reads. The
 * String extension loggers print to logcat when isShow is set, which defaults to
 * MConstant.isDeBug. They also hand the message to LogCollect.collectLog when isCollect is set.
 * The plain wLogE and wLogD wrap them, optionally cutting the message to LOG_LINE characters
 * first. @Synchronized on these object methods locks the WCommonUtil instance, so log calls from
 * different threads run one at a time.
 */
package com.star.dot.tools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object WCommonUtil {

    /**
     * 同步输出Log.e日志,并可选择收集日志。
     */
    @Synchronized
    fun String.wLogE(
        tag: String? = "STAR_LOG_E",
        isShow: Boolean = MConstant.isDeBug,
        isCollect: Boolean = true
    ) {
        // Showing and collecting are independent; with both false the call does nothing.
        if (isShow) {
            Log.e(tag, this)
        }
        if (isCollect) {
            LogCollect.collectLog(tag, this)
        }
    }

    /**
     * 同步输出Log.d日志,并可选择收集日志。
     */
    @Synchronized
    fun String.wLogD(
        tag: String? = "STAR_LOG_D",
        isShow: Boolean = MConstant.isDeBug,
        isCollect: Boolean = true
    ) {
        if (isShow) {
            Log.d(tag, this)
        }
        if (isCollect) {
            LogCollect.collectLog(tag, this)
        }
    }

    /**
     * 以普通函数形式输出Log.e日志: isSave 是否收集, isLong 为 false 时只取前 [LOG_LINE] 个字符。
     */
    fun wLogE(msg: String, isSave: Boolean = true, isLong: Boolean = true) =
        (if (isLong) msg else msg.take(LOG_LINE)).wLogE(isCollect = isSave)

    /**
     * 以普通函数形式输出Log.d日志,参数同 wLogE。
     */
    fun wLogD(msg: String, isSave: Boolean = true, isLong: Boolean = true) =
        (if (isLong) msg else msg.take(LOG_LINE)).wLogD(isCollect = isSave)

    /** logcat 单条日志的长度上限 */
    private const val LOG_LINE = 4000

    /**
     * 计算内容的MD5值(十六进制字符串),内容为空时返回空字符串
     */
    @Throws(NoSuchAlgorithmException::class)
    fun md5(str: String?): String {
        // Both null and "" return "" before hashing, so the str!! below cannot throw.
        if (TextUtils.isEmpty(str)) {
            return ""
        }
        //1、创建一个提供信息摘要算法的对象，初始化为md5算法对象
        val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")

        //2、将消息变成byte数组
        val input = str!!.toByteArray(Charsets.UTF_8)

        //3、计算后获得字节数组
        val buff: ByteArray = messageDigest.digest(input)

        //4、把数组每一字节(一个字节占八位)换成16进制连成md5字符串
        val hex = StringBuilder(buff.size * 2)
        for (byte in buff) {
            var byteHex = Integer.toHexString(byte.toInt())
            // Kotlin bytes are signed. For 0..15 the zero pad gives two digits, so "a" becomes
            // "0a". Negative bytes also pass this test, but toHexString gives eight digits there,
            // so -85 gives "ffffffab", then "0ffffffab", and the last-two cut leaves "ab".
            if (byte < 16) {
                byteHex = "0$byteHex"
            }
            // 只取最后两位,负数的补码前缀会被去掉
            hex.append(byteHex.substring(byteHex.length - 2))
        }
        return hex.toString()
    }

    /**
     * 获取传感器
     * @param type 传感器类型(默认气压传感器)
     * @return 传感器
     */
    fun getSensor(context: Context?, type: Int = Sensor.TYPE_PRESSURE): Sensor? {
        // A null context yields null, as does a device with no default sensor of that type.
        val sensorManager: SensorManager? =
            context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        return sensorManager?.getDefaultSensor(type)
    }

    /**
     * 获取系统当前默认语言
     */
    fun getSystemLocale(): String? {
        val locale: Locale =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 on, the first of the user's preferred locales is used; older
                // versions use the default locale.
                LocaleList.getDefault()[0]
            } else {
                Locale.getDefault()
            }
        return locale.language
    }

    /**
     * 从SharedPreferences中获取数据,默认文件名(StarUnion_preferences)
     * 本数据存储类作用于本地。迁移其他机型会丢失数据
     */
    fun getDataFromSharedPreferences(
        context: Context,
        key: String?,
        name: String = "StarUnion_preferences"
    ): String? {
        val sharedPreferences = context.getSharedPreferences(
            name,
            Context.MODE_PRIVATE
        )
        // Returns null when the key is absent.
        return sharedPreferences.getString(key, null)
    }
}
