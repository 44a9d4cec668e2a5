package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun DeployDeviceBackIcon(onBack: () -> Unit) {
    // A tap calls onBack directly; this icon holds no state.
    IconButton(onClick = onBack, content = lambda_53)
}
