/*
 * Groups optional device, SDK and resource-version strings, each defaulting to null.
 */
package com.star.dot.bean

data class OtherInfoBean(
    val idfa: String? = null,
    val idfv: String? = null,
    val apps_flyer_id: String? = null,
    val af_sdk_version: String? = null,
    val device_token: String? = null,
    val res_version: String? = null
)
