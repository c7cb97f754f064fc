/*
 * Response envelope: numeric code, message and PublicDataBean payload, all nullable.
 */
package com.star.dot.bean

data class BaseResponseBean(
    val code:Int?=null,
    val message:String?=null,
    val data: PublicDataBean?=null
)
