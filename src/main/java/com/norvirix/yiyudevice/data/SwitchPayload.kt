/*
 * Switch message payload with nullable msgid, cmd and integer s fields.
 */
package com.norvirix.yiyudevice.data

data class SwitchPayload(
    val msgid: String? = null,
    val cmd: String? = null,
    val s: Int? = null
)
