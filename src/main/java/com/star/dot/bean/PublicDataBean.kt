/*
 * Carries one optional timestamp, which stays null unless a caller supplies it.
 */
package com.star.dot.bean

data class PublicDataBean(
    val timestamp: Long? = null
)
