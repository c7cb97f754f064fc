/*
 * Reads device resource totals from the platform. Storage sizes come from StatFs on the data
 * directory as block count times block size, and RAM sizes come from ActivityManager's memory
 * info. The version name comes from the package manager, and every size is returned as a decimal
 * string of bytes.
 */
package com.star.dot.tools

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs

/**
 * 设备内存、存储和应用版本，大小均为字节数的字符串
 */
object SystemUtils {
    /** ROM总大小 */
    fun getTotalInternalMemorySize(): String {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Multiplied as Long, so 1000000 blocks of 4096 bytes give "4096000000" without overflow.
        return (stat.blockCountLong * stat.blockSizeLong).toString()
    }

    /** ROM可用大小 */
    fun getAvailableInternalMemorySize(): String {
        val stat = StatFs(Environment.getDataDirectory().path)
        return (stat.availableBlocksLong * stat.blockSizeLong).toString()
    }

    /** RAM总大小 */
    fun getTotalMem(context: Context?): String? = memoryInfo(context)?.totalMem?.toString()

    /** RAM可用大小 */
    fun getAvailMem(context: Context?): String? = memoryInfo(context)?.availMem?.toString()

    /** 应用版本名 */
    fun getVersion(context: Context?): String? {
        // A null context yields null instead of a package lookup.
        context ?: return null
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    /**
     * Returns null when the context or the activity service is missing, so both RAM getters then
     * return null.
     */
    private fun memoryInfo(context: Context?): ActivityManager.MemoryInfo? {
        val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return manager?.let { ActivityManager.MemoryInfo().also { info -> it.getMemoryInfo(info) } }
    }
}
