/*
 * Renders a back-arrow icon button that calls the supplied onBack callback when tapped, with a
 * content description for accessibility.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.norvirix.yiyudevice.R

@Composable
internal fun DeployDeviceBackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_arrow_back_24), contentDescription = "返回") }
}
