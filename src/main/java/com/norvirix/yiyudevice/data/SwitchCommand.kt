/*
 * Holds a switch command's status text and integer switch state, both nullable.
 */
package com.norvirix.yiyudevice.data

data class SwitchCommand(
    val status: String? = null,
    val switchState: Int? = null
)
