/*
 * Describes the device as a record with event name log_hardware_info, written to the same event
 * file as dot records. initInfo fills brand, model, OS version, first ABI, screen size, total RAM
 * and internal storage, the wlan0 MAC and the emulator flag from the platform and the tool
 * objects. The account fields open_id, open_id_type and email are left untouched by initInfo.
 */
package com.star.dot.bean

import android.content.Context
import android.os.Build
import com.star.dot.tools.DeviceUtils
import com.star.dot.tools.MConstant
import com.star.dot.tools.ScreenUtils
import com.star.dot.tools.SystemUtils

/**
 * 硬件信息记录，与打点记录写入同一事件文件
 */
class HardwareInfoBean : BaseInfoBean() {
    var open_id: String? = null
    var open_id_type: String? = null
    var email: String? = null
    var brand: String? = null
    var device_name: String? = null
    var os_version: String? = null
    var cpu_abi: String? = null
    var screen_width: Int? = null
    var screen_height: Int? = null
    var device_memory: String? = null
    var device_storage: String? = null
    var mac_wifi: String? = null
    var is_simulator: Int = 0

    init {
        event_name = "log_hardware_info"
    }

    /**
     * With a null context the Build fields are still set, and device_memory becomes null.
     */
    fun initInfo(context: Context?) {
        brand = Build.BRAND
        device_name = Build.MODEL
        os_version = Build.VERSION.RELEASE
        // The first supported ABI is the preferred one; an empty list gives null.
        cpu_abi = Build.SUPPORTED_ABIS.firstOrNull()
        screen_width = ScreenUtils.getScreenWidth(context)
        screen_height = ScreenUtils.getScreenHeight(context)
        device_memory = SystemUtils.getTotalMem(context)
        device_storage = SystemUtils.getTotalInternalMemorySize()
        mac_wifi = DeviceUtils.getMac()
        is_simulator = MConstant.isRunOnEmulator
    }
}
