/*
 * Draws a back-navigation icon button that calls the caller's onBack lambda when tapped, with a
 * localized content description for accessibility.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.R

@Composable
internal fun BackIconButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // Color.Unspecified disables tinting, so the drawable keeps its own colours.
        Icon(
            painter = painterResource(id = R.drawable.ic_back),
            contentDescription = stringResource(R.string.nav_back),
            tint = Color.Unspecified,
            modifier = Modifier.size(24.dp)
        )
    }
}
