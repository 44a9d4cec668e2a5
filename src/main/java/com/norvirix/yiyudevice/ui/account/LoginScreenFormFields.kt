/*
 * Draws the login form: an account field, a masked password field, a note and a forgot-password
 * button. Every value lives in a MutableState that the caller owns, so typing writes straight into
 * state that other parts of the screen read. The forgot-password button fills the reset dialog's
 * state from the current account, clears everything else and only then shows the dialog.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

internal class LoginScreenFormFields(
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val resetEmail: MutableState<String>,
    private val resetError: MutableState<String>,
    private val resetSent: MutableState<Boolean>,
    private val resetCodeSent: MutableState<Boolean>,
    private val resetCode: MutableState<String>,
    private val resetNewPassword: MutableState<String>,
    private val resetConfirmPassword: MutableState<String>,
    private val showingResetDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it.trim() },
            label = { Text("登录账号") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        // The password is stored exactly as typed, without trimming, and is only masked on screen.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "App 只记住登录账号，不会保存密码。",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Every reset field is cleared before the dialog opens, so a code, password or error from
        // an earlier attempt does not carry over. With both resetSent and resetCodeSent false,
        // LoginScreenResetButtons starts again at the send-code step.
        TextButton(
            onClick = {
                resetEmail.value = email.value.trim()
                resetError.value = ""
                resetSent.value = false
                resetCodeSent.value = false
                resetCode.value = ""
                resetNewPassword.value = ""
                resetConfirmPassword.value = ""
                showingResetDialog.value = true
            },
            content = { Text("忘记密码") },
        )
    }
}
