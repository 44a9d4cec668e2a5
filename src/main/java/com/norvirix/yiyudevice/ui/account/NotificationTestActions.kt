/*
 * Builds the on-device notification test block inside the caller's Column: a title, an explanation
 * and three full-width buttons. Two of the buttons post alarms through AlarmNotifier. One posts at
 * once, and the other posts after a ten-second coroutine delay. The third button clears the
 * notifications. Every outcome is written to the shared status state. The class writes that state
 * but never reads it, so whichever screen displays it shows the latest result.
 */
package com.norvirix.yiyudevice.ui.account

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.notify.AlarmNotifier
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Notification test actions.
 *
 * These buttons post local alarm notifications through [AlarmNotifier]. Each
 * notification carries an event_id / device_id / alarm_type, so tapping it can
 * open the log page and highlight the matching entry.
 */
class NotificationTestActions(
    private val context: Context,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
) {
    /**
     * Declared as a ColumnScope extension inside the class, so a caller needs both an instance and
     * a Column scope, for example with(actions) { Content() } within a Column body.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = "真机通知测试",
            style = MaterialTheme.typography.titleSmall,
            color = AppColors.DarkGreen,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "通知携带与未来 FCM 推送相同的 event_id、device_id、alarm_type，点击后会跳转到「日志」页并定位高亮。",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(14.dp))
        // Posts immediately, and the Boolean result of showLocalAlarm picks the status text. A
        // false result is reported as notifications not being permitted.
        Button(
            onClick = {
                val sent = AlarmNotifier.showLocalAlarm(
                    context,
                    "超流告警",
                    "3号鱼塘设备0031发生超流告警，请及时处理。",
                    900001,
                    "00000031",
                    "over_current",
                    "debug-event-1",
                )
                status.value = if (sent) {
                    "已发送超流测试通知"
                } else {
                    "通知权限未开启，请在系统设置中允许通知"
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("模拟超流告警通知")
        }
        Spacer(Modifier.height(8.dp))
        // launch returns at once, so the scheduled message written after it appears first and is
        // replaced ten seconds later by the send result.
        OutlinedButton(
            onClick = {
                // Posts after a delay so the app can be backgrounded or the screen locked first.
                scope.launch {
                    // If scope is cancelled during these 10 000 ms, no notification is posted and
                    // the scheduled message stays in status.
                    delay(10_000L)
                    val sent = AlarmNotifier.showLocalAlarm(
                        context,
                        "断电告警",
                        "3号鱼塘设备0031疑似断电，请立即检查。",
                        900002,
                        "00000031",
                        "power_lost",
                        "debug-event-2",
                    )
                    status.value = if (sent) {
                        "已发送断电测试通知"
                    } else {
                        "通知权限未开启"
                    }
                }
                status.value = "已安排 10 秒后通知，现在可返回桌面或锁屏"
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("退后台 10 秒后通知")
        }
        Spacer(Modifier.height(8.dp))
        // The cleared message is written without any check, since clearAll returns nothing this
        // code inspects.
        Button(
            onClick = {
                AlarmNotifier.clearAll(context)
                status.value = "已清除通知"
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.Danger),
        ) {
            Text("清除通知")
        }
    }
}
