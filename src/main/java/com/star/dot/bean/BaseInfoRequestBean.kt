/*
 * Wraps DeviceInfoBean under default event log_im_device_info, timestamped in milliseconds.
 */
package com.star.dot.bean

data class BaseInfoRequestBean(
    val ts      : Long = System.currentTimeMillis(),
    val seed    : Int =0,
    val event   : String ="log_im_device_info",
    val prefix  : String? ="platform",
    val data    : DeviceInfoBean?= null
)
