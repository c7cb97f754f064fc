package com.star.dot.bean

/*
 * Network probe Bean
 */
data class NetworkProbeBean(
    val IP: String? = null,
    val Pong: Long? = null
)
