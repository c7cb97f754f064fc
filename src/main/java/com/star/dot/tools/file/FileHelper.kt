package com.star.dot.tools.file

import android.content.Context
import com.star.dot.base.DotDataApplication
import com.star.dot.tools.WCommonUtil.wLogE
import java.io.IOException

object FileHelper {
    private const val tag: String = "FileHelper"
    /**
     * 向文件写内容
     * @param context 上下文环境,提供默认值(DotDataApplication.INSTANT)
     * @param fileName 文件名
     * @param content 写入内容
     * @param mode 写入模式,默认(Context.MODE_APPEND)
     * @return 如果写入成功返回true,失败返回false
     */
    fun fileWrite(
        context: Context? = DotDataApplication.INSTANT,
        fileName: String,
        content: String,
        mode: Int? = Context.MODE_APPEND
    ): Boolean {
        return try {
            // A null mode becomes 0 (MODE_PRIVATE), which overwrites the file. A null context
            // writes nothing but still returns true.
            context?.openFileOutput(fileName, mode ?: 0)?.use {
                it.write(content.toByteArray())
            }
            true
        } catch (e: IOException) {
            "写入文件异常:${e.message}".wLogE()
            false
        }
    }

    /**
     * 获取内部文件大小,单位byte
     * @param context 上下文环境
     * @param fileName 指定文件名
     * @return int 目前文件的大小(byte),读取异常时返回-1
     */
    fun getFileSize(context: Context?, fileName: String): Int {
        return try {
            // Null context gives 0, and a missing file raises FileNotFoundException, which gives
            // -1.
            context?.openFileInput(fileName)?.use { it.available() } ?: 0
        } catch (e: IOException) {
            -1
        }
    }

    /**
     * 删除内容沙盒内文件
     *  @param context 上下文环境,提供默认值(DotDataApplication.INSTANT)
     *  @param startName 开头名, 默认为null
     */
    fun deleteAllFile(
        context: Context? = DotDataApplication.INSTANT,
        startName: String? = null
    ) {
        context?.fileList()?.let { nameArray ->
            if (startName != null) {
                nameArray.filter { it.startsWith(startName) }
                    .forEach { deleteFile(context, it) }
            } else {
                nameArray.forEach { deleteFile(context, it) }
            }
        }
    }

    /**
     * 删除内容沙盒内指定文件
     *  @param context 上下文环境,提供默认值(DotDataApplication.INSTANT)
     *  @param fileName 文件名
     */
    fun deleteFile(
        context: Context? = DotDataApplication.INSTANT,
        fileName: String
    ) {
        try {
            // Whether the file was deleted is not reported.
            context?.deleteFile(fileName)
        } catch (e: IOException) {
        }
    }

    /**
     * 读取内部文件,文件结尾不含"]"时向文件追加"]"
     * @param context 上下文环境
     * @param fileName 文件名
     */
    fun fileRead(context: Context?, fileName: String?) {
        fileName ?: return
        var str = ""
        var lastLine: String? = null
        // A missing file throws FileNotFoundException out of this method.
        context?.openFileInput(fileName)?.bufferedReader()?.use {
            it.lineSequence().forEach { line ->
                "$str>>>文件读取结果：$line".wLogE(isCollect = false)
                "$str>>>文件结尾是否包含]：${line.endsWith("]")}".wLogE(isCollect = false)
                lastLine = line
                // str accumulates earlier lines, so each log message is prefixed by everything
                // read before it.
                str = "$str\n$line"
            }
        }
        // Only the last line is the file's ending: one "]" is appended, in append mode, after
        // reading, when it does not end in "]".
        if (lastLine?.endsWith("]") == false) {
            fileWrite(context, fileName, "]")
        }
    }
}
