package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.DeployDeviceScanButton(launchScanner: () -> Unit) {
    // Each tap calls launchScanner; the RowScope receiver restricts placement to rows.
    TextButton(onClick = launchScanner, content = lambda_54)
}
