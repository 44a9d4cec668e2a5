/*
 * Shows a transient message banner. A ToastMessage carries the text and a kind. AppToast draws it
 * centred, on dark green for Success and the warning colour for Warning, and calls onDismiss after
 * 2.5 seconds. The caller owns the message and must clear it in onDismiss, because AppToast only
 * reports the timeout.
 */
package com.norvirix.yiyudevice.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.delay

enum class ToastKind { Success, Warning }

data class ToastMessage(val text: String, val kind: ToastKind = ToastKind.Success)

/** Shows a transient message that dismisses itself after a short while. */
@Composable
fun AppToast(message: ToastMessage?, onDismiss: () -> Unit) {
    /**
     * A null message draws nothing and starts no timer.
     */
    message ?: return
    /**
     * The effect is keyed on the message, a data class compared by value. A new message with the
     * same text and kind keeps the running timer, while a different message cancels it and starts
     * a fresh 2.5 seconds.
     */
    LaunchedEffect(message) {
        delay(2_500L)
        onDismiss()
    }
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        Text(
            message.text,
            modifier = Modifier
                .background(if (message.kind == ToastKind.Success) AppColors.DarkGreen else AppColors.Warning, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
