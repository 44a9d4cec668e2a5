/*
 * Starts a password reset by phone or by email, choosing the API call by isPhone. A phone request
 * sets resetCodeSentState, which switches ResetPasswordButtonLabel to the reset action; an email
 * request sets resetSentState instead.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.runtime.MutableState
import com.norvirix.yiyudevice.data.YiYuApi

internal suspend fun requestPasswordReset(
    isPhone: Boolean,
    address: String,
    resetCodeSentState: MutableState<Boolean>,
    resetSentState: MutableState<Boolean>,
    resetEmailState: MutableState<String>,
    resetErrorState: MutableState<String>,
    resetSendingState: MutableState<Boolean>
) {
    try {
        if (isPhone) {
            YiYuApi.requestPhonePasswordReset(address)
            resetCodeSentState.value = true
        } else {
            YiYuApi.requestPasswordReset(address)
            resetSentState.value = true
        }
        // Both branches store the address in resetEmailState, and only after the request succeeds.
        resetEmailState.value = address
    } catch (e: Exception) {
        resetErrorState.value = e.message ?: "发送失败，请稍后重试"
    }
    resetSendingState.value = false
}
