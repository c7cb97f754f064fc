/*
 * Models a generic reply: an optional status code and message, both null by default.
 */
package com.star.dot.bean

data class ResponseBean(
    val code: Int? = null,
    val message: String? = null
)
