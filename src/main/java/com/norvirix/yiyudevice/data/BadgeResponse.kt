/*
 * A badge reply holding an ok flag, a count and event ids, all nullable.
 */
package com.norvirix.yiyudevice.data

import com.google.gson.annotations.SerializedName

data class BadgeResponse(
    val ok: Boolean? = null,
    val count: Int? = null,
    @SerializedName("eventIds") val eventIds: List<String>? = null
)
