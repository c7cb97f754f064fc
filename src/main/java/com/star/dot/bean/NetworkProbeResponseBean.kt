/*
 * Holds a probe reply: nullable status code and NetworkProbeBean payload.
 */
package com.star.dot.bean

data class NetworkProbeResponseBean(
    val code: Int?=null,
    val data: NetworkProbeBean?=null
)
