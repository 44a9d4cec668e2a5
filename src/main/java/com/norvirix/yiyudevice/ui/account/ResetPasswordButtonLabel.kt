/*
 * Labels the reset button: the sending flag takes priority, then a sent code switches the text to
 * the reset action, otherwise the send-confirmation text shows.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ResetPasswordButtonLabel(
    resetSendingState: MutableState<Boolean>,
    resetCodeSentState: MutableState<Boolean>
) {
    Text(
        if (resetSendingState.value) "处理中…"
        else if (resetCodeSentState.value) "重置密码"
        else "确认发送"
    )
}
