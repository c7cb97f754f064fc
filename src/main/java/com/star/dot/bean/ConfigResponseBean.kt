/*
 * Response envelope carrying a ConfigDataBean payload; every field may be null.
 */
package com.star.dot.bean

data class ConfigResponseBean(
    val code:Int?=null,
    val message:String?=null,
    val data: ConfigDataBean?=null
)
