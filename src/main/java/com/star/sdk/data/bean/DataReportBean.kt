package com.star.sdk.data.bean

/**
 * 本地保存的一条事件：data 为 EventBean 的 JSON
 */
data class DataReportBean(
    val data: String,
    val number: Long? = null,
    val configId: String? = null
)
