/*
 * Farm list response; Gson maps the JSON key farm_id onto farmId.
 */
package com.norvirix.yiyudevice.data

import com.google.gson.annotations.SerializedName

data class FarmsResponse(
    val ok: Boolean? = null,
    @SerializedName("farm_id")
    val farmId: String? = null,
    val rows: List<Farm>? = null
)
