package com.star.dot.bean

/*
 * EditText change listener Bean
 */
data class EditTextBean(
    val s: CharSequence,
    val start: Int,
    val before: Int,
    val count: Int
)
