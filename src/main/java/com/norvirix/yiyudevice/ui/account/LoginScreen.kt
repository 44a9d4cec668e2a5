/*
 * The sign-in screen, with a password-reset dialog of up to two steps. All form and dialog state
 * is created here as MutableState holders. They are handed to LoginScreenFormFields, LoginAction
 * and LoginScreenResetButtons, which read and write them, while this function only lays out the
 * form, the submit button and the dialog. The account field starts from the identifier stored in
 * Prefs, and the password always starts empty.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.common.fieldDialogModifier
import com.norvirix.yiyudevice.ui.common.fieldDialogProperties
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.launch

/** Login form with the password-reset dialog; the account is prefilled with the last login identifier. */
@Composable
fun LoginScreen(model: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The Prefs read sits inside remember, so it runs once per entry into composition. orEmpty
    // gives an empty field when nothing was stored.
    val email = remember { mutableStateOf(Prefs.string("yiyu.login.email").orEmpty()) }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val resetEmail = remember { mutableStateOf("") }
    val resetError = remember { mutableStateOf("") }
    val resetSent = remember { mutableStateOf(false) }
    // The reset dialog's phases: with resetCodeSent false, only the identifier field shows. With
    // it true, the code and new-password fields appear and the identifier is locked. Once
    // resetSent is true, all fields give way to a final message.
    val resetCodeSent = remember { mutableStateOf(false) }
    val resetCode = remember { mutableStateOf("") }
    val resetNewPassword = remember { mutableStateOf("") }
    val resetConfirmPassword = remember { mutableStateOf("") }
    val showingResetDialog = remember { mutableStateOf(false) }
    val resetSending = remember { mutableStateOf(false) }

    Scaffold(topBar = { AccountTopBar("账号登录", onBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionCard {
                // The helper returns a composable lambda over the column scope, which is invoked
                // here with this.
                LoginScreenFormFields(
                    email, password, resetEmail, resetError, resetSent, resetCodeSent,
                    resetCode, resetNewPassword, resetConfirmPassword, showingResetDialog,
                )(this)
            }
            Button(
                onClick = {
                    loading.value = true
                    scope.launch { LoginAction(model, onBack, email, password, loading).perform() }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth(),
            ) { LoginButtonLabel(loading)(this) }
        }
    }

    // The dialog state lives in this screen, not in the dialog. Dismissing it keeps the typed
    // values and the current phase, so reopening it returns to the same step.
    if (showingResetDialog.value) AlertDialog(
        onDismissRequest = { showingResetDialog.value = false },
        modifier = fieldDialogModifier,
        properties = fieldDialogProperties,
        title = { Text("找回密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (resetSent.value) {
                    // The closing text depends on the path taken. resetCodeSent true means the
                    // password was reset with a code. False means a reset e-mail was sent instead.
                    Text(if (resetCodeSent.value) "密码已重置，请使用新密码登录。" else "重置邮件已发送，请按邮件提示设置新密码。")
                } else {
                    // The field is disabled once a code is sent, so the code and new password are
                    // tied to the identifier the code went to.
                    AccountField(resetEmail.value, { resetEmail.value = it }, "手机号或邮箱", enabled = !resetCodeSent.value)
                    if (resetCodeSent.value) {
                        Text("验证码已发送至 ${resetEmail.value}", style = MaterialTheme.typography.labelMedium)
                        AccountField(resetCode.value, { resetCode.value = it }, "验证码", KeyboardType.Number)
                        AccountField(resetNewPassword.value, { resetNewPassword.value = it }, "新密码", KeyboardType.Password)
                        AccountField(resetConfirmPassword.value, { resetConfirmPassword.value = it }, "确认新密码", KeyboardType.Password)
                    }
                    // An empty string means no error, so a cleared error takes no space.
                    if (resetError.value.isNotEmpty()) Text(resetError.value, color = AppColors.Danger, style = MaterialTheme.typography.labelMedium)
                }
            }
        },
        confirmButton = {
            LoginScreenResetButtons(
                scope, resetSent, showingResetDialog, resetEmail, resetCodeSent, resetCode,
                resetNewPassword, resetConfirmPassword, resetError, resetSending,
            )()
        },
        dismissButton = { if (!resetSent.value) TextButton(onClick = { showingResetDialog.value = false }) { Text("取消") } },
    )
}
