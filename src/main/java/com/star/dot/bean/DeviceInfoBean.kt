/*
 * Gathers device, locale and app details into one record, filling most fields from MConstant,
 * Build, Locale and WCommonUtil when an instance is built, so those values must be set beforehand.
 * The init block then copies six values from MConstant.otherInfoBean over the matching fields.
 */
package com.star.dot.bean

import android.os.Build
import com.star.dot.tools.MConstant
import com.star.dot.tools.WCommonUtil
import java.util.Locale

/*
 * Device info related Bean
 */
data class DeviceInfoBean(
    var app_key: String? = MConstant.APP_KEY,
    val device_id: String? = MConstant.DEVICE_ID,
    val country: String? = Locale.getDefault().displayCountry,
    val device_area: String? = Locale.getDefault().displayCountry,
    val device_memory: String? = null,
    val available_memory: String? = null,
    val device_storage: String? = null,
    val available_storage: String? = null,
    val device_os: Int = 1,
    val device_name: String? = Build.MODEL,
    val device_os_version: String? = Build.VERSION.RELEASE,
    val device_language: String? = WCommonUtil.getSystemLocale(),
    var device_token: String? = null,
    val emulator: Boolean? = MConstant.isRunOnEmulator == 1,
    val package_name: String? = null,
    var res_version: String? = null,
    val app_version: String? = null,
    val sdk_version: String? = "2.14.0",
    var af_sdk_version: String? = null,
    var apps_flyer_id: String? = null,
    val adid: String? = MConstant.ADID,
    var idfa: String? = null,
    var idfv: String? = null,
    var role_id: String? = MConstant.ROLE_ID
) {
    /**
     * Runs after every constructor property is assigned, so values from otherInfoBean replace any
     * passed in for these six fields.
     */
    init {
        initOtherInfo()
    }

    //Complete data of other information
    fun initOtherInfo() {
        // When otherInfoBean is null nothing changes and the fields keep their constructor values;
        // a null field inside it still overwrites.
        MConstant.otherInfoBean?.let { otherInfoBean ->
            idfa = otherInfoBean.idfa
            idfv = otherInfoBean.idfv
            apps_flyer_id = otherInfoBean.apps_flyer_id
            af_sdk_version = otherInfoBean.af_sdk_version
            device_token = otherInfoBean.device_token
            res_version = otherInfoBean.res_version
        }
    }
}
