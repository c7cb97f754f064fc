/*
 * Holds the event record type, which adds an event name and distinct id to BaseInfoBean's fields
 * and merges extra JSON into a serialized record, plus one lazily created shared Calendar.
 */
@file:JvmName("DotDataBeanKt")

package com.star.dot.bean

import android.annotation.SuppressLint
import android.text.TextUtils
import java.util.Calendar
import org.json.JSONObject

@get:SuppressLint("ConstantLocale")
internal val calendar: Calendar by lazy {
    Calendar.getInstance()
}

/**
 * 打点记录：BaseInfoBean 的记录头加上事件名和 distinct_id
 */
class DotDataBean(eventName: String?, distinctId: String?) : BaseInfoBean() {
    val distinct_id: String? = distinctId

    init {
        event_name = eventName
    }

    /**
     * 把自定义 JsonObject 串 extension 的字段并入记录 jsonStr；extension 为空时原样返回。
     */
    fun mergeJson(jsonStr: String, extension: String?): String {
        if (TextUtils.isEmpty(extension)) return jsonStr
        // Text in either argument that is not a JSON object throws JSONException.
        val record = JSONObject(jsonStr)
        val ext = JSONObject(extension)
        // Keys from extension replace same-named record keys, so {"a":1} merged with {"a":2,"b":3}
        // gives {"a":2,"b":3}.
        for (key in ext.keys()) {
            record.put(key, ext.get(key))
        }
        return record.toString()
    }
}
