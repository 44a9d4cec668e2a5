/*
 * A generic reply with an ok flag and optional message or error text.
 */
package com.norvirix.yiyudevice.data

data class BasicResponse(
    val ok: Boolean? = null,
    val message: String? = null,
    val error: String? = null
)
