/*
 * Config entry: nullable status and value strings, null by default.
 */
package com.star.dot.bean

data class ConfigDataBean(
    val status: String?=null,
    val value: String?=null
)
