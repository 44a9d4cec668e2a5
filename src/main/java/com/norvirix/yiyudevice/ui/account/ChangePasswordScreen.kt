/*
 * Changes the account password by calling YiYuApi.changePassword directly, without the view model.
 * The submit button needs a non-empty current password, a non-empty new password and a matching
 * confirmation. The result of each attempt, either a success text or the exception's message, goes
 * into message and shows above the button. The screen never navigates away by itself, so the user
 * leaves with the back action.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.launch

/** Changes the password with the current one, straight through the API; the result stays on the page. */
@Composable
fun ChangePasswordScreen(onBack: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    AccountScreenScaffold(title = "修改密码", icon = Icons.Rounded.Lock, onBack = onBack) {
        SectionCard(title = "密码", icon = Icons.Rounded.Password) {
            AccountField(current, { current = it }, "当前密码", KeyboardType.Password)
            AccountField(next, { next = it }, "新密码", KeyboardType.Password)
            // The mismatch hint appears only once something is typed into the confirmation. With
            // next "abc", confirm "ab" shows it and an empty confirm does not.
            AccountField(
                confirm, { confirm = it }, "确认新密码", KeyboardType.Password,
                error = "两次输入的密码不一致".takeIf { confirm.isNotEmpty() && confirm != next },
            )
        }
        // message is null until the first submit, and each new submit clears it, so an old result
        // is not shown while a request runs.
        message?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, style = MaterialTheme.typography.labelMedium, color = AppColors.Warning)
        }
        Spacer(Modifier.height(16.dp))
        Button(
            enabled = !saving && current.isNotEmpty() && next.isNotEmpty() && next == confirm,
            onClick = {
                saving = true
                message = null
                scope.launch {
                    // The try expression's value becomes the message. On success the three fields
                    // are cleared before the success text is returned, which also disables the
                    // button because current is now empty. Any Exception, ApiException included,
                    // yields its message, or the fallback text when that message is null.
                    message = try {
                        YiYuApi.changePassword(current, next)
                        current = ""
                        next = ""
                        confirm = ""
                        "密码已修改"
                    } catch (e: Exception) {
                        e.message ?: "修改失败"
                    }
                    // Runs in both branches because the catch covers every Exception, so the
                    // button is always re-enabled after an attempt.
                    saving = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (saving) "提交中…" else "确认修改") }
    }
}
