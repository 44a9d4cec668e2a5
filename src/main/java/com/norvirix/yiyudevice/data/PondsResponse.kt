/*
 * Holds a pond-list reply; an absent field stays null.
 */
package com.norvirix.yiyudevice.data

data class PondsResponse(
    val ok: Boolean? = null,
    val rows: List<Pond>? = null,
)
