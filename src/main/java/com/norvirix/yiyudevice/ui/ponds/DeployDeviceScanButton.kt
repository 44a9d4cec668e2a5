/*
 * Draws a text button with a QR-scanner icon and a label; tapping it only invokes launchScanner,
 * so starting the scanner is up to the caller.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.DeployDeviceScanButton(launchScanner: () -> Unit) {
    TextButton(onClick = launchScanner) {
        // The icon has no content description because the text next to it already labels the
        // button.
        Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("扫码")
    }
}
