/*
 * Runs one login attempt with the current email and password. It clears the loading flag whatever
 * the result, and calls onBack only when viewModel.login returns true.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.runtime.MutableState
import com.norvirix.yiyudevice.ui.AppViewModel

internal class LoginAction(
    private val viewModel: AppViewModel,
    private val onBack: () -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun perform() {
        val ok = viewModel.login(email.value, password.value)
        loading.value = false
        if (ok) {
            onBack()
        }
    }
}
