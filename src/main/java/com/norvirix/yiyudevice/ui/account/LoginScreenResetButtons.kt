/*
 * Draws the reset dialog's action button, which moves through the reset flow using shared state.
 * First it checks the phone number or email and launches requestPasswordReset. Once resetCodeSent
 * is true, it checks the code and the new passwords and launches confirmPasswordReset. After
 * resetSent becomes true, only a close button is shown. The button is disabled while resetSending
 * is true or resetEmail is blank.
 */
package com.norvirix.yiyudevice.ui.account

import android.util.Patterns
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoginScreenResetButtons(
    private val scope: CoroutineScope,
    private val resetSent: MutableState<Boolean>,
    private val showingResetDialog: MutableState<Boolean>,
    private val resetEmail: MutableState<String>,
    private val resetCodeSent: MutableState<Boolean>,
    private val resetCode: MutableState<String>,
    private val resetNewPassword: MutableState<String>,
    private val resetConfirmPassword: MutableState<String>,
    private val resetError: MutableState<String>,
    private val resetSending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // When resetSent is true, only a button that hides the dialog is drawn, and the early
        // return skips the send/confirm button.
        if (resetSent.value) {
            TextButton(
                onClick = { showingResetDialog.value = false },
                content = { Text("关闭") },
            )
            return
        }

        TextButton(
            onClick = {
                val address = resetEmail.value.trim()
                val phoneOk = address.matches(Regex("^1[3-9][0-9]{9}$"))
                if (!resetCodeSent.value) {
                    // The value is accepted as 11 digits matching 1[3-9] followed by nine digits
                    // (e.g. 13812345678) or as an email address. phoneOk tells requestPasswordReset which
                    // one it is.
                    if (!phoneOk && !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                        resetError.value = "请输入有效的手机号或邮箱"
                        return@TextButton
                    }
                    // Setting resetSending before the coroutine starts disables the button on the
                    // next recomposition, so repeated taps do not launch more requests.
                    resetSending.value = true
                    resetError.value = ""
                    scope.launch {
                        requestPasswordReset(
                            phoneOk,
                            address,
                            resetCodeSent,
                            resetSent,
                            resetEmail,
                            resetError,
                            resetSending,
                        )
                    }
                    return@TextButton
                }
                if (!(resetCode.value matches Regex("^[0-9]{4}$")) ||
                    resetNewPassword.value.length !in 1..72 ||
                    resetNewPassword.value != resetConfirmPassword.value
                ) {
                    // This is reached when the code is not exactly four digits (0427 passes, 427
                    // fails), when the new password is outside 1 to 72 characters, or when it
                    // differs from the confirmation; in those cases no request is made.
                    resetError.value = "请输入4位验证码，并确认两次新密码一致"
                    return@TextButton
                }
                resetSending.value = true
                scope.launch {
                    confirmPasswordReset(
                        address,
                        resetCode,
                        resetNewPassword,
                        resetConfirmPassword,
                        resetSent,
                        resetError,
                        resetSending,
                    )
                }
            },
            enabled = !resetSending.value && resetEmail.value.isNotBlank(),
            content = { ResetPasswordButtonLabel(resetSending, resetCodeSent) },
        )
    }
}
