/*
 * Request header whose ts is in seconds, unlike BaseInfoRequestBean's milliseconds.
 */
package com.star.dot.bean

data class BaseRequestBean(
    val ts      : Long = System.currentTimeMillis()/1000,
    val seed    : Int =1
)
