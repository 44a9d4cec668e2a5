/*
 * Fires local alarm notifications by hand, to test how they appear. One status holder is created
 * here and passed both to NotificationTestActions, which also gets the context and a
 * composition-scoped coroutine scope, and to NotificationTestStatus. The status card therefore
 * shows whatever the actions last wrote.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.common.SectionCard

/** Local alarm notifications on demand; both cards share one status. */
@Composable
fun NotificationTestScreen(onBack: () -> Unit) {
    // Starts as a "no test notification sent yet" text. Plain remember keeps it only while the
    // screen stays in composition, so reopening the screen resets it.
    val status = remember { mutableStateOf("尚未发送测试通知") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    AccountScreenScaffold(title = "通知测试", icon = Icons.Rounded.NotificationsActive, onBack = onBack) {
        SectionCard { with(NotificationTestActions(context, scope, status)) { Content() } }
        Spacer(Modifier.height(14.dp))
        SectionCard { with(NotificationTestStatus(status)) { Content() } }
    }
}
