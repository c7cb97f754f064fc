@file:JvmName("DotDataBeanKt")

package com.star.dot.bean

import android.annotation.SuppressLint
import java.util.Calendar

/**
 * Built once on first use, so later locale changes are not reflected.
 */
@SuppressLint("ConstantLocale")
private val calendar: Calendar by lazy {
    Calendar.getInstance()
}
