/*
 * Pairs a nullable ok flag with an optional SwitchCommand row.
 */
package com.norvirix.yiyudevice.data

data class SwitchCommandResponse(
    val ok: Boolean? = null,
    val row: SwitchCommand? = null
)
