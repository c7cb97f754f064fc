/*
 * Guesses whether the device is an emulator by reading /proc/cpuinfo through cat and flagging it
 * when the lowercased text mentions intel or amd. A null context returns false without reading
 * anything.
 */
package com.star.dot.tools

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale

/**
 * Used for obtaining some mobile phone information
 * Especially if it is an emulator, the CPU information is that of a computer.
 */
object EmulatorChecker {
    /**
     * 检查模拟器环境
     */
    fun isEmulator(context: Context?): Boolean {
        if (context == null) return false
        val isSimulator = checkIsNotRealPhone()
        WCommonUtil.wLogD("是否是模拟器 根据CPU是否为电脑来判断是否为模拟器:$isSimulator")
        return isSimulator
    }

    private fun checkIsNotRealPhone(): Boolean {
        val cpuInfo = readCpuInfo()
        // These are plain substring checks, so the words may sit anywhere in the text. An empty
        // read, as after an IOException, yields false.
        return cpuInfo.contains("intel") || cpuInfo.contains("amd")
    }

    /**
     * 读取CPU信息
     */
    private fun readCpuInfo(): String {
        var result = ""
        try {
            val args = arrayOf("/system/bin/cat", "/proc/cpuinfo")
            val cmd = ProcessBuilder(*args)
            val process = cmd.start()
            val output = StringBuffer()
            var str: String? = ""
            val reader = BufferedReader(
                InputStreamReader(process.inputStream, "utf-8")
            )
            while (reader.readLine().also { str = it } != null) {
                // Lines are appended without separators, so the CPU info becomes one run of text.
                output.append(str)
            }
            reader.close()
            result = output.toString()
            return result.lowercase(Locale.getDefault())
        } catch (ignored: IOException) {
        }
        return result
    }
}
