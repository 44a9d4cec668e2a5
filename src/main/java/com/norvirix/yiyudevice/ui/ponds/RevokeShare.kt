/*
 * Revokes one recipient's access to a farm through the API. On success the share list is replaced
 * with the returned rows, or emptied when none come back. On failure the exception message or a
 * fallback text is shown, and shareBusy is cleared after both paths.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState

import com.norvirix.yiyudevice.data.Farm
import com.norvirix.yiyudevice.data.FarmShare
import com.norvirix.yiyudevice.data.YiYuApi

internal suspend fun revokeShare(
    farm: Farm,
    recipient: FarmShare,
    shareRows: MutableState<List<FarmShare>>,
    shareMessage: MutableState<String>,
    shareBusy: MutableState<Boolean>,
) {
    try {
        val response = YiYuApi.revokeFarmShare(farm.id, recipient.recipientUserId)
        shareRows.value = response.rows ?: emptyList()
        shareMessage.value = "已取消分享"
    } catch (err: Exception) {
        shareMessage.value = err.message ?: "取消失败"
    }
    shareBusy.value = false
}
