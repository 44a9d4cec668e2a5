/*
 * Sends the deletion with the current password, clears the loading flag once the call returns
 * whatever the result, and navigates back only on success.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.runtime.MutableState
import com.norvirix.yiyudevice.ui.AppViewModel

internal suspend fun deleteAccountRequest(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    passwordState: MutableState<String>,
    loadingState: MutableState<Boolean>
) {
    val success = viewModel.deleteAccount(passwordState.value)
    loadingState.value = false
    if (success) onBack()
}
