/*
 * Completes a phone password reset with the entered code and new password. On success it clears
 * both password fields and marks the reset sent; on failure it stores the exception message or a
 * fallback.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.runtime.MutableState
import com.norvirix.yiyudevice.data.YiYuApi

internal suspend fun confirmPasswordReset(
    address: String,
    resetCodeState: MutableState<String>,
    resetNewPasswordState: MutableState<String>,
    resetConfirmPasswordState: MutableState<String>,
    resetSentState: MutableState<Boolean>,
    resetErrorState: MutableState<String>,
    resetSendingState: MutableState<Boolean>
) {
    try {
        YiYuApi.confirmPhonePasswordReset(address, resetCodeState.value, resetNewPasswordState.value)
        resetNewPasswordState.value = ""
        resetConfirmPasswordState.value = ""
        resetSentState.value = true
    } catch (e: Exception) {
        resetErrorState.value = e.message ?: "重置失败"
    }
    // Reached after success and after a caught exception, so the sending flag clears on both
    // paths.
    resetSendingState.value = false
}
