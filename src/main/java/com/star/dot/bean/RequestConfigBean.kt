/*
 * Defaults are set when each instance is built: MConstant.GAME_ID, the current epoch milliseconds,
 * seed 0 and a fixed module code.
 */
package com.star.dot.bean

import com.star.dot.tools.MConstant

data class RequestConfigBean(
    val value: Int? = MConstant.GAME_ID,
    val ts: Long = System.currentTimeMillis(),
    val seed: Int = 0,
    val module_code: String = "touch_data_upload_controller"
)
