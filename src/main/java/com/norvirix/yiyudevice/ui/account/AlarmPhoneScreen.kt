/*
 * Lets the user edit and save the phone number that device alarms call and text. The text field is
 * a local draft, while the badge reads the collected view-model state, so the badge changes only
 * after the view model updates alarmPhone, not while the user types. Saving runs
 * model.saveAlarmPhone in a composition-scoped coroutine. The button is disabled while that runs,
 * and the screen closes only when the call returns true.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.PhoneInTalk
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.launch

/** The phone alarm calls and SMS go to; the badge shows the current one. Back after a successful save. */
@Composable
fun AlarmPhoneScreen(model: AppViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsState()
    // The draft is seeded once from state.value. remember has no key, so a later change to
    // alarmPhone in the view model never overwrites what the user is typing.
    var phone by remember { mutableStateOf(model.state.value.alarmPhone) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AccountScreenScaffold(
        title = "告警接收电话",
        icon = Icons.Rounded.PhoneInTalk,
        onBack = onBack,
        badgeText = state.alarmPhone.ifEmpty { "未设置" },
        badgeColor = if (state.alarmPhone.isEmpty()) AppColors.Warning else AppColors.Accent,
    ) {
        SectionCard(title = "接收手机号", icon = Icons.Rounded.Phone) {
            // The value is trimmed on every change, so a trailing space disappears as soon as it
            // is typed and the saved number has no surrounding whitespace.
            AccountField(phone, { phone = it.trim() }, "手机号", KeyboardType.Phone)
            Text(
                "设备告警时会拨打此号码，未接通时发送短信。",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(16.dp))
        Button(
            enabled = !saving,
            onClick = {
                saving = true
                scope.launch {
                    // The draft is passed as typed with no checks here, so an empty field goes to
                    // saveAlarmPhone unchanged.
                    val ok = model.saveAlarmPhone(phone)
                    // saving is cleared before navigating back. On failure the button re-enables
                    // and the typed number stays for another try.
                    saving = false
                    if (ok) onBack()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (saving) "保存中…" else "保存") }
    }
}
