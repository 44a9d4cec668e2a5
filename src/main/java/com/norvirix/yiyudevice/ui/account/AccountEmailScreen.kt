/*
 * A Compose screen that collects an email address and asks the backend, through
 * YiYuApi.requestEmailVerification, to send a verification mail. Three remembered values drive it:
 * the typed address, a sending flag and an optional status message. Pressing the button sets the
 * flag, clears the message, and launches a coroutine that makes the request. The coroutine then
 * stores either a success text or the error text, and clears the flag again.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.MarkEmailRead
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.launch

@Composable
fun AccountEmailScreen(
    model: AppViewModel,
    onBack: () -> Unit,
) {
    // onValueChange trims every edit, so the stored address never keeps leading or trailing
    // spaces, and a space typed at the end disappears at once.
    var email by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // This scope is tied to the composition, so the request is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    AccountScreenScaffold(
        title = "邮箱",
        icon = Icons.Rounded.MarkEmailRead,
        onBack = onBack,
        badgeText = "待验证",
        badgeColor = AppColors.Warning,
    ) {
        SectionCard(title = "邮箱地址", icon = Icons.Rounded.Mail) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("未绑定") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "验证完成前，此邮箱不能用于登录或接收邮件日志。",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The status row appears only while message is non-null, and each new send clears it
        // first.
        message?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, style = MaterialTheme.typography.labelMedium, color = AppColors.Warning)
        }
        Spacer(Modifier.height(16.dp))
        // The button is enabled only when the text contains "@" and no request is in flight: "a@b"
        // enables it and "ab" does not. Disabling it while sending keeps a second request from
        // starting.
        Button(
            enabled = email.contains("@") && !sending,
            onClick = {
                sending = true
                message = null

                scope.launch {
                    try {

                        YiYuApi.requestEmailVerification(email.trim())

                        message = "验证邮件已发送，请在24小时内确认。"

                    } catch (e: Exception) {

                        // Falls back to a fixed failure text when the exception carries no
                        // message.
                        message = e.message ?: "发送失败"

                    }
                    // This sits after the try/catch, so the button is enabled again after both
                    // success and failure.
                    sending = false
                }
            },
        ) {
            Text(if (sending) "发送中…" else "发送验证邮件")
        }
    }
}
