/*
 * Shares a farm with the trimmed phone number through the API. On success the share list is
 * replaced with the returned rows (empty when absent) and the phone field is cleared. On failure
 * the input is kept, and the error message or a fallback is shown.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState

import com.norvirix.yiyudevice.data.Farm
import com.norvirix.yiyudevice.data.FarmShare
import com.norvirix.yiyudevice.data.YiYuApi

internal suspend fun shareFarm(
    farm: Farm,
    sharePhone: MutableState<String>,
    shareRows: MutableState<List<FarmShare>>,
    shareMessage: MutableState<String>,
    shareBusy: MutableState<Boolean>,
) {
    try {
        val response = YiYuApi.shareFarm(farm.id, sharePhone.value.trim())
        shareRows.value = response.rows ?: emptyList()
        sharePhone.value = ""
        shareMessage.value = "已分享"
    } catch (err: Exception) {
        shareMessage.value = err.message ?: "分享失败"
    }
    shareBusy.value = false
}
